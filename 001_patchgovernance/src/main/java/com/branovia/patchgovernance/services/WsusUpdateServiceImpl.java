/*
 * Pulls patch data from every connected WSUS endpoint in chunks and stores it as update patches.
 * fetchWsusUpdates resolves each WSUS endpoint to its update origin, writes the start cursors into
 * the shared automation task through updateWsusTaskParam, and runs that task on the endpoint with
 * a WsusServerAwareBiConsumer as the file-output listener. When output arrives, the consumer calls
 * processWsusUpdates, which parses and filters the JSON and upserts the patches. It then either
 * requests the next chunk with the returned cursors or, after the last chunk, deletes the origin's
 * patches older than the last full scan. The cached task and the retry counter are instance state
 * shared by all servers and chunks, so the regular-cycle call must come first.
 */
package com.branovia.patchgovernance.services;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.AutomationTaskService;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.automation.tasks.utils.AutomationTaskWatchDogTaskConfig;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.event.AsyncContext;
import com.branovia.management.discovery.wsus.services.WsusDiscoverySourceService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.patchgovernance.WSUSTimeoutHandler;
import com.branovia.patchgovernance.dtos.WsusUpdateDto;
import com.branovia.patchgovernance.dtos.WsusUpdateResponseDto;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.vmanage.server.shared.BranoviaExitCode;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class WsusUpdateServiceImpl implements WsusUpdateService {

    /**
     * Cursor overlap in milliseconds, subtracted from the arrival and creation cursors so the next
     * window reaches one second back. A lastArrived below it is raised to it, so the subtraction
     * never goes negative.
     */
    public static final long TIME_GAP = 1000L;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    @Autowired
    private AutomationTaskActivityService automationTaskActivityService;
    @Autowired
    private AutomationTaskService automationTaskService;
    @Autowired
    private UpdatesService updatesService;
    @Autowired
    private AgentTaskItemService taskItemService;
    @Autowired
    TimeService timeService;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private BranoviaProperties properties;
    @Autowired
    private AutomationTaskHelper automationTaskHelper;
    @Autowired @Lazy
    private WsusDiscoverySourceService wsusDiscoverySourceService;

    /**
     * Set from the first regular-cycle call and never replaced, so every later run reuses this
     * task's id and its parameters are overwritten for each server and chunk.
     */
    private AutomationTask task = null;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private RemediationPlanExecutionService remediationPlanExecutionService;

    @Autowired
    private WSUSTimeoutHandler wsusTimeoutHandler;

    @Override
    public void fetchWsusUpdates(final AutomationTask wsusUpdateTask) {
        // Null endpoint and cursors: all WSUS servers are processed, and updateWsusTaskParam
        // chooses each starting point.
        fetchWsusUpdates(wsusUpdateTask, null, null, null);
    }

    /**
     * Limits the run to one endpoint, but returns without work until a regular-cycle call has
     * stored the task.
     */
    public void fetchWsusUpdates(EndpointServer endpointServer) {

        fetchWsusUpdates(null, endpointServer, null, null);
    }

    /**
     * A non-null endpointServer restricts the run to that WSUS server. Non-null lastArrived and
     * lastCreated continue a chunked fetch from those cursors; otherwise the start is worked out
     * from the stored full-scan time.
     */
    private void fetchWsusUpdates(final AutomationTask wsusUpdateTask,
                                    EndpointServer endpointServer, Long lastArrived, Long lastCreated) {

        // An endpoint-only call or a chunk continuation cannot run before the regular cycle has
        // provided a task to parameterize.
        if (task == null) {
            if (wsusUpdateTask == null) {
                logger.info("Wait for the regular cycle to be triggered");
                return;
            }

            task = wsusUpdateTask;
        }

        // The property is in minutes and is converted to milliseconds for the watchdog; for
        // example, 30 gives 30 * 60 * 1000 = 1,800,000 ms.
        long timeout = branoviaProperties.getWsusFailUnfinishedTasksTimeout() * 60L * 1000L;
        AutomationTaskWatchDogTaskConfig watchDogTaskConfig = new AutomationTaskWatchDogTaskConfig(true, timeout);
        // Every call repeats origin creation, restoration and cleanup, including calls made only
        // to fetch the next chunk.
        List<WsusServer> wsusServers = getWsusServersAndUpdateOrigins();

        if (endpointServer != null) {

            WsusServer match = null;

            for (WsusServer wsusServer : wsusServers) {

                // Matching relies on EndpointServer.equals; if no discovered WSUS endpoint
                // matches, the call logs an error and stops.
                if (wsusServer.getEndpoint().equals(endpointServer)) {

                    match = wsusServer;
                    break;
                }
            }

            if (match == null) {
                logger.error("The endpoint {} doesn't represent WSUS", endpointServer);
                return;
            } else {

                wsusServers = Collections.singletonList(match);
            }
        }

        for (WsusServer wsusServer : wsusServers) {

            // A null endpoint is skipped here rather than passed to connected(), which would
            // dereference it.
            if (wsusServer.getEndpoint() == null) {
                logger.warn("WSUS endpoint server is null");
                continue;
            }

            if (connected(wsusServer)) {

                // The task values are rewritten for this server's origin before the run, so each
                // server starts from its own arrival window.
                final AutomationTask wsusTask = updateWsusTaskParam(task.getId(), wsusServer.getOrigin(),
                    lastArrived, lastCreated);
                logger.info("Create automation task for WSUS update {}", wsusTask.getId());
                // The listener carries the server and the cursors used for this request, so a
                // failed processing attempt can request the same chunk again.
                Activity endpointActivity = automationTaskHelper.runTaskActivityWithCallable(wsusTask,
                        new TaskResultListener().setOnFileOutput(new WsusServerAwareBiConsumer(wsusServer, lastArrived, lastCreated)),
                        Collections.singletonList(wsusServer.getEndpoint().getId()), true, watchDogTaskConfig);
                remediationPlanExecutionService.createRemediationPlanExecutionContext(endpointActivity, PgTaskType.SYSTEM,
                        null, null, null);
            } else {
                logger.error("WSUS server is not connected: " + wsusServer.getEndpoint().getName());
            }
        }
    }

    /**
     * Requires all four states at once: status OK, vLink connected and installed, and power on.
     * Any other combination skips the server.
     */
    private boolean connected(WsusServer wsusServer) {

        EndpointServer endpointServer = wsusServer.getEndpoint();

        return EndpointServerStatus.OK == endpointServer.getStatus() &&
            VLinkState.CONNECTED == endpointServer.getVlinkState() &&
            VLinkStatus.INSTALLED == endpointServer.getVlinkStatus() &&
            EndpointServerPowerState.ON == endpointServer.getPowerState();
    }

    @Autowired
    private TransactionalExecutor txExec;
    /**
     * With MAX_RETRIES 2, processing is tried up to three times. The first failure moves
     * currentRetry from 0 to 1 and refetches, the second from 1 to 2, and the third finds 2 and
     * gives up.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * A single counter shared by all servers and chunks; it is reset to 0 after a success or after
     * giving up.
     */
    private int currentRetry = 0;

    /**
     * Runs inside one transactional block. Any exception, including a parse failure or a missing
     * task item, goes to the retry branch instead of propagating.
     */
    void processWsusUpdates(final Long agentTaskItemId, final String content, final WsusServer server,
                            final Long prevLastArrived, final Long prevLastCreated) {
        txExec.execute(()-> {
            try {
                AgentTaskItem agentTaskItem = taskItemService.readOne(agentTaskItemId);
                Validate.notNull(agentTaskItem, "Could not find AgentTaskItem with id:" + agentTaskItemId);
                UpdateOrigin origin = updatesService.getOriginBySource(agentTaskItem.getEndpointServer());
                WsusUpdateResponseDto responseDto = parseContent(agentTaskItemId, content);
                List<WsusUpdateDto> updates = responseDto.getUpdates();
                int updatesSize = updates.size();
                // Throws if the task has no fromArrivalTime. When that value is 0 (a full fetch),
                // it also records this run's start as the new full-scan time.
                Date lastFullScanTime = updateFullScanTimeIfRelevant(agentTaskItem);
                List<String> wsusTargetPatchCategoriesList = branoviaProperties.getWsusTargetPatchCategories();

                logger.info("WSUS get updates: {} patches to update or create", updatesSize);

                // An empty or unset category list keeps every update. Otherwise updates with no
                // category, or a category not in the list, are removed before anything is stored.
                if (!CollectionUtils.isEmpty(wsusTargetPatchCategoriesList)) {

                    final Set<String> wsusTargetPatchCategories = new HashSet<>(wsusTargetPatchCategoriesList);
                    updates.removeIf(d -> StringUtils.isEmpty(d.getCategory()) || !
                        wsusTargetPatchCategories.contains(d.getCategory()));

                    logger.info("WSUS get updates: patches size {} was trimmed to {} according to target patch categories",
                        updatesSize, updates.size());
                }

                List<String> uidList = updates.stream().map(WsusUpdateDto::getUpdateId).collect(Collectors.toList());
                // Maps each uid to a pair whose left side is always null here; the right side
                // holds the stored patch or null. Seeding every uid with null first and then
                // overlaying the rows found in the database lets updatePatchFromWsus tell new uids
                // from existing ones. Duplicate uids collapse into one entry.
                final HashMap<String, Pair<String, UpdatePatch>> patchCache = new HashMap<>();

                for (String uid : uidList) {
                    patchCache.put(uid, Pair.of(null, null));
                }

                List<UpdatePatch> updatePatches = updatesService.readByUpdateUidIn(uidList);

                logger.info("WSUS get updates: [{}] patches to update and [{}] of them already exist in DB", uidList.size(),
                    updatePatches.size());

                for (UpdatePatch patch : updatePatches) {
                    patchCache.put(patch.getUpdateUid(), Pair.of(null, patch));
                }

                int updatedOrCreatedCount = 0;

                // Only non-null results from updatePatchFromWsus are counted as updated or
                // created.
                for (WsusUpdateDto updateDto : updates) {

                    String uid = updateDto.getUpdateId();
                    UpdatePatch updatePatch = updatesService.updatePatchFromWsus(origin, updateDto, patchCache);

                    if (updatePatch != null) {
                        updatedOrCreatedCount++;
                    }

                    // The result is written back so the reference pass below sees newly created
                    // patches, not only those loaded from the database.
                    patchCache.put(uid, Pair.of(null, updatePatch));
                }

                logger.info("WSUS get updates: [{}] patches to update or create", updatedOrCreatedCount);

                // References are set in a second pass after all patches in the chunk exist, so
                // links between two patches in the same chunk can resolve.
                for (WsusUpdateDto updateDto : updates) {
                    updatesService.setReferencesBetweenPatches(updateDto, patchCache);
                }

                updatesService.updateLastUpdateTimeForOrigin(origin, timeService.readCurrentDate());

                asyncContext.runAsSystemUser(() -> {

                    logger.info("Fetch next chunk of WSUS updates by arrived: {}; created: {}; last fetch: {}",
                        toDate(responseDto.getLastArrived()), toDate(responseDto.getLastCreated()),
                        toDate(responseDto.getLastFetch()));

                    // A null lastFetch means the server has more to send, so the returned cursors
                    // drive the next request. A non-null value marks the last chunk, after which
                    // patches older than lastFullScanTime are deleted for this origin.
                    if (responseDto.getLastFetch() == null) {
                        logger.info("WSUS get updates: fetch next chunk");
                        fetchWsusUpdates(null, server.getEndpoint(), responseDto.getLastArrived(), responseDto.getLastCreated());
                    } else {
                        logger.info("WSUS get updates: to delete older than: [{}] with origin: {}", lastFullScanTime, server.getOrigin());
                        int deletedCount = updatesService.deleteUpdatesForOriginOlderThan(server.getOrigin(), lastFullScanTime);
                        logger.info("WSUS get updates: deleted patches [{}]", deletedCount);
                    }
                });

                currentRetry = 0;
            } catch (Exception e) {
                // After MAX_RETRIES failed retries the chunk is abandoned and no further fetch is
                // started for this server.
                if (currentRetry == MAX_RETRIES) {
                    currentRetry = 0;
                    logger.error("WSUS get updates: Failed to process WSUS updates after {} retries. Abandoning", MAX_RETRIES, e);
                } else {
                    logger.error("WSUS get updates: Failed to process WSUS updates. Going to retry {} time out of {} times", ++currentRetry,
                        MAX_RETRIES, e);
                    // Repeats the request with the cursors that produced this chunk, not the ones
                    // returned in it.
                    fetchWsusUpdates(null, server.getEndpoint(), prevLastArrived, prevLastCreated);
                }
            }
        });
    }

    private Date toDate(Long arrived) {
        return arrived != null ? new Date(arrived) : null;
    }

    /**
     * A fromArrivalTime of 0 marks a full fetch: the task item's start time is stored under
     * wsus.update.full.last.run and returned. Any other value returns the stored full-scan time,
     * or null if none exists. A non-numeric value makes Long.parseLong throw
     * NumberFormatException.
     */
    Date updateFullScanTimeIfRelevant(AgentTaskItem agentTaskItem) {
        AutomationTaskActivity activity = this.automationTaskActivityService.getActivityByAgentTaskItemAndUpdateTransientData(agentTaskItem.getId());
        AutomationTask task = activity.getTask();
        String value = task.getValue("fromArrivalTime");
        if (value == null) {
            throw new IllegalStateException(String.format("Value for the '%s' parameter cannot be found", "wsus.update.full.last.run"));
        } else {
            Configuration fullUpdateLastRun = this.configurationService.readByKey("wsus.update.full.last.run");
            if (Long.parseLong(value) == 0L) {
                Date startDate = activity.getAgentTaskItem().getStartDate();
                if (fullUpdateLastRun == null) {
                    this.configurationService.create("wsus.update.full.last.run", String.valueOf(startDate.getTime()));
                } else {
                    this.configurationService.update(fullUpdateLastRun.getId(), String.valueOf(startDate.getTime()));
                }
                logger.info("WSUS get updates: activity startDate {}", startDate);
                return startDate;
            } else {
                Date fullUpdateLastRunDate = fullUpdateLastRun == null ? null : new Date(Long.parseLong(fullUpdateLastRun.getValue()));
                logger.info("WSUS get updates: previous full scan startDate {}", fullUpdateLastRunDate);
                return fullUpdateLastRunDate;
            }
        }
    }

    /**
     * Null or blank content is rejected before parsing. Both cases, like a parse error, end in the
     * retry handling of processWsusUpdates.
     */
    WsusUpdateResponseDto parseContent(Long agentTaskItemId, String content) throws IOException {

        if (content == null) {
            throw new IllegalStateException("Null content");
        }

        if (content.trim().isEmpty()) {
            throw new IllegalStateException("Empty content");
        }

        ObjectMapper mapper = new ObjectMapper();
        // Single-quoted JSON strings are accepted as well as double-quoted ones.
        mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

        try {

            return mapper.readValue(content, WsusUpdateResponseDto.class);

        } catch (Exception e) {

            // Marks the activity failed with the script-failure exit code and checks the raw
            // output for a WSUS timeout before rethrowing, so the caller's retry logic still runs.
            automationTaskActivityService.setActivityFailedByAgentTaskItemId(agentTaskItemId, BranoviaExitCode.SCRIPT_FAILURE.getValue());
            wsusTimeoutHandler.checkAndLogWSUSTimeout(content, task.getName());
            logger.error("Failed to parse output", e);
            throw e;
        }
    }

    /**
     * Writes fromArrivalTime and fromCreationTime into the task; 0 in both asks for every patch. A
     * full fetch is chosen when periodic full scans are enabled and either no full scan is
     * recorded or the delay has passed. For example, a last run at 1,000,000 ms with a delay of 24
     * hours gives 1,000,000 + 86,400,000 = 87,400,000 ms, and a full fetch happens only once the
     * current time exceeds that.
     */
    AutomationTask updateWsusTaskParam(long taskId, UpdateOrigin origin, Long lastArrived, Long lastCreated) {

        long lastArrivalTimeWithGapBack = 0;
        long lastCreationTimeWithGapBack = 0;
        boolean fullUpdateSet = false;
        boolean fullScanEnabled = properties.getWsusPatchUpdateEnablePeriodicalFullScan();
        Configuration fullUpdateLastRun = configurationService.readByKey("wsus.update.full.last.run");

        if (fullScanEnabled) {

            if (fullUpdateLastRun != null) {

                float fullScanAfterHours = properties.getWsusPatchUpdatePeriodicalFullScanDelayHours();
                long fullScanTimeMs = Long.parseLong(fullUpdateLastRun.getValue()) + (long) (fullScanAfterHours *
                    (60 * 60 * 1000));
                long currentTimeMs = timeService.readCurrentDate().getTime();

                if (currentTimeMs > fullScanTimeMs) {

                    fullUpdateSet = true;
                    logger.info("Set to fetch ALL patches from WSUS");
                }
            } else {

                fullUpdateSet = true;
                logger.info("Set to fetch ALL patches from WSUS");
            }
        }

        if (!fullUpdateSet) {

            Date lastArrivalDate;

            if (lastArrived != null) {

                // For example, a lastArrived of 500 is raised to 1000, which the gap subtraction
                // below turns into 0.
                lastArrivalDate = new Date(lastArrived < TIME_GAP? TIME_GAP : lastArrived);
            } else if (fullUpdateLastRun != null) {

                // Without a chunk cursor, the start is the latest arrival time stored for this
                // origin since the last full scan; the result may be null.
                lastArrivalDate = updatesService.getLastArrivalTimeFromOriginSinceLastUpdate(origin,
                    new Date(Long.parseLong(fullUpdateLastRun.getValue())));
            } else {

                // no full scan recorded yet, so everything is fetched
                lastArrivalDate = null;
            }

            if (lastArrivalDate != null) {

                lastArrivalTimeWithGapBack = lastArrivalDate.getTime() - TIME_GAP;
                // For example, a lastCreated of 5000 gives 4000, while a null value or anything
                // below 1000 gives 0.
                lastCreationTimeWithGapBack = lastCreated != null && lastCreated >= TIME_GAP? lastCreated - TIME_GAP: 0;

                logger.info("Set to fetch patches for WSUS since arrival date: {}, creation date: {}", lastArrivalDate,
                    new Date(lastCreationTimeWithGapBack));
            } else {
                logger.info("Set to fetch ALL patches from WSUS");
            }
        }

        // Both values stay 0 when a full fetch was chosen or no arrival date was found;
        // updateFullScanTimeIfRelevant later treats that 0 as a full scan.
        automationTaskService.updateTaskValue(taskId, "fromArrivalTime", String.valueOf(lastArrivalTimeWithGapBack));
        return automationTaskService.updateTaskValue(taskId, "fromCreationTime", String.valueOf(lastCreationTimeWithGapBack));
    }

    /**
     * Each discovered endpoint gets an origin, found by source, restored as a WSUS origin, or
     * newly created, in that order. Afterwards origins whose endpoints are gone are marked
     * deleted, origins due for removal are purged, and patches left without an origin are removed.
     */
    private List<WsusServer> getWsusServersAndUpdateOrigins() {
        List<EndpointServer> wsusServerEndpoints = wsusDiscoverySourceService.getAllWsusEndpoints();
        List<WsusServer> wsusServers = new LinkedList<>();
        for (EndpointServer wsusServer : wsusServerEndpoints) {
            UpdateOrigin origin = updatesService.getOriginBySource(wsusServer);
            if (origin == null) {
                origin = updatesService.restoreOriginByServerAndType(wsusServer, OriginType.WSUS);
            }
            if (origin == null) {
                origin = updatesService.createOriginForWsusEndpoint(wsusServer);
                logger.info("Created origin for endpoint {}", wsusServer.getName());
            }
            wsusServers.add(new WsusServer().setEndpoint(wsusServer).setOrigin(origin));
        }
        updatesService.markDeletedOriginsSourceNotIn(wsusServerEndpoints, OriginType.WSUS);
        updatesService.permanentlyDeletePostponedOrigins();
        int numDeletedPatches = updatesService.cleanPatchesWithNoOrigin();
        if (numDeletedPatches > 0) {
            logger.info("Deleted {} update patches that have no more origin", numDeletedPatches);
        }
        return wsusServers;
    }

    /**
     * Adapts task file output (agent task item id, content) to processWsusUpdates, keeping the
     * server and cursors of the request that produced it.
     */
    private class WsusServerAwareBiConsumer implements BiConsumer<Long, String> {

        private final WsusServer server;
        private final Long lastArrived;
        private final Long lastCreated;

        private WsusServerAwareBiConsumer(WsusServer server, Long lastArrived, Long lastCreated) {

            this.server = server;
            this.lastArrived = lastArrived;
            this.lastCreated = lastCreated;
        }

        @Override
        public void accept(Long agentTaskItemId, String content) {

            logger.info("WSUS get updates: process WSUS updates for agent task item {}, endpoint {}", agentTaskItemId,
                server.getEndpoint().getId());

            processWsusUpdates(agentTaskItemId, content, server, lastArrived, lastCreated);

            logger.info("WSUS get updates: data saved for agent task item {}, endpoint {}", agentTaskItemId,
                server.getEndpoint().getId());
        }
    }
}
