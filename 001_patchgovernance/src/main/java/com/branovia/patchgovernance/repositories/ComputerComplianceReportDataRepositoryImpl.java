/*
 * Runs the custom compliance report queries and maps each result into
 * ComputerComplianceReportDataDto. The group-based lookup builds native SQL by joining computers
 * to their groups. The id-based lookup uses JPQL over the report entity.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.commons.jpa.JpaUtil;
import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.compliance.ComputerComplianceReportData;
import com.branovia.patchgovernance.utils.ComputerComplianceReportDataDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;

@Repository
public class ComputerComplianceReportDataRepositoryImpl implements ComputerComplianceReportDataCustomRepository {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<ComputerComplianceReportDataDto> findByComputerInGroups(List<ComputerGroup> groups, Collection<PgComputer> computers) {
        // Returning early also avoids building an empty VALUES list, which would be invalid SQL.
        if (groups == null || groups.isEmpty()) {
            return Collections.emptyList();
        }
        // Each id is wrapped in parentheses for a VALUES list; groups with ids 3 and 7 give
        // "(3),(7)".
        String groupIds = groups.stream().map(c -> "("+c.getId()+")").collect(Collectors.joining(","));
        // A computer in several of the given groups is joined once per group, and distinct folds
        // those rows into one.
        String sql = "select distinct pccrd.computer_id, pccrd.suspended, pccrd.in_progress, pccrd.compliant, pccrd.pending " +
                "from pg_computer_compliance_report_data pccrd " +
                "inner join pg_computer pc on pccrd.computer_id = pc.id " +
                "join pg_computer_to_group c2g on pc.id=c2g.computer_id " +
                "where pc.endpoint_server_id is not null " +
                "and c2g.group_id in (values "+groupIds+")";
                
        // A null or empty computer collection means no computer filter, not an empty result.
        if(computers != null && !computers.isEmpty()){
            String compIds = computers.stream().map(c -> "("+c.getId()+")").collect(Collectors.joining(","));
            sql+= " and pc.id in (values "+compIds+")";
        }

        List<Object> list = entityManager.createNativeQuery(sql).getResultList();
        
        List<ComputerComplianceReportDataDto> holders = new ArrayList<>(list.size());
        for(Object o : list){
            // Array indexes follow the select order: computer id, suspended, in progress,
            // compliant, pending. The failed column is not read.
            Object[] arr = (Object[])o;
            holders.add(new ComputerComplianceReportDataDto()
                    .setComputerId(JpaUtil.castToLong(arr[0]))
                    .setSuspended(JpaUtil.castToLong(arr[1]))
                    .setInProgress(JpaUtil.castToLong(arr[2]))
                    .setCompliant(JpaUtil.castToLong(arr[3]))
                    .setPending(JpaUtil.castToLong(arr[4])));
        }
        return holders;
    }

    @Override
    public List<ComputerComplianceReportDataDto> findByComputerIdIn(Collection<Long> ids) {
        // A null or empty id collection returns an empty list without querying.
        if(ids == null || ids.isEmpty())
            return Collections.emptyList();
        String sql = "SELECT ccrp FROM ComputerComplianceReportData ccrp WHERE ccrp.computer.id IN ?1";
        List<ComputerComplianceReportData> resultList = entityManager.createQuery(sql)
                .setParameter(1, ids).getResultList();
        // Copies the computer id and the four status values from each entity into a DTO.
        return resultList.stream().map(data -> new ComputerComplianceReportDataDto()
                .setComputerId(data.getComputer().getId())
                .setSuspended(data.getSuspended())
                .setInProgress(data.getInProgress())
                .setCompliant(data.getCompliant())
                .setPending(data.getPending()))
                .collect(Collectors.toList());
    }
}
