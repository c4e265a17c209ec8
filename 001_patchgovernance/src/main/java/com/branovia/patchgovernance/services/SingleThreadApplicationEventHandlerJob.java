/*
 * Base class for scheduled jobs that empty a queue of Spring application events. A subclass's
 * scheduled run calls runJob, which passes the inherited processEventQueue to the async context so
 * it runs as the system user. The job does nothing for one configured product type. Any exception
 * is logged rather than thrown, so later scheduled runs still happen.
 */
package com.branovia.patchgovernance.services;

import com.branovia.EventQueueProcessor;
import com.branovia.event.AsyncContext;
import com.branovia.properties.BranoviaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;

public abstract class SingleThreadApplicationEventHandlerJob<T extends ApplicationEvent> extends EventQueueProcessor<T> {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private BranoviaProperties branoviaProperties;

    protected abstract void run();

    protected abstract String getLogString();

    protected void runJob() {
        if (branoviaProperties.getProductType().equals("JetAgent")) {
            return;
        }
        String logStr = getLogString();
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(logStr + ": start");
            }
            asyncContext.runAsSystemUser(this::processEventQueue);
            if (logger.isDebugEnabled()) {
                logger.debug(logStr + ": end");
            }
        } catch (Exception ex) {
            logger.error(logStr + ": failed", ex);
        }
    }
}
