/*
 * Takes an agent's answer for one agent task item, records it and then hands it on. Each entry
 * point does its database work through the template in a transaction of its own, which yields an
 * Outcome, or null when the answer is dropped. Only after that transaction has committed does
 * dispatch take the item's listener out of the shared registry and call it, or publish a
 * TaskRunEndEvent, running as the system user. A null Outcome, from an unknown item or one whose
 * status is already final, ends the call with nothing dispatched.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.repositories.AutomationTaskActivityRepository;
import com.branovia.core.activities.repositories.AgentTaskItemRepository;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.event.EndpointRebootEvent;
import com.branovia.event.EventType;
import com.branovia.event.TaskRunEndEvent;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Where the agents' answers come in. The item, its agent task and its run are brought up to date
 * and committed first; then the listener that waits for the item is called (onFileOutput when the
 * agent ran the task, onFail when it could not), or, when none waits, a TaskRunEndEvent is
 * published. Answers for items that already ended (cancelled, timed out) are dropped.
 */
@Service
public class AgentTaskResultService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AgentTaskItemRepository itemRepository;
    @Autowired
    private AutomationTaskActivityRepository automationTaskActivityRepository;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private TaskResultListenerRegistry listenerRegistry;
    @Autowired
    private ApplicationEventPublisher eventPublisher;
    @Autowired
    private TimeService timeService;
    @Autowired
    private UserLoginTemplate loginTemplate;
    @Autowired
    private SystemUserService systemUserService;

    /**
     * Built in the constructor and used by both entry points, so every answer is stored in its own
     * transaction and is committed before execute returns and dispatch starts.
     */
    private final TransactionTemplate txTemplate;

    @Autowired
    public AgentTaskResultService(PlatformTransactionManager transactionManager) {
        this.txTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW suspends any transaction of the caller; joining it instead would let
        // dispatch run before the item's new status is committed, and tie that status to the
        // caller's rollback.
        this.txTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /**
     * The agent ran the task of the item: exit code 0 is success. With rebootPending the endpoint
     * waits for a reboot the task asked for (an EndpointRebootEvent ADD goes out).
     */
    public void onItemResult(Long agentTaskItemId, long exitCode, String output, boolean rebootPending) {
        // The callback returns null when openItem drops the answer, and dispatch then does
        // nothing.
        final Outcome outcome = txTemplate.execute(status -> {
            final AgentTaskItem item = openItem(agentTaskItemId);
            if (item == null) {
                return null;
            }
            // The item ends DONE whatever the exit code; success or failure is kept on the run,
            // through its exit status.
            item.setStatus(AgentTaskItemStatus.DONE).setEndDate(timeService.readCurrentDate());
            final AutomationTaskActivity run = automationTaskActivityRepository.findByAgentTaskItem_Id(agentTaskItemId);
            // Worked out before the null check on the run because the Outcome's success flag comes
            // from it even when the item has no run.
            final AutomationActivityExitStatus exitStatus = AutomationActivityExitStatus.ofExitCode(exitCode);
            if (run != null) {
                run.setExitCode(exitCode).setExitStatus(exitStatus).setOutput(output);
            }
            // Runs after the item has its end status and date, so the agent task is refreshed from
            // the item's new state.
            activityService.refreshAgentTaskStatus(item.getTask());
            logger.info("Agent task item {} done, exit code {}", agentTaskItemId, exitCode);
            // The reboot event needs the endpoint as its object, so without an endpoint server no
            // event goes out; its task type is null when there is no run or the run has no task.
            if (rebootPending && item.getEndpointServer() != null) {
                eventPublisher.publishEvent(new EndpointRebootEvent(this)
                        .setTaskType(run == null || run.getTask() == null ? null : run.getTask().getType())
                        .setObject(item.getEndpointServer())
                        .setType(EventType.ADD));
            }
            // ran is true here, so dispatch calls onFileOutput even for a failing exit code,
            // passing the raw output.
            return new Outcome(agentTaskItemId, taskName(run), true,
                    exitStatus == AutomationActivityExitStatus.SUCCESS, output);
        });
        dispatch(outcome);
    }

    /** The agent could not run the task of the item, or no answer came in time. */
    public void onItemFailure(Long agentTaskItemId, String message) {
        final Outcome outcome = txTemplate.execute(status -> {
            final AgentTaskItem item = openItem(agentTaskItemId);
            if (item == null) {
                return null;
            }
            // The message is kept on the item and, through fail, on the run when there is one.
            item.setStatus(AgentTaskItemStatus.FAILED).setEndDate(timeService.readCurrentDate()).setMessage(message);
            final AutomationTaskActivity run = automationTaskActivityRepository.findByAgentTaskItem_Id(agentTaskItemId);
            if (run != null) {
                run.fail(message);
            }
            activityService.refreshAgentTaskStatus(item.getTask());
            logger.warn("Agent task item {} failed: {}", agentTaskItemId, message);
            // ran and success are both false, so dispatch calls onFail with the message.
            return new Outcome(agentTaskItemId, taskName(run), false, false, message);
        });
        dispatch(outcome);
    }

    /**
     * Shared gate of both entry points: null for an id with no item and for an item whose status
     * is final, so a late answer after a cancel or timeout changes nothing and reaches no
     * listener. A null status counts as still open.
     */
    private AgentTaskItem openItem(Long agentTaskItemId) {
        final AgentTaskItem item = itemRepository.findById(agentTaskItemId).orElse(null);
        if (item == null) {
            logger.warn("Answer for unknown agent task item {} dropped", agentTaskItemId);
            return null;
        }
        if (item.getStatus() != null && item.getStatus().isFinal()) {
            logger.info("Answer for agent task item {} dropped: it already ended as {}", agentTaskItemId, item.getStatus());
            return null;
        }
        return item;
    }

    /**
     * An empty name, not null, when there is no run or it has no task; it is what the
     * TaskRunEndEvent carries.
     */
    private static String taskName(AutomationTaskActivity run) {
        return run == null || run.getTask() == null ? "" : run.getTask().getName();
    }

    private void dispatch(Outcome outcome) {
        if (outcome == null) {
            return;
        }
        // Removed rather than read, so a listener is called at most once per item, even when its
        // callback then throws.
        final TaskResultListener listener = listenerRegistry.remove(outcome.itemId);
        try {
            // Callbacks and event handlers run as the system user, whatever login delivered the
            // answer.
            loginTemplate.invokeSecured(() -> {
                if (listener == null) {
                    eventPublisher.publishEvent(
                            new TaskRunEndEvent(outcome.taskName, outcome.itemId, outcome.success, outcome.text));
                } else {
                    // A listener may leave one callback unset; that case is skipped, and no event
                    // is published in its place.
                    final BiConsumer<Long, String> callback = outcome.ran ? listener.getOnFileOutput() : listener.getOnFail();
                    if (callback != null) {
                        callback.accept(outcome.itemId, outcome.text);
                    }
                }
                return null;
            }, systemUserService.readSystemUser());
        } catch (Exception e) {
            logger.error("Result handling of agent task item " + outcome.itemId + " failed", e);
        }
    }

    /**
     * Carries all that dispatch needs out of the transaction, so nothing after the commit reads
     * the entities.
     */
    private static final class Outcome {
        private final Long itemId;
        private final String taskName;
        private final boolean ran;
        private final boolean success;
        private final String text;

        private Outcome(Long itemId, String taskName, boolean ran, boolean success, String text) {
            this.itemId = itemId;
            this.taskName = taskName;
            this.ran = ran;
            this.success = success;
            this.text = text;
        }
    }
}
