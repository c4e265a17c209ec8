package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.automation.tasks.repositories.AutomationTaskActivityRepository;
import com.branovia.automation.tasks.utils.AutomationTaskActivityUtil;
import com.branovia.core.activities.repositories.AgentTaskItemRepository;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;

import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** The runs of automation tasks (one per agent task item): their results and statuses. */
@Service
public class AutomationTaskActivityService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AutomationTaskActivityRepository repository;
    @Autowired
    private AgentTaskItemRepository itemRepository;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private AutomationTaskActivityUtil activityUtil;
    @Autowired
    private ActivityCreator activityCreator;
    @Autowired
    private TimeService timeService;

    /** The items that ran (or run) the task on the endpoint and are in one of the statuses. */
    @Transactional(readOnly = true)
    public List<AgentTaskItem> findByAutomationTaskAndVmAndStatuses(AutomationTask task, EndpointServer endpoint,
                                                                    Collection<AgentTaskItemStatus> statuses) {
        return repository.findItemsByTaskAndVmAndStatuses(task, endpoint, statuses);
    }

    /**
     * Ends the items that have not ended yet with the status (CANCELLED when null) and the message;
     * their listeners are dropped, so no callback comes for them. With failActivities their runs
     * are marked as failed too.
     */
    @Transactional
    public void cancelTasksForActivities(boolean failActivities, Collection<Long> agentTaskItemIds,
                                         AgentTaskItemStatus status, String message) {
        final AgentTaskItemStatus endStatus = status == null ? AgentTaskItemStatus.CANCELLED : status;
        for (AgentTaskItem item : itemRepository.findAllById(agentTaskItemIds)) {
            if (item.getStatus() != null && item.getStatus().isFinal()) {
                continue;
            }
            activityService.endItem(item, endStatus, message);
            if (failActivities) {
                final AutomationTaskActivity run = repository.findByAgentTaskItem_Id(item.getId());
                if (run != null) {
                    run.fail(message);
                }
            }
            activityService.refreshAgentTaskStatus(item.getTask());
            logger.info("Agent task item {} ended as {}: {}", item.getId(), endStatus, message);
        }
    }

    /**
     * The run of the item with its state worked out and its task holding the parameter values the
     * run was sent with; fails when the item has no run.
     */
    @Transactional(readOnly = true)
    public AutomationTaskActivity getActivityByAgentTaskItemAndUpdateTransientData(Long agentTaskItemId) {
        final AutomationTaskActivity activity = repository.findByAgentTaskItem_Id(agentTaskItemId);
        if (activity == null) {
            throw new IllegalArgumentException("No automation task activity for agent task item " + agentTaskItemId);
        }
        if (activity.getTask() != null && activity.getParameterValues() != null) {
            activity.getTask().setValues(activityCreator.readParameterValues(activity));
        }
        return activity.setState(activityUtil.calculateState(activity));
    }

    /** The run of the item, or null. */
    @Transactional(readOnly = true)
    public AutomationTaskActivity getActivityByAgentTaskItem(Long agentTaskItemId) {
        return repository.findByAgentTaskItem_Id(agentTaskItemId);
    }

    @Transactional(readOnly = true)
    public AutomationTaskActivity getActivityById(Long id) {
        return repository.findById(id).orElse(null);
    }

    /**
     * The program found the run's result unusable: the run is failed with the exit code, in a
     * transaction of its own so that it holds when the caller's work is rolled back.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setActivityFailedByAgentTaskItemId(Long agentTaskItemId, long exitCode) {
        final AutomationTaskActivity activity = repository.findByAgentTaskItem_Id(agentTaskItemId);
        if (activity == null) {
            logger.error("No automation task activity for agent task item {} to fail", agentTaskItemId);
            return;
        }
        activity.setExitCode(exitCode).setExitStatus(AutomationActivityExitStatus.FAILURE);
    }

    @Transactional(readOnly = true)
    public String getOutputForActivity(Long activityId) {
        return repository.findById(activityId)
                .orElseThrow(() -> new IllegalArgumentException("No automation task activity with id " + activityId))
                .getOutput();
    }

    /**
     * Records a run of the task that never went to an agent (nothing could be sent): the activity,
     * its agent task and item all end as failed, the run keeps the exit code and the message.
     */
    @Transactional
    public Activity createFailedActivity(AutomationTask task, EndpointServer endpoint, Long exitCode, String message) {
        final Date now = timeService.readCurrentDate();
        final Activity activity = activityCreator.createActivity(task.getName());
        final AgentTask agentTask = activityCreator.createAgentTask(activity);
        final AgentTaskItem item = activityCreator.createItem(agentTask, endpoint);
        item.setStatus(AgentTaskItemStatus.FAILED).setStartDate(now).setEndDate(now).setMessage(message);
        agentTask.setStatus(AgentTaskStatus.FAILED);
        activityCreator.createRun(task, item, false, null)
                .setExitCode(exitCode)
                .setExitStatus(AutomationActivityExitStatus.FAILURE)
                .setOutput(message);
        return activity;
    }

    /**
     * Per endpoint id, how many runs created in the last days are in each state.
     */
    @Transactional(readOnly = true)
    public Map<Long, Map<AutomationTaskActivityState, Integer>> getCounters(int days) {
        final Date from = new Date(timeService.readCurrentDate().getTime() - days * 24L * 60 * 60 * 1000);
        final Map<Long, Map<AutomationTaskActivityState, Integer>> counters = new HashMap<>();
        for (Object[] row : repository.findStatesByEndpointSince(from)) {
            final AutomationTaskActivityState state = activityUtil.calculateState(
                    (AgentTaskItemStatus) row[1], (AutomationActivityExitStatus) row[2], (Long) row[3]);
            counters.computeIfAbsent((Long) row[0], k -> new EnumMap<>(AutomationTaskActivityState.class))
                    .merge(state, 1, Integer::sum);
        }
        return counters;
    }

    /** The next slot of the scheduler the run waits for; empty when it has none. */
    @Transactional(readOnly = true)
    public Optional<AutomationTaskScheduler.Slot> getSchedulingNextSlotStartById(long activityId) {
        return repository.findById(activityId)
                .map(AutomationTaskActivity::getScheduler)
                .flatMap(scheduler -> scheduler.nextSlot(timeService.readCurrentDate()));
    }

    /**
     * Writes a message as the output of the item's run, and the exit code (with its exit status)
     * when one is given; returns the run, or null when the item has none.
     */
    @Transactional
    public AutomationTaskActivity findByAgentTaskItemAndUpdate(AgentTaskItem agentTaskItem, Long exitCode, String output) {
        final AutomationTaskActivity activity = repository.findByAgentTaskItem_Id(agentTaskItem.getId());
        if (activity == null) {
            return null;
        }
        if (exitCode != null) {
            activity.setExitCode(exitCode).setExitStatus(AutomationActivityExitStatus.ofExitCode(exitCode));
        }
        return activity.setOutput(output);
    }
}
