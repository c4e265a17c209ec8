/*
 * Sets one approval status for an update across many groups with native SQL. It reads the existing
 * status rows for the update and those groups, then updates the rows whose status differs and
 * inserts rows for groups that have none.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerGroupUpdateStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Cache;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceUnit;

public class ComputerGroupUpdateStatusRepositoryImpl implements ComputerGroupUpdateStatusCustomRepository {

    @PersistenceContext
    private EntityManager entityManager;

    @PersistenceUnit
    private EntityManagerFactory entityManagerFactory;

    @Override
    public void updatePatchApprovalStatusForGroups(Collection<Long> groupIds, Long updateId, ApprovalStatus approvalStatus) {
        // Any null or empty argument makes the call a silent no-op.
        if(groupIds == null || groupIds.isEmpty() || updateId == null || approvalStatus == null) {
            return;
        }
        // Works on a copy so that removing ids below never changes the caller's collection.
        groupIds = new ArrayList<>(groupIds);
        String groupIdsStr = groupIds.stream().map(c -> "(" + c + ")").collect(Collectors.joining(","));
        String sql = "select pugs.id,pugs.group_id,pugs.approval_status from pg_update_group_status pugs where pugs.update_id = "+updateId+" and pugs.group_id in (values " + groupIdsStr + ")";

        List<Object> resultList =  entityManager.createNativeQuery(sql).getResultList();
        List<Object> updateNeeded = new LinkedList<>();
        for(Object o : resultList){
            Object[] arr = (Object[])o;
            // A group that already has a row is removed from the list, so the ids left at the end
            // are the groups that need an insert. Example: for groups 1, 2 and 3, with rows for 1
            // (same status) and 2 (other status), row 2 is updated and group 3 is inserted.
            groupIds.remove(((Number) arr[1]).longValue());
            // The enum name is compared with the stored text, so a row that already has the status
            // is not touched.
            if(!approvalStatus.name().equals(arr[2]))
                updateNeeded.add(arr[0]);
        }
        
        if(!updateNeeded.isEmpty()){
            sql = "update pg_update_group_status pugs set approval_status = '"+approvalStatus.name()+"' "
                    + "where pugs.id in (values " + updateNeeded.stream().map(c -> "(" + c + ")").collect(Collectors.joining(",")) + ")";
            entityManager.createNativeQuery(sql).executeUpdate();
            
            // clear cache, other wise hibernate only get from cache
            Cache cache = entityManagerFactory.getCache();
            // Evicts each updated row by id, so later entity reads do not see the old status.
            for(Object id : updateNeeded){
                cache.evict(ComputerGroupUpdateStatus.class, id);
            }
        }

        if(!groupIds.isEmpty()){
            final String appStatus="'"+approvalStatus.name()+"'";
            // Ids come from the pg_update_group_status_seq sequence, one per row, all in a single
            // multi-row insert.
            sql = "insert into pg_update_group_status (id,update_id,group_id,approval_status) values " +
                    groupIds.stream().map(gid -> 
                            "(nextval('pg_update_group_status_seq'), "+updateId+", "+gid+", "+appStatus+")")
                            .collect(Collectors.joining(", "));

            entityManager.createNativeQuery(sql).executeUpdate();
        }
    }
    
}
