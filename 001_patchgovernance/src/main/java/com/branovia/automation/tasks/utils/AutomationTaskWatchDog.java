/*
 * Each scheduled pass asks the activity repository for the ids of overdue items that are still
 * QUEUED or UNKNOWN, at the current time from TimeService, and fails each of them through
 * AgentTaskResultService with one fixed message.
 */
package com.branovia.automation.tasks.utils;

import com.branovia.automation.tasks.repositories.AutomationTaskActivityRepository;
import com.branovia.automation.tasks.services.AgentTaskResultService;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** Fails the watched runs that got no answer before their deadline (see AutomationTaskWatchDogTaskConfig). */
@Component
public class AutomationTaskWatchDog {

    @Autowired
    private AutomationTaskActivityRepository repository;
    @Autowired
    private AgentTaskResultService resultService;
    @Autowired
    private TimeService timeService;

    /**
     * A fixed delay counts from the end of the previous pass, so passes never overlap; the
     * interval comes from the property and defaults to 60000 ms.
     */
    @Scheduled(fixedDelayString = "${branovia.automation.watch-dog.check-interval-ms:60000}")
    public void failOverdueRuns() {
        // Which items count as overdue is decided by the repository query. Items already in any
        // other status are never picked up here.
        final List<Long> overdueItemIds = repository.findOverdueItemIds(timeService.readCurrentDate(),
                Arrays.asList(AgentTaskItemStatus.QUEUED, AgentTaskItemStatus.UNKNOWN));
        // Each id gets its own failure call, in the order the repository returned them.
        overdueItemIds.forEach(id -> resultService.onItemFailure(id, "No answer from the agent within the watch-dog time"));
    }
}
