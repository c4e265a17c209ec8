/*
 * Spring Data repository for agent task items, with one derived query filtering by task and
 * status.
 */
package com.branovia.core.activities.repositories;

import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AgentTaskItemRepository extends JpaRepository<AgentTaskItem, Long> {

    /**
     * ActivityService calls this with QUEUED and UNKNOWN to find the items that are still waiting.
     */
    List<AgentTaskItem> findByTaskAndStatusIn(AgentTask task, Collection<AgentTaskItemStatus> statuses);
}
