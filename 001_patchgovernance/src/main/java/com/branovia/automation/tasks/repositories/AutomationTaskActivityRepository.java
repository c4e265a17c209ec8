/*
 * Spring Data queries over task runs, reaching through each run's single agent task item to its
 * endpoint and status.
 */
package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The state rows carry null exit status and code for runs whose exit values are not set yet, such
 * as those createRun has just made. The overdue query skips runs whose watch-dog deadline is null,
 * because a comparison with null is never true in JPQL.
 */
public interface AutomationTaskActivityRepository extends JpaRepository<AutomationTaskActivity, Long> {

    /**
     * The item column is unique, so at most one run matches; Spring Data returns null when none
     * does.
     */
    AutomationTaskActivity findByAgentTaskItem_Id(Long agentTaskItemId);

    /**
     * Returns the items, not the runs, of this task on this endpoint whose status is in the set,
     * in ascending item id. Runs without an item or endpoint drop out because path navigation
     * makes inner joins.
     */
    @Query("select a.agentTaskItem from AutomationTaskActivity a "
            + "where a.task = :task and a.agentTaskItem.vm = :vm and a.agentTaskItem.status in :statuses "
            + "order by a.agentTaskItem.id")
    List<AgentTaskItem> findItemsByTaskAndVmAndStatuses(@Param("task") AutomationTask task,
                                                        @Param("vm") EndpointServer vm,
                                                        @Param("statuses") Collection<AgentTaskItemStatus> statuses);

    /** Rows of {endpoint id, item status, exit status, exit code} of the runs created since the date. */
    @Query("select i.vm.id, i.status, a.exitStatus, a.exitCode from AutomationTaskActivity a "
            + "join a.agentTaskItem i where a.createDate >= :from and i.vm is not null")
    List<Object[]> findStatesByEndpointSince(@Param("from") Date from);

    /** Items of the runs still waiting for an answer whose watch-dog deadline has passed. */
    @Query("select a.agentTaskItem.id from AutomationTaskActivity a where a.watchDogDeadline < :now "
            + "and a.agentTaskItem.status in :statuses")
    List<Long> findOverdueItemIds(@Param("now") Date now,
                                  @Param("statuses") Collection<AgentTaskItemStatus> statuses);
}
