/*
 * Sends agent task requests to the gateway on a background pool only after the creating
 * transaction commits. dispatchAfterCommit schedules the work. send walks the requests, marks each
 * queued item UNKNOWN in its own new transaction, and hands the item over only when that marking
 * succeeded. Any hand-over exception goes to AgentTaskResultService.onItemFailure, and a rollback
 * removes the result listeners kept for the items.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.agents.AgentGateway;
import com.branovia.automation.agents.AgentTaskRequest;
import com.branovia.core.activities.repositories.AgentTaskItemRepository;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Hands created items to the agents once the rows that describe them are committed (the answer may
 * come at once and must find them). Each item becomes UNKNOWN (sent, no answer yet) before it goes;
 * an item that cannot be handed over fails through the result path.
 */
@Component
public class AgentTaskDispatcher {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final AtomicInteger threadCounter = new AtomicInteger();
    /**
     * Two daemon threads named agent-dispatch-N, so callers never wait for the agents and the pool
     * does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        final Thread thread = new Thread(r, "agent-dispatch-" + threadCounter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Resolved on every send, so this bean starts without a gateway and fails each item until one
     * exists.
     */
    @Autowired
    private ObjectProvider<AgentGateway> gateway;
    @Autowired
    private AgentTaskItemRepository itemRepository;
    @Autowired
    private AgentTaskResultService resultService;
    @Autowired
    private TaskResultListenerRegistry listenerRegistry;
    @Autowired
    private TimeService timeService;

    private final TransactionTemplate txTemplate;

    @Autowired
    public AgentTaskDispatcher(PlatformTransactionManager transactionManager) {
        this.txTemplate = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW commits the UNKNOWN status before the gateway is called, whatever
        // transaction surrounds the call.
        this.txTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /** Sends after the current transaction commits (at once when none is active); nothing is sent on rollback. */
    public void dispatchAfterCommit(List<AgentTaskRequest> requests) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    // This runs on the committing thread, so the work is passed to the pool rather
                    // than done inline.
                    executor.execute(() -> send(requests));
                }

                @Override
                public void afterCompletion(int status) {
                    // Any outcome other than commit means the items' rows were not committed, so
                    // their listeners are dropped.
                    if (status != STATUS_COMMITTED) {
                        requests.forEach(r -> listenerRegistry.remove(r.getAgentTaskItemId()));
                    }
                }
            });
        } else {
            executor.execute(() -> send(requests));
        }
    }

    private void send(List<AgentTaskRequest> requests) {
        for (AgentTaskRequest request : requests) {
            final Long itemId = request.getAgentTaskItemId();
            try {
                final AgentGateway agentGateway = gateway.getIfAvailable();
                if (agentGateway == null) {
                    throw new IllegalStateException("no agent gateway is configured");
                }
                // Boolean.TRUE.equals also treats a null template result as false; a false result
                // skips the request without reporting a failure.
                if (Boolean.TRUE.equals(txTemplate.execute(status -> markSent(itemId)))) {
                    logger.info("Handing {} to the agent", request);
                    agentGateway.send(request);
                }
            } catch (Exception e) {
                logger.error("Cannot hand " + request + " to the agent", e);
                // If gateway.send threw, the item is already UNKNOWN in the database when the
                // failure is reported.
                resultService.onItemFailure(itemId, "Cannot hand the task to the agent: " + e.getMessage());
            }
        }
    }

    /** False when the item ended (was cancelled) before it could be sent. */
    private boolean markSent(Long itemId) {
        final AgentTaskItem item = itemRepository.findById(itemId).orElse(null);
        // Only QUEUED items go out, so a cancelled item or a request dispatched a second time is
        // not sent again.
        if (item == null || item.getStatus() != AgentTaskItemStatus.QUEUED) {
            return false;
        }
        item.setStatus(AgentTaskItemStatus.UNKNOWN).setStartDate(timeService.readCurrentDate());
        final AgentTask task = item.getTask();
        // Only the first item sent moves its task from NONE to IN_PROGRESS; later items leave the
        // task status alone.
        if (task.getStatus() == AgentTaskStatus.NONE) {
            task.setStatus(AgentTaskStatus.IN_PROGRESS);
        }
        return true;
    }

    @PreDestroy
    public void shutdown() {
        // shutdownNow interrupts running sends and drops requests still waiting in the pool.
        executor.shutdownNow();
    }
}
