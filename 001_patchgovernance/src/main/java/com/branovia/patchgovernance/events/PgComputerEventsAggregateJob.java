/*
 * Collects computer entity change events as they are published and, on a fixed schedule, folds
 * each drained batch into one combined change event that it republishes. onChange only enqueues
 * through the inherited addEvent. The scheduled run calls processEventQueue, and processEvents
 * receives the batch and sorts each entity into an added, changed or removed list on a single
 * PgComputerChangeEvent. The publisher arrives by setter injection and must be set before the
 * first batch is processed.
 */
package com.branovia.patchgovernance.events;

import com.branovia.EventQueueProcessor;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.properties.BranoviaProperties;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PgComputerEventsAggregateJob extends EventQueueProcessor<PgComputerEntityChangeEvent> {
    private final BranoviaProperties branoviaProperties;
    Logger logger = LoggerFactory.getLogger(getClass());
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    public PgComputerEventsAggregateJob(BranoviaProperties branoviaProperties) {
        this.branoviaProperties = branoviaProperties;
    }

    @Autowired
    public void setEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Each placeholder resolves to a number of seconds, and the literal 000 appended after it
     * turns that into milliseconds. With the defaults, the first run starts after 90000 ms and
     * each later run starts 10000 ms after the previous one ends; a value of 5 gives 5000 ms.
     */
    @Scheduled(initialDelayString = "${computer-events.aggregate.job.initial.delay.sec:90}000",
            fixedDelayString = "${computer-events.aggregate.job.interval.sec:10}000")
    public void run() {
        runJob();
    }

    /**
     * Any exception from queue processing is logged with the job name here instead of reaching the
     * scheduler.
     */
    protected void runJob() {
        String logStr = getJobName();
        try {
            logger.debug("{}: start", logStr);
            processEventQueue();
            logger.debug("{}: end", logStr);
        } catch (Exception ex) {
            logger.error(logStr + ": failed", ex);
        }
    }

    private String getJobName() {
        return "Smart Groups event job";
    }

    @Override
    protected void processEvents(Collection<PgComputerEntityChangeEvent> events) {
        // An empty batch returns before anything is created, so listeners never receive an empty
        // combined event.
        if (events.isEmpty()) {
            return;
        }
        // All events of the batch feed this one object, so listeners see one event per batch
        // instead of one per entity.
        PgComputerChangeEvent pgComputerChangeEvent = new PgComputerChangeEvent(this);
        for (PgComputerEntityChangeEvent event : events) {
            // An action other than these three cases adds nothing. Each entity must be a
            // PgComputer, or the cast throws.
            switch (event.getAction()) {
                case PERSIST:
                    pgComputerChangeEvent.appendToAdded((PgComputer) event.getEntity());
                    break;
                case UPDATE:
                    pgComputerChangeEvent.appendToChanged((PgComputer) event.getEntity());
                    break;
                case REMOVE:
                    pgComputerChangeEvent.appendToRemoved((PgComputer) event.getEntity());
                    break;
            }
        }
        // The publish happens only after the whole batch has been sorted into the three lists.
        eventPublisher.publishEvent(pgComputerChangeEvent);
    }

    @Override
    protected void onEventProcessingFailure() {
        logger.error("Event processing failed for a batch");
    }

    @Override
    protected boolean isBulkProcessing() {
        return true;
    }

    @EventListener
    public void onChange(PgComputerEntityChangeEvent computerEntityChangeEvent){
        addEvent(computerEntityChangeEvent);
    }
}
