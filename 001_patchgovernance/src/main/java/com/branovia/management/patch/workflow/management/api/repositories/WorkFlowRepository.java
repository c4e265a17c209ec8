/*
 * Reads workflows; the one custom query finds them by OS family and default flag.
 */
package com.branovia.management.patch.workflow.management.api.repositories;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.os.OsName;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface WorkFlowRepository extends JpaRepository<WorkFlow, Long> {

    /**
     * Ordering by id lets WorkFlowService take the lowest id as the single match.
     */
    @Query("select w from WorkFlow w where w.osName = ?1 and w.isDefault = ?2 order by w.id")
    List<WorkFlow> findByOsNameAndDefault(OsName osName, boolean isDefault);
}
