package com.branovia.core.activities.services;

import com.branovia.automation.tasks.services.TaskResultListenerRegistry;
import com.branovia.core.activities.repositories.AgentTaskItemRepository;
import com.branovia.core.activities.repositories.AgentTaskRepository;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Statuses of agent tasks and their items. */
@Service
public class ActivityService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AgentTaskRepository taskRepository;
    @Autowired
    private AgentTaskItemRepository itemRepository;
    @Autowired
    private TaskResultListenerRegistry listenerRegistry;
    @Autowired
    private TimeService timeService;

    @Transactional
    public void updateAgentTask(Long agentTaskId, AgentTaskStatus status) {
        final AgentTask task = taskRepository.findById(agentTaskId)
                .orElseThrow(() -> new IllegalArgumentException("No agent task with id " + agentTaskId));
        task.setStatus(status);
    }

    /**
     * Ends the items of the task that are still waiting to be sent or for an answer with the given
     * status and message; an answer that comes later for them is dropped.
     */
    @Transactional
    public void terminateNonProcessedAgentTaskItems(Long agentTaskId, String message, AgentTaskItemStatus status) {
        final AgentTask task = taskRepository.findById(agentTaskId)
                .orElseThrow(() -> new IllegalArgumentException("No agent task with id " + agentTaskId));
        final List<AgentTaskItem> items = itemRepository.findByTaskAndStatusIn(task,
                Arrays.asList(AgentTaskItemStatus.QUEUED, AgentTaskItemStatus.UNKNOWN));
        for (AgentTaskItem item : items) {
            endItem(item, status, message);
            logger.info("Agent task item {} of task {} terminated: {}", item.getId(), agentTaskId, message);
        }
    }

    /** Puts the item in a final status and drops whatever listener waited for it. */
    @Transactional
    public void endItem(AgentTaskItem item, AgentTaskItemStatus status, String message) {
        item.setStatus(status).setEndDate(timeService.readCurrentDate()).setMessage(message);
        listenerRegistry.remove(item.getId());
    }

    /**
     * Works the task status out of its items: IN_PROGRESS while one waits, COMPLETED when every
     * item was run, FAILED when one failed or was cancelled.
     */
    @Transactional
    public AgentTaskStatus refreshAgentTaskStatus(AgentTask task) {
        final List<AgentTaskItem> items = task.getItems();
        AgentTaskStatus status = AgentTaskStatus.COMPLETED;
        for (AgentTaskItem item : items) {
            final AgentTaskItemStatus itemStatus = item.getStatus();
            if (itemStatus == null || !itemStatus.isFinal()) {
                status = AgentTaskStatus.IN_PROGRESS;
                break;
            }
            if (itemStatus != AgentTaskItemStatus.DONE) {
                status = AgentTaskStatus.FAILED;
            }
        }
        if (items.isEmpty()) {
            status = AgentTaskStatus.NONE;
        }
        task.setStatus(status);
        return status;
    }
}
