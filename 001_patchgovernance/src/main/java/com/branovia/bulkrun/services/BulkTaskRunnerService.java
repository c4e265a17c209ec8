/*
 * Runs bulk work on endpoints through one bulk_run_task row per endpoint and type. triggerRun
 * first sweeps the started rows of the type: it ends overdue runs as failed and clears rows that
 * are due for a retry or a periodical rerun. It then asks the caller's repository for due
 * endpoints, up to the free slots, and hands each endpoint to the sender. Results come back
 * through setTaskEndTimeForEndpoint, and both paths close a run in end(), which keeps the failure
 * counter.
 */
package com.branovia.bulkrun.services;

import com.branovia.bulkrun.BulkRunRepository;
import com.branovia.bulkrun.entities.BulkRunTask;
import com.branovia.bulkrun.repositories.BulkRunTaskRepository;
import com.branovia.core.time.services.TimeService;

import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** Runs something on many endpoints in bounded batches, keeping one row per endpoint in bulk_run_task. */
@Service
public class BulkTaskRunnerService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BulkRunTaskRepository taskRepository;
    @Autowired
    private TimeService timeService;

    /**
     * Closes overdue runs as failed, makes failed runs (within maxIterations) and, with periodical
     * runs, old ones due again, then starts the due endpoints the repository finds, up to maxToRun
     * running at once, calling the sender with each endpoint id.
     */
    @Transactional
    public void triggerRun(BulkRunConfiguration configuration, Consumer<Long> sender, BulkRunRepository repository) {
        final BulkRunType type = configuration.getType();
        final long now = timeService.readCurrentDate().getTime();
        // For example, 30 minutes becomes 1,800,000 ms.
        final long failedAfterMs = configuration.getRunFailedAfterMins() * 60_000L;
        // Fractional hours are allowed and the cast truncates, so 1.5 hours becomes 5,400,000 ms.
        final long periodMs = (long) (configuration.getPeriodicalRunDelayHours() * 3_600_000L);
        int running = 0;
        // Rows with a null start time are already due and are left for the repository query below.
        for (BulkRunTask task : taskRepository.findByTypeAndStartTimeNotNull(type)) {
            if (task.getEndTime() == null) {
                // For example, with a 30-minute limit, a run started 31 minutes ago is ended now
                // as failed. It then falls through to the checks below with end equal to now, so
                // it is not retried in this same pass.
                if (task.getStartTime().getTime() + failedAfterMs < now) {
                    logger.info("{} run on endpoint {} got no end in time, counted as failed", type, task.getEndpointId());
                    end(task, new Date(now), false);
                } else {
                    // Unfinished runs within the limit occupy slots of maxToRun and need no
                    // further checks.
                    running++;
                    continue;
                }
            }
            final long end = task.getEndTime().getTime();
            // A retry needs a success flag that is not true, fewer failures than maxIterations,
            // and runFailedAfterMins elapsed since the end. For example, with maxIterations 3 and
            // failedIterations 3, no retry happens until a periodical rerun resets the counter.
            final boolean retry = !Boolean.TRUE.equals(task.getSuccess())
                    && task.getFailedIterations() < configuration.getMaxIterations()
                    && end + failedAfterMs < now;
            final boolean again = configuration.isEnablePeriodicalRun() && end + periodMs < now;
            if (retry || again) {
                // The counter resets only when the periodical rerun is the sole reason, so a
                // retried run keeps counting its failures.
                if (again && !retry) {
                    task.setFailedIterations(0);
                }
                // Clearing the start time makes the row due again.
                task.setStartTime(null).setEndTime(null).setSuccess(null);
            }
        }
        // Writes the swept rows so that the due query below works on the state after the sweep.
        taskRepository.flush();
        // For example, with maxToRun 10 and 7 running, at most 3 runs start.
        final int limit = configuration.getMaxToRun() - running;
        if (limit <= 0) {
            logger.info("{}: {} runs in progress, none started", type, running);
            return;
        }
        final List<BigInteger> due = repository.findEndpointIdNotStartedWithLimit(limit);
        logger.info("{}: {} runs in progress, starting {}", type, running, due.size());
        for (BigInteger id : due) {
            final Long endpointId = id.longValue();
            // A row cleared by the sweep is reused; a new endpoint gets a new row.
            BulkRunTask task = taskRepository.findByEndpointIdAndType(endpointId, type);
            if (task == null) {
                task = new BulkRunTask().setEndpointId(endpointId).setType(type);
            }
            // The row is saved as started before the sender is called, so the next pass counts it
            // as running.
            taskRepository.save(task.setStartTime(new Date(now)).setEndTime(null).setSuccess(null));
            try {
                sender.accept(endpointId);
            } catch (RuntimeException e) {
                // Only a runtime failure is caught here. It ends this endpoint's run as failed and
                // the loop goes on to the next endpoint.
                logger.error(type + " run on endpoint " + endpointId + " could not start", e);
                end(task, timeService.readCurrentDate(), false);
            }
        }
    }

    /**
     * Ends the endpoint's current run of the type; a failure counts toward the iteration limit.
     * Its own transaction keeps the end when the caller's work is rolled back.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setTaskEndTimeForEndpoint(Long endpointId, BulkRunType type, boolean success) {
        final BulkRunTask task = taskRepository.findByEndpointIdAndType(endpointId, type);
        // If no row exists, nothing is written.
        if (task == null) {
            logger.warn("No {} run for endpoint {} to end", type, endpointId);
            return;
        }
        end(task, timeService.readCurrentDate(), success);
    }

    /**
     * A success resets the failure counter and a failure adds one. A missing start time is set to
     * the end time, so the row counts as started and the sweep in triggerRun sees it.
     */
    private void end(BulkRunTask task, Date when, boolean success) {
        task.setEndTime(when).setSuccess(success).setFailedIterations(success ? 0 : task.getFailedIterations() + 1);
        if (task.getStartTime() == null) {
            task.setStartTime(when);
        }
        taskRepository.save(task);
    }
}
