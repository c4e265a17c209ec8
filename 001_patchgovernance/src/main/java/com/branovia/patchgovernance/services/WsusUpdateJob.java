package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.entities.AutomationScriptCategory;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.event.AsyncContext;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Fetches the updates known to the WSUS servers: on a schedule and on demand. The fetch runs the
 * built-in WSUS script on each WSUS server's agent; the task is created on first use.
 */
@Component
public class WsusUpdateJob {

    private static final Logger logger = LoggerFactory.getLogger(WsusUpdateJob.class);

    static final String TASK_NAME = "PG fetch WSUS updates";
    static final String SCRIPT_FILE = "pg-wsus-get-updates.ps1";
    /** Start of the last full scan, as written by WsusUpdateServiceImpl. */
    static final String FULL_SCAN_LAST_RUN_KEY = "wsus.update.full.last.run";

    @Autowired
    private WsusUpdateService wsusUpdateService;

    @Autowired
    private AutomationTaskHelper taskHelper;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private AsyncContext asyncContext;

    @Scheduled(initialDelayString = "${wsus.update.job.initial.delay.sec:120}000",
            fixedDelayString = "${wsus.update.job.interval.sec:3600}000")
    public void run() {
        try {
            fetchWsusUpdates();
        } catch (Exception e) {
            logger.error("WSUS updates fetch failed", e);
        }
    }

    /** Starts a fetch of WSUS updates on every WSUS server. */
    public void fetchWsusUpdates() {
        asyncContext.runAsSystemUser(() -> wsusUpdateService.fetchWsusUpdates(getOrCreateTask()));
    }

    /** Forgets the last full scan, so the next fetch asks the WSUS servers for all their updates. */
    public void resetForFullScan() {
        logger.info("WSUS updates: next fetch is a full scan");
        configurationService.delete(FULL_SCAN_LAST_RUN_KEY);
    }

    private AutomationTask getOrCreateTask() {
        AutomationTask task = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(TASK_NAME, SCRIPT_FILE);
        if (task == null) {
            task = taskHelper.createAutomationTaskOfPowershellType(TASK_NAME, "Lists the updates a WSUS server knows",
                    TASK_NAME, "Fetch updates from WSUS", SCRIPT_FILE, Arrays.asList("fromArrivalTime", "fromCreationTime"),
                    true, AutomationScriptCategory.INTERNAL_SCRIPT.createConsumerToApplyCategory());
        }
        return task;
    }
}
