/*
 * Keeps a single pending timer that runs rule evaluation, and re-arms that timer after each run.
 * Startup schedules the first run 30 seconds out. Each run creates plans for enabled rules whose
 * next slot falls before the next whole minute, then advances each of those rules' next slot. It
 * then schedules itself at the nearest upcoming rule slot, cancelling the previously pending run.
 * Create and update also call it when a schedule changes. The shared scheduledFuture is touched
 * only in synchronized methods.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.properties.BranoviaProperties;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AutoRemediationPlanEvaluationJob {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private AutoRemediationPlanEvaluationService autoRemediationPlanEvaluationService;

    @Autowired
    AsyncContext asyncContext;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private ScheduleEntryService scheduleEntryService;

    @Autowired
    private TimeService timeService;

    @Autowired
    @Lazy
    private AutoRPRuleService autoRPRuleService;

    @Autowired
    private TaskScheduler taskScheduler;

    /**
     * Holds the pending timed run. reschedule replaces it, and it is left unchanged when no next
     * slot exists.
     */
    private ScheduledFuture<?> scheduledFuture;

    @PostConstruct
    private void init() {
        // The first timed run starts 30 seconds after bean initialization, measured with the
        // TimeService clock.
        reschedule(new Date(timeService.readCurrentTimeMs() + TimeUnit.SECONDS.toMillis(30)));
    }

    @Async
    public synchronized void evaluateScheduledEntries() {
        // For this product type the job returns at once without evaluating or rescheduling, so no
        // further timed runs follow.
        if (branoviaProperties.getProductType().equals("JetAgent")) {
            return;
        }
        logger.info("Automatic Remediation Plan evaluation job started");
        // The cutoff is the current minute plus one, with seconds cleared. For example,
        // 10:15:42.300 becomes 10:16:00.000, and entries whose next slot starts before that cutoff
        // count as due.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeService.readCurrentTimeMs());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, 1);

        final Date date = cal.getTime();

        try {
            asyncContext.runAsSystemUser(() -> {

                List<ScheduleEntry> entries = scheduleEntryService.findAllByNextSlotStartBeforeAndType(date, ScheduleEntryType.RP_RULE);

                if (entries.isEmpty()) {
                    return;
                }

                List<AutoRPRule> allByScheduleEntryIn = autoRPRuleService.findAllByScheduleEntryIn(entries);

                for (AutoRPRule autoRPRule : allByScheduleEntryIn) {

                    // Disabled rules create no plan, but their next slot is still advanced below.
                    if (Boolean.TRUE.equals(autoRPRule.getEnabled())) {
                        try {
                            boolean sendNotification = false;
                            // Plans created by the timed job are requested with notification
                            // sending off.
                            autoRemediationPlanEvaluationService.createNewAutoRemediationPlan(autoRPRule, sendNotification);
                        } catch (BranoviaException ignored) {
                            // BranoviaException is intentionally not logged here
                        } catch (Exception e) {
                            // Errors are caught per rule, so one failing rule does not stop the
                            // others or the slot update.
                            logger.error("Cannot create automatic Remediation Plan for rule {}. Unhandled exception", autoRPRule.getName(), e);
                        }
                    } else {
                        logger.info("Automatic Remediation Plan for rule {} won't be created, as the rule is disabled", autoRPRule);
                    }

                    try {
                        ScheduleEntry scheduleEntry = autoRPRule.getScheduleEntry();
                        // The next slot is computed from the cutoff rather than from the current
                        // time, and saved only if it differs from the stored one.
                        Date newDate = scheduleEntryService.calcNextSlot(scheduleEntry, date).getStart();
                        if (!Objects.equals(newDate, scheduleEntry.getNextSlotStart())) {
                            scheduleEntry.setNextSlotStart(newDate);
                            scheduleEntryService.saveUnconditionally(scheduleEntry);
                        }
                    } catch (Exception e) {
                        logger.error("Cannot update next slot for rule {}", autoRPRule.getName(), e);
                    }
                }
            });
        } catch (Exception e) {
            logger.error("Automatic Remediation Plan evaluation job failed during plans creation", e);
        }

        // A one-element array lets the lambda hand its result back, since lambdas cannot assign
        // local variables.
        final Date[] nextSched = new Date[1];
        try {
            asyncContext.runAsSystemUser(() ->
                    nextSched[0] = scheduleEntryService.findScheduleEntryByNearestNextSlotStartAndType(date, ScheduleEntryType.RP_RULE));

            logger.info("Automatic Remediation Plan evaluation job: next schedule is " + nextSched[0]);
            // If no upcoming slot exists, reschedule only cancels and no timed run remains until
            // create or update triggers the job.
            reschedule(nextSched[0]);
        } catch (Exception e) {
            logger.error("Automatic Remediation Plan evaluation job failed during rescheduling", e);
            // Rescheduling failed, so no new timed run is set up.
            return;
        }
        logger.info("Automatic Remediation Plan evaluation job finished");
    }

    /**
     * cancel(false) does not interrupt a run already in progress, which matters when this is
     * called from inside the running job.
     */
    private synchronized void reschedule(Date nextSched) {
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
        }

        if (nextSched != null) {
            scheduledFuture = taskScheduler.schedule(this::evaluateScheduledEntries, nextSched);
        }
    }
}
