/*
 * Scheduled job that empties the queue of ComputerUpdateStatusesChangeEvent entries and passes
 * each one to the updates service.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.events.ComputerUpdateStatusesChangeEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class UpdatesEventJob extends SingleThreadApplicationEventHandlerJob<ComputerUpdateStatusesChangeEvent> {


    @Autowired
    private UpdatesService updatesService;

    /**
     * The properties are in seconds, and appending "000" turns them into milliseconds. The
     * defaults therefore start the job after 60000 ms and run it again 15000 ms after each run
     * ends.
     */
    @Override
    @Scheduled(initialDelayString = "${updates.event.job.initial.delay.sec:60}000",
            fixedDelayString = "${updates.event.job.interval.sec:15}000")
    public void run() {
        runJob();
    }

    @Override
    protected String getLogString() {
        return "Updates event job";
    }

    @Override
    protected void processEvent(final ComputerUpdateStatusesChangeEvent event) {
        updatesService.processComputerUpdateStatusesChangeEvent(event);
    }

    protected boolean isBulkProcessing() {
        return false;
    }
}
