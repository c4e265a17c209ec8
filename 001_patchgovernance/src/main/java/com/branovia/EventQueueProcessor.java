package com.branovia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

/**
 * Queues application events and handles them later, one run at a time, in arrival order: all the
 * queued events at once (bulk processing) or one by one. A failure is logged and reported to
 * onEventProcessingFailure(); in one-by-one processing the next events are still handled.
 */
public abstract class EventQueueProcessor<T extends ApplicationEvent> {

    private final Logger queueLogger = LoggerFactory.getLogger(getClass());

    private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();

    private final Object processingLock = new Object();

    public void addEvent(T event) {
        queue.add(event);
    }

    /** Handles the events queued so far; events added meanwhile wait for the next run. */
    protected void processEventQueue() {
        synchronized (processingLock) {
            List<T> events = new ArrayList<>();
            for (T event = queue.poll(); event != null; event = queue.poll()) {
                events.add(event);
            }
            if (isBulkProcessing()) {
                try {
                    processEvents(events);
                } catch (Exception e) {
                    queueLogger.error("Processing of {} queued events failed", events.size(), e);
                    onEventProcessingFailure();
                }
                return;
            }
            for (T event : events) {
                try {
                    processEvent(event);
                } catch (Exception e) {
                    queueLogger.error("Processing of event {} failed", event, e);
                    onEventProcessingFailure();
                }
            }
        }
    }

    /** Whether processEvents gets all queued events at once (else processEvent gets each). */
    protected abstract boolean isBulkProcessing();

    /** Handles all the queued events of a run (bulk processing). */
    protected void processEvents(Collection<T> events) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " handles its events one by one");
    }

    /** Handles one event; processors that work in bulk override processEvents instead. */
    protected void processEvent(T event) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " handles its events in bulk");
    }

    /** Called after a failed run (bulk) or a failed event. */
    protected void onEventProcessingFailure() {
        queueLogger.warn("{}: event processing failed", getClass().getSimpleName());
    }
}
