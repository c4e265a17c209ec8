/*
 * Spring Data derived queries over bulk_run_task that BulkTaskRunnerService uses.
 */
package com.branovia.bulkrun.repositories;

import com.branovia.bulkrun.entities.BulkRunTask;
import com.branovia.bulkrun.services.BulkRunType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BulkRunTaskRepository extends JpaRepository<BulkRunTask, Long> {

    /**
     * Returns null when no row matches.
     */
    BulkRunTask findByEndpointIdAndType(Long endpointId, BulkRunType type);

    List<BulkRunTask> findByTypeAndStartTimeNotNull(BulkRunType type);
}
