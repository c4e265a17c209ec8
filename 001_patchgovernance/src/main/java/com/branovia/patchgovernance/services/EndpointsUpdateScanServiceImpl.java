/*
 * Runs the periodic endpoint update scan and turns each endpoint's reported updates and packages
 * into stored per-computer update statuses. scanComputersForUpdates hands a bulk-run configuration
 * to the task runner, which calls sendCommandToEndpoint per endpoint id to start the automation
 * task matched to the endpoint's OS. Results return either through the task listener callbacks or
 * through onTaskRunEnd, and both routes end in processEndpointUpdates or processTaskRunFailure.
 * Parsing maps reported updates to patches with separate rules for Solaris 10, AIX, Windows and
 * other systems, reconciles installed packages, deduplicates statuses and saves them. Each path
 * that stops early or fails reports the endpoint's end time and success flag back to the task
 * runner, except the missing-endpoint and missing-task cases in sendCommandToEndpoint and the
 * null-endpoint return in processEndpointUpdates.
 */
package com.branovia.patchgovernance.services;

import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.INSTALLED;
import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.bulkrun.services.BulkRunConfiguration;
import com.branovia.bulkrun.services.BulkRunType;
import com.branovia.bulkrun.services.BulkTaskRunnerService;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.event.TaskRunEndEvent;
import com.branovia.event.processors.TaskRunEndEventProcessor;
import com.branovia.model.Activity;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.EndpointInstallationState;
import com.branovia.patchgovernance.dtos.EndpointPackageDto;
import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgTaskType;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.patchgovernance.repositories.UpdateScanBulkRunRepository;
import com.branovia.patchgovernance.services.advisories.AdvisoryMappingUtil;
import com.branovia.patchgovernance.services.advisories.AixAdvisoryHelper;
import com.branovia.patchgovernance.services.advisories.QuadPredicate;
import com.branovia.patchgovernance.services.updates.ComputerUpdateStatusService;
import com.branovia.patchgovernance.utils.AdvisoryIdConverter;
import com.branovia.patchgovernance.utils.DateParser;
import com.branovia.patchgovernance.utils.UniqueConstraintViolationHelper;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.MaxDbQueryHandler;
import com.branovia.vmanage.server.shared.BranoviaExitCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Besides the service contract, the class is a TaskRunEndEventProcessor, so finished task runs can
 * also reach it as Spring events through onTaskRunEnd.
 */
@Service
public final class EndpointsUpdateScanServiceImpl implements EndpointsUpdateScanService, TaskRunEndEventProcessor {

  /**
   * Shared static mapper, configured once. It accepts single quotes, unescaped control characters
   * and backslash escapes before any character, and it ignores JSON properties that
   * EndpointInstallationState does not declare. Agent output that strict JSON would reject
   * therefore still parses.
   */
  private static final ObjectMapper OBJECT_MAPPER =
      JsonMapper.builder()
          .enable(
              JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS,
              JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER,
              JsonReadFeature.ALLOW_SINGLE_QUOTES)
          .build()
          .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired private RemediationPlanExecutionService remediationPlanExecutionService;
  @Autowired private UpdatesService updatesService;
  @Autowired private ComputerUpdateStatusService computerUpdateStatusService;
  @Autowired private AgentTaskItemService taskItemService;
  @Autowired private UserLoginTemplate loginTemplate;
  @Autowired private SystemUserService systemUserService;
  @Autowired private AutomationTaskHelper automationTaskHelper;
  @Autowired private PgComputerService computerService;
  @Autowired private EndpointServerService endpointService;
  @Autowired private BranoviaProperties branoviaProperties;
  @Autowired private BulkTaskRunnerService taskRunner;
  @Autowired private UpdateScanBulkRunRepository bulkRunRepository;
  @Autowired private AutomationTaskActivityService automationTaskActivityService;
  @Autowired private ComputerPackageService computerPackageService;
  @Autowired private AdvisoryMappingUtil advisoryMappingUtil;
  @Autowired private TimeService timeService;
  @Autowired private PgComputerHelper pgComputerHelper;
  @Autowired private UniqueConstraintViolationHelper uniqueConstraintViolationHelper;
  @Autowired private AdvisoryIdConverter advisoryIdConverter;
  @Autowired private AixAdvisoryHelper aixAdvisoryHelper;
  @Autowired private DateParser dateParser;
  @Autowired private PatchExecutionResultParser patchExecutionResultParser;
  @Autowired private MaxDbQueryHandler maxDbQueryHandler;
  /**
   * Filled by the setter below rather than by field injection; processEndpointUpdates runs all its
   * database work through it.
   */
  private TransactionalExecutor transactionalExecutor;

  @Autowired
  public void setTransactionalExecutor(TransactionalExecutor txExec) {
    this.transactionalExecutor = txExec;
  }

  /**
   * Only builds the run limits from BranoviaProperties and starts an EP_UPDATE_SCAN bulk run. The
   * task runner decides which endpoint ids to process and passes each one to
   * sendCommandToEndpoint. bulkRunRepository is the store the runner uses for this run type.
   */
  @Override
  @Transactional
  @PermitAll
  @Measure(description = "Scan computers for updates")
  public void scanComputersForUpdates() {

    final BulkRunConfiguration configuration =
        new BulkRunConfiguration()
            .setMaxToRun(branoviaProperties.getUpdateScanTasksLimit())
            .setRunFailedAfterMins(branoviaProperties.getUpdateScanRunFailedAfterMins())
            .setEnablePeriodicalRun(true)
            .setPeriodicalRunDelayHours(branoviaProperties.getUpdateScanPeriodicalRunDelayHours())
            .setMaxIterations(branoviaProperties.getUpdateScanFailedMaxIterations())
            .setType(BulkRunType.EP_UPDATE_SCAN);

    // The method reference is the per-endpoint action. Its results later arrive asynchronously in
    // the listener callbacks set up in sendCommandToEndpoint.
    taskRunner.triggerRun(configuration, this::sendCommandToEndpoint, bulkRunRepository);
  }

  private void sendCommandToEndpoint(Long endpointId) {
    // An unknown id is logged and skipped, and no task end time is recorded for it here.
    final EndpointServer endpoint = endpointService.readNotSecured(endpointId);
    if (endpoint == null) {
      logger.error("Endpoint server not found, id: " + endpointId);
      return;
    }

    // A null task means no SupportedOsForMgmt entry covers this OS. That case is handled by the
    // else branch, which only logs.
    final AutomationTask task = getTaskByOs(endpoint.getOsName());
    if (task != null) {
      // Earlier runs of the same task on this endpoint that are still in UNKNOWN status are
      // cancelled with the timeout message before a new run starts.
      final List<AgentTaskItem> atis =
          automationTaskActivityService.findByAutomationTaskAndVmAndStatuses(
              task, endpoint, Collections.singletonList(AgentTaskItemStatus.UNKNOWN));
      if (!atis.isEmpty()) {
        List<Long> ids = atis.stream().map(AgentTaskItem::getId).collect(Collectors.toList());
        automationTaskActivityService.cancelTasksForActivities(
            true, ids, null, Messages.message("cancelled.by.timeout"));
      }
      // The task runs on this single endpoint. File output is routed to processEndpointUpdates and
      // a failed run to processTaskRunFailure, each keyed by the agent task item id.
      final Activity endpointActivity =
          automationTaskHelper.runTaskActivityWithCallable(
              task,
              new TaskResultListener()
                  .setOnFileOutput(this::processEndpointUpdates)
                  .setOnFail(this::processTaskRunFailure),
              Collections.singletonList(endpointId));
      // Registers the started activity as a SYSTEM-type remediation plan execution, with the three
      // remaining arguments null.
      remediationPlanExecutionService.createRemediationPlanExecutionContext(
          endpointActivity, PgTaskType.SYSTEM, null, null, null);
    } else {
      logger.error("Did not find collect endpoint updates task for the OS: " + endpoint.getOsName().getName());
    }
  }

  /**
   * Looks up the endpoint through its task item and records a failed end for it in the
   * EP_UPDATE_SCAN run. Validate.notNull throws when the item or its endpoint is missing, and that
   * exception, like any other here, is only logged.
   */
  private void processTaskRunFailure(Long agentTaskItemId, String message) {
    try {
      AgentTaskItem agentTaskItem = taskItemService.readOne(agentTaskItemId);
      Validate.notNull(
          agentTaskItem, "Could not find AgentTaskItem with id:" + agentTaskItemId);
      EndpointServer endpointServer = agentTaskItem.getEndpointServer();
      Validate.notNull(
          endpointServer, "Could not find EndpointServer for task item with id:" + agentTaskItemId);
      taskRunner.setTaskEndTimeForEndpoint(
          endpointServer.getId(), BulkRunType.EP_UPDATE_SCAN, false);
    } catch (Exception e) {
      logger.error("Failed to process task failure", e);
    }
  }

  /**
   * Scans SupportedOsForMgmt in declaration order and returns the task of the first entry whose OS
   * hierarchy contains osName. If hierarchies overlap, the earlier constant wins. Returns null
   * when no entry matches.
   */
  private AutomationTask getTaskByOs(final OsName osName) {
    for (final SupportedOsForMgmt osForMgmt : SupportedOsForMgmt.values()) {
      if (osForMgmt.getOsName().getHierarchyToChildren().contains(osName)) {
        return osForMgmt.getTask();
      }
    }
    return null;
  }

  /**
   * Handles one finished scan. The work runs as the system user through loginTemplate and inside
   * one transaction through transactionalExecutor. Any exception is caught below, so callers never
   * see it: the endpoint's end time is marked failed and the activity gets SCRIPT_FAILURE when the
   * task item was found.
   */
  void processEndpointUpdates(Long agentTaskItemId, String content) {
    logger.info(String.format("ProcessEndpointUpdates, taskItemId: %d", agentTaskItemId));
    loginTemplate.invokeSecured(
        () -> {
          transactionalExecutor.execute(
              () -> {

                PgComputer computer = null;
                AgentTaskItem agentTaskItem = null;
                try {
                  agentTaskItem = taskItemService.readOne(agentTaskItemId);

                  Validate.notNull(
                      agentTaskItem, "Could not find AgentTaskItem with id:" + agentTaskItemId);

                  // An item without an endpoint returns silently, and no end time is reported for
                  // it.
                  EndpointServer endpointServer = agentTaskItem.getEndpointServer();
                  if (endpointServer == null) {
                    return;
                  }

                  // Reading the activity also refreshes its transient data. A FAILURE exit status
                  // stops processing before the content is parsed.
                  AutomationTaskActivity taskActivity =
                      automationTaskActivityService
                          .getActivityByAgentTaskItemAndUpdateTransientData(agentTaskItemId);

                  if (AutomationActivityExitStatus.FAILURE.equals(
                      taskActivity.getExitStatus())) {
                    taskRunner.setTaskEndTimeForEndpoint(
                        endpointServer.getId(), BulkRunType.EP_UPDATE_SCAN, false);
                    return;
                  }

                  List<ComputerUpdateStatus> computerUpdateStatuses = new LinkedList<>();
                  // Only the first computer linked to the endpoint is updated.
                  computer = computerService.readByEndpointServer(endpointServer).get(0);

                  // Null or blank content throws IllegalStateException, and malformed JSON throws
                  // IOException. Both land in the catch block and mark the scan failed.
                  EndpointInstallationState installationState = parseContent(content);

                  Collection<EndpointUpdatesDto> updates = installationState.getUpdates();
                  final OsName osName = computer.getOsName();
                  if (updates != null) {
                    // The deduplication runs on the raw ids, before the OS-specific id conversion
                    // below. It only changes anything for SUSE computers.
                    updates = deduplicate(updates, computer);
                    Function<String, String> advisoryIdConverterFunc =
                        advisoryIdConverter.getAdvisoryIdConverter(osName);
                    // For SUSE 11 no patches are preloaded, and updatePatchFromEndpoint receives a
                    // null map. For every other OS the map is filled below, keyed by update uid.
                    boolean isSuse11 = OsName.LINUX_SUSE_11.equals(osName);
                    Map<String, UpdatePatch> patchMapByUid = isSuse11 ? null : new HashMap<>();
                    if (!isSuse11) {
                      // The peek rewrites each DTO's update id in place with the OS converter, so
                      // the loop below also sees the converted ids. When the converter throws
                      // IllegalArgumentException, the error is logged and the original id is kept.
                      List<String> updateIds =
                          updates
                              .stream()
                              .peek(
                                  u -> {
                                    try {
                                      u.setUpdateId(
                                          advisoryIdConverterFunc.apply(
                                              u.getUpdateId()));
                                    } catch (IllegalArgumentException e) {
                                      logger.error(e.getMessage(), e);
                                    }
                                  })
                              .map(EndpointUpdatesDto::getUpdateId)
                              .collect(Collectors.toList());
                      // The converted ids are looked up in chunks through maxDbQueryHandler, and
                      // the matching patches are collected into patchMapByUid.
                      maxDbQueryHandler.doWork(
                          updateIds,
                          updateIdChunk ->
                              updatesService
                                  .readByUpdateUidIn(updateIdChunk)
                                  .forEach(p -> patchMapByUid.put(p.getUpdateUid(), p)));
                    }

                    // patches may be null when the update maps to no known patch. Each OS branch
                    // below handles that case differently.
                    for (EndpointUpdatesDto updateDto : updates) {
                      List<UpdatePatch> patches =
                          updatesService.updatePatchFromEndpoint(
                              updateDto, osName, patchMapByUid);

                      // Solaris 10 statuses cover every patch of the OS and are set relative to
                      // the reported patch's creation time. This branch has no continue, so the
                      // generic branch further down also runs for these patches.
                      if (OsName.SOLARIS_10 == osName) {

                        if (patches == null) {
                          computerUpdateStatuses.addAll(
                              createStatusesForSolaris10(
                                  null,
                                  updatesService.readByOsName(osName),
                                  computer,
                                  updateDto.getInstallId()));
                        } else {
                          for (UpdatePatch patch : patches) {
                            computerUpdateStatuses.addAll(
                                createStatusesForSolaris10(
                                    patch,
                                    updatesService.readByOsName(osName),
                                    computer,
                                    updateDto.getInstallId()));
                          }
                        }
                      }

                      // For AIX, an unknown update becomes an unsaved UpdatePatch with its uid set
                      // to the update id and its creation time parsed from that id. Because it has
                      // no id, the generic branch below skips it, and only createStatusesForAix
                      // uses it.
                      if (OsFamily.AIX == computer.getOsFamily()) {
                        if (patches == null) {
                          patches =
                              Collections.singletonList(
                                  new UpdatePatch()
                                      .setUpdateUid(updateDto.getUpdateId())
                                      .setCreationTime(
                                          dateParser.parseDateObject(
                                              aixAdvisoryHelper.extractTime(
                                                  updateDto.getUpdateId(), logger))));
                        }

                        for (UpdatePatch patch : patches) {
                          computerUpdateStatuses.addAll(
                              createStatusesForAix(
                                  patch,
                                  updatesService.readByOsName(osName),
                                  computer,
                                  updateDto.getInstallId()));
                        }
                      }

                      // Windows statuses come from computerUpdateStatusService instead of the
                      // generic path. Updates without patches are skipped, and continue keeps
                      // Windows out of the generic branch.
                      if (OsFamily.WINDOWS == computer.getOsFamily()) {
                        if (patches == null) {
                          continue;
                        }
                        for (UpdatePatch patch : patches) {
                          computerUpdateStatuses.add(
                              computerUpdateStatusService.createWindowsWsuslessUpdateStatus(
                                  updateDto, computer, patch));
                        }
                        computer.setLastSyncTime(timeService.readCurrentDate());
                        continue;
                      }

                      // Generic path: one status per patch that already has a database id. The
                      // status is INSTALLED or MISSING according to the DTO's installed flag.
                      if (patches != null) {
                        for (UpdatePatch patch : patches) {
                          if (patch.getId() != null) {
                            computerUpdateStatuses.add(
                                createUpdateStatus(
                                    computer,
                                    updateDto.getInstallId(),
                                    patch,
                                    updateDto.getInstalled()
                                        ? INSTALLED
                                        : MISSING));
                          }
                        }
                      }
                    }
                  }
                  Collection<EndpointPackageDto> packagesFromEndpoint =
                      installationState.getPackages();
                  if (packagesFromEndpoint != null) {

                    // Packages the endpoint reports as not installed, reduced by
                    // calculateHighestVersion and keyed by name. Collectors.toMap throws on a
                    // repeated name, and that exception would end in the catch block.
                    final Map<String, EndpointPackageDto> missingPackages =
                        advisoryMappingUtil
                            .calculateHighestVersion(
                                packagesFromEndpoint
                                    .stream()
                                    .filter(dto -> !dto.getInstalled())
                                    .collect(Collectors.toList()))
                            .stream()
                            .collect(
                                Collectors.toMap(EndpointPackageDto::getName, Function.identity()));
                    // The installed packages are reduced the same way, and only these drive the
                    // compliance loop below.
                    packagesFromEndpoint =
                        advisoryMappingUtil.calculateHighestVersion(
                            packagesFromEndpoint
                                .stream()
                                .filter(EndpointPackageDto::getInstalled)
                                .collect(Collectors.toList()));
                    List<ComputerPackage> computerPackages = new LinkedList<>();

                    Map<String, ComputerUpdateStatus> updateStatusMap = new HashMap<>();
                    final List<String> packageNames =
                        packagesFromEndpoint
                            .stream()
                            .map(EndpointPackageDto::getName)
                            .collect(Collectors.toList());

                    // Cached candidates come from two sources. The helper loads packages for this
                    // OS and for OsName.UNKNOWN, and advisoryMappingUtil supplies those with a
                    // null OS. The lookups then happen once per scan instead of once per package.
                    Map<OsName, Map<String, List<ComputerPackage>>>
                        cachedPackagesByNameForOsName =
                            getPackagesByOsNameAndPackageName(osName, packageNames);
                    Map<String, List<ComputerPackage>> cachedPackagesByNameForNullOs =
                        advisoryMappingUtil.getPackagesByNameForNullOs(packageNames);
                    for (EndpointPackageDto packageFromEndpointDto : packagesFromEndpoint) {
                      // The predicate returns true only when the endpoint also reported a
                      // not-installed package with the same name, and comparing it against the
                      // given version yields zero or less. It reads only its arguments and
                      // missingPackages, not the loop variable.
                      QuadPredicate<
                              PgComputer, UpdatePatch, ComputerPackage, String>
                          requiresHigherVersion =
                              (comp, advisory, pack, version) -> {
                                final EndpointPackageDto packageDto =
                                    missingPackages.get(pack.getName());
                                if (packageDto == null) {
                                  return false;
                                } else {
                                  return advisoryMappingUtil.compare(pack, packageDto, version)
                                      <= 0;
                                }
                              };

                      // setComplianceStatus adds statuses to updateStatusMap as a side effect. It
                      // returns the matching ComputerPackage, or null when no package should be
                      // linked.
                      ComputerPackage resPackage =
                          advisoryMappingUtil.setComplianceStatus(
                              computer,
                              packageFromEndpointDto,
                              updateStatusMap,
                              requiresHigherVersion,
                              cachedPackagesByNameForNullOs,
                              cachedPackagesByNameForOsName);
                      if (resPackage != null) {
                        // A package without an id is saved first. The one-element array lets the
                        // anonymous callback swap in the saved instance. If the save fails, the
                        // error is logged and the unsaved object is still linked below.
                        if (resPackage.getId() == null) {
                          ComputerPackage[] cp = new ComputerPackage[] {resPackage};

                          uniqueConstraintViolationHelper.saveAndCheckUniqKeyViolation(
                              new UniqueConstraintViolationHelper.UniqueConstraintViolationCallback() {

                                @Override
                                public void doWork() {
                                  cp[0] = computerPackageService.saveOrMerge(cp[0]);
                                }

                                @Override
                                public void onPreViolationFailure(Exception e) {
                                  logger.error(
                                      "Failed to save computer package: unique constraint violation. "
                                          + cp[0]);
                                }

                                @Override
                                public void onPreGeneralFailure(Exception e) {
                                  logger.error("Failed to save computer package " + cp[0], e);
                                }
                              });

                          resPackage = cp[0];
                        }
                        computerPackages.add(resPackage);
                      }
                    }
                    // Adding and then retaining computerPackages makes the computer's package set
                    // equal to this scan's packages. Packages no longer reported are dropped,
                    // while instances already in the set are kept.
                    Set<ComputerPackage> persistedPackages = computer.getPackagesEmptyIfNull();
                    persistedPackages.addAll(computerPackages);
                    persistedPackages.retainAll(computerPackages);

                    // Last sync time and the computer are saved only when the content had a
                    // packages section. Windows updates also set the sync time above.
                    computer.setLastSyncTime(timeService.readCurrentDate());
                    computerService.save(computer);
                    // Statuses produced by package compliance are added to those from the update
                    // sections.
                    computerUpdateStatuses.addAll(updateStatusMap.values());
                  }
                  // One status per patch remains after this step, and MISSING wins over INSTALLED.
                  List<ComputerUpdateStatus> deduplicatedList =
                      deduplicate(computerUpdateStatuses);

                  // Patches that get a status but are hidden or have no visibility flag are made
                  // visible. Each is saved once, and its statuses are repointed to the instance
                  // that save returns.
                  Map<UpdatePatch, List<ComputerUpdateStatus>> updatesWithChangedVisibility =
                      new HashMap<>();
                  for (ComputerUpdateStatus cus : deduplicatedList) {
                    UpdatePatch update = cus.getUpdate();
                    Boolean visible = update.getVisible();
                    if (visible == null || !visible) {
                      update.setVisible(true);
                      List<ComputerUpdateStatus> cusList =
                          updatesWithChangedVisibility.computeIfAbsent(
                              update, k -> new LinkedList<>());
                      cusList.add(cus);
                    }
                  }
                  for (Map.Entry<UpdatePatch, List<ComputerUpdateStatus>> entry :
                      updatesWithChangedVisibility.entrySet()) {

                    UpdatePatch savedPatch = updatesService.save(entry.getKey());
                    entry.getValue().forEach(c -> c.setUpdate(savedPatch));
                  }
                  updatesService.updateComputerUpdateStatus(deduplicatedList);

                  boolean taskSuccess = true;
                  // Emptiness is checked before deduplication. A scan with no statuses marks the
                  // activity failed with EMPTY_UPDATES and reports an unsuccessful end, even
                  // though the statuses were saved.
                  if (computerUpdateStatuses.isEmpty()) {
                    automationTaskActivityService.setActivityFailedByAgentTaskItemId(agentTaskItemId, BranoviaExitCode.EMPTY_UPDATES.getValue());
                    taskSuccess = false;
                    logger.info("No updates found on {}", computer);
                  }

                  taskRunner.setTaskEndTimeForEndpoint(
                      endpointServer.getId(), BulkRunType.EP_UPDATE_SCAN, taskSuccess);
                } catch (Exception e) {
                  // agentTaskItem is null only when readOne itself failed. In that case nothing
                  // can be attributed to an endpoint, and the error is only logged.
                  if (agentTaskItem != null) {
                    final EndpointServer endpointServer = agentTaskItem.getEndpointServer();
                    if (endpointServer != null) {
                      taskRunner.setTaskEndTimeForEndpoint(
                          endpointServer.getId(), BulkRunType.EP_UPDATE_SCAN, false);
                    }
                    automationTaskActivityService.setActivityFailedByAgentTaskItemId(agentTaskItemId, BranoviaExitCode.SCRIPT_FAILURE.getValue());
                  }
                  logger.error(
                      "Failed to process updates on computer: "
                          + (computer == null ? "unknown" : computer),
                      e);
                }
              });
          return null;
        },
        systemUserService.readSystemUser());
  }

  /**
   * Loads the named packages for osName and for OsName.UNKNOWN in chunks, then groups them by OS
   * and then by name. Example: packages "a" for the OS and "a" for UNKNOWN give two outer keys,
   * each mapping "a" to a one-element list.
   */
  private Map<OsName, Map<String, List<ComputerPackage>>> getPackagesByOsNameAndPackageName(
      OsName osName, List<String> packageNames) {
    final List<ComputerPackage> cachedPackagesForOsName = new LinkedList<>();
    maxDbQueryHandler.doWork(
        packageNames,
        packageNamesChunk ->
            computerPackageService
                .readByNameInAndOsNameInWithPatches(
                    packageNamesChunk, new OsName[] {osName, OsName.UNKNOWN})
                .forEach(pkg -> cachedPackagesForOsName.add(pkg)));
    Map<OsName, Map<String, List<ComputerPackage>>> cachedPackagesByNameForOsName =
        cachedPackagesForOsName
            .stream()
            .collect(
                Collectors.groupingBy(
                    ComputerPackage::getOsName, Collectors.groupingBy(ComputerPackage::getName)));
    return cachedPackagesByNameForOsName;
  }

  /**
   * Builds an unsaved status with source ENDPOINT. setNotFailedStatus is used for both INSTALLED
   * and MISSING.
   */
  private ComputerUpdateStatus createUpdateStatus(
      final PgComputer computer,
      final String installId,
      UpdatePatch patch,
      EndpointUpdateStatus status) {
    return new ComputerUpdateStatus()
        .setComputer(computer)
        .setUpdate(patch)
        .setSource(ComputerUpdateStatusSource.ENDPOINT)
        .setInstallId(installId)
        .setNotFailedStatus(status);
  }

  /**
   * Each patch of the OS created strictly after the installed patch is MISSING, and every other
   * patch is INSTALLED. Example with installed time 200: patches at 100 and 200 are INSTALLED, and
   * 300 is MISSING. A null installed patch uses a time 1 ms after the epoch, which marks almost
   * every patch MISSING.
   */
  private Collection<ComputerUpdateStatus> createStatusesForSolaris10(
      final UpdatePatch installedPatch,
      final List<UpdatePatch> allPatches,
      final PgComputer computer,
      final String installId) {
    final List<ComputerUpdateStatus> statusList = new LinkedList<>();
    final Date installedPatchCreationTime =
        (installedPatch == null) ? new Date(1L) : installedPatch.getCreationTime();
    for (final UpdatePatch patch : allPatches) {
      if (patch.getCreationTime().after(installedPatchCreationTime)) {
        statusList.add(createUpdateStatus(computer, installId, patch, MISSING));
      } else {
        statusList.add(createUpdateStatus(computer, installId, patch, INSTALLED));
      }
    }
    return statusList;
  }

  /**
   * Returns nothing when installedPatch is null. Otherwise each candidate is compared with the
   * installed patch by extractTl, then by extractTlSp, then by creation time. Example with the
   * installed patch at Tl 2, Sp 3: a candidate at Tl 2, Sp 1 is INSTALLED, and one at Tl 2, Sp 4
   * is MISSING. A candidate at Tl 3 created later is MISSING only when isTlPatch accepts its
   * category. Any candidate at Tl 1 gets no status.
   */
  Collection<ComputerUpdateStatus> createStatusesForAix(
      final UpdatePatch installedPatch,
      final List<UpdatePatch> allPatches,
      final PgComputer computer,
      final String installId) {
    final List<ComputerUpdateStatus> statusList = new LinkedList<>();

    if (installedPatch == null) {
      return statusList;
    }
    for (final UpdatePatch patch : allPatches) {
      Boolean installed = null;
      int tlCmpr =
          aixAdvisoryHelper
              .extractTl(patch.getUpdateUid())
              .compareTo(aixAdvisoryHelper.extractTl(installedPatch.getUpdateUid()));
      boolean sameTl = tlCmpr == 0;
      if (sameTl) {
        int tlSpCmpr =
            aixAdvisoryHelper
                .extractTlSp(patch.getUpdateUid())
                .compareTo(aixAdvisoryHelper.extractTlSp(installedPatch.getUpdateUid()));
        if (tlSpCmpr == 0) {
          // Same Tl and Sp: the creation dates decide, and when either date is missing the
          // candidate counts as installed.
          installed = candidateOlderThenInstalled(installedPatch, patch, true);
        } else {
          // The lower Sp value counts as installed. Example: candidate Sp 1 against installed Sp 3
          // gives a comparison below zero, so true.
          installed = tlSpCmpr < 0;
        }
      } else if (tlCmpr > 0) {
        // With a higher Tl and missing dates, the helper returns its default of false, so the
        // candidate becomes FALSE.
        if (candidateOlderThenInstalled(installedPatch, patch, false)) {
          // candidate has a newer TL but is not newer by date: leave installed unset
        } else {
          installed = Boolean.FALSE;
        }
      }
      // A candidate with a lower Tl keeps installed null and is never emitted. FALSE is emitted
      // only within the same Tl or for TL-category patches. The unboxing in the ternary runs only
      // after installed has been proven non-null.
      if (Boolean.TRUE.equals(installed)
          || (Boolean.FALSE.equals(installed) && (sameTl || isTlPatch(patch.getCategory())))) {
        statusList.add(
            createUpdateStatus(
                computer, installId, patch, installed ? INSTALLED : MISSING));
      }
    }
    return statusList;
  }

  /**
   * Returns true when the candidate was created at or before the installed patch. Example:
   * candidate at 100 and installed at 100 gives true. When either creation time is null, the
   * caller's default is returned.
   */
  private boolean candidateOlderThenInstalled(
      UpdatePatch installedPatch, UpdatePatch patch, boolean dflt) {
    boolean installed = dflt;
    final Date installedPatchCreationTime = installedPatch.getCreationTime();
    if (installedPatchCreationTime != null && patch.getCreationTime() != null) {
      installed =
          patch.getCreationTime().getTime() <= installedPatchCreationTime.getTime();
    }
    return installed;
  }

  /**
   * An empty category, or one containing "TL" in any letter case, counts as a TL patch.
   */
  private boolean isTlPatch(String category) {
    return category.isEmpty() || category.toUpperCase().contains("TL");
  }

  /**
   * Merges repeated update DTOs, and only for SUSE computers; any other input is returned
   * unchanged. For SUSE 11 the keys are the uids of patches found by install id, and for other
   * SUSE versions the key is the update id. The first DTO per key survives and collects every
   * install id, and it becomes not installed if any duplicate is not installed. Example: id X
   * reported with install id a installed and b missing gives one DTO that is not installed, with
   * install id "a!b" or "b!a" depending on HashSet order.
   */
  private Collection<EndpointUpdatesDto> deduplicate(
      Collection<EndpointUpdatesDto> updates, PgComputer computer) {
    if (updates == null
        || updates.isEmpty()
        || computer.getOsName() == null
        || !computer.getOsName().isOfOsType(OsName.LINUX_SUSE)) {
      return updates;
    }

    boolean isSuse11 = OsName.LINUX_SUSE_11.equals(computer.getOsName());
    Map<String, EndpointUpdatesDto> map = new HashMap<>();
    for (EndpointUpdatesDto update : updates) {
      List<String> updateIds;
      if (isSuse11) {
        // A SUSE 11 update whose install id matches no stored patch produces no key, so it drops
        // out of the result.
        List<UpdatePatch> byInstallId = updatesService.findByInstallId(update.getInstallId());
        updateIds = byInstallId.stream().map(UpdatePatch::getUpdateUid).collect(Collectors.toList());
      } else {
        updateIds = Collections.singletonList(update.getUpdateId());
      }
      for (String updateId : updateIds) {
        EndpointUpdatesDto prev = map.get(updateId);
        if (prev == null) {
          update.setInstallIds(
              new HashSet<String>() {
                {
                  add(update.getInstallId());
                }
              });
          map.put(updateId, update);
        } else {
          prev.getInstallIds().add(update.getInstallId());
          if (prev.getInstalled() && !update.getInstalled()) {
            prev.setInstalled(false);
          }
        }
      }
    }
    // The joined install ids replace each survivor's single install id, and the statuses created
    // later carry this value.
    map.values().forEach(u -> u.setInstallId(String.join("!", u.getInstallIds())));
    return map.values();
  }

  /**
   * Keeps one status per UpdatePatch, as decided by the patch's equals and hashCode. The first one
   * seen is kept, and it is switched to MISSING if a later duplicate is MISSING while it is
   * INSTALLED. The returned list follows HashMap order, not the input order.
   */
  private List<ComputerUpdateStatus> deduplicate(
      List<ComputerUpdateStatus> computerUpdateStatuses) {

    Map<UpdatePatch, ComputerUpdateStatus> map = new HashMap<>();
    for (ComputerUpdateStatus cus : computerUpdateStatuses) {
      ComputerUpdateStatus prev = map.get(cus.getUpdate());
      if (prev == null) {
        map.put(cus.getUpdate(), cus);
      } else if (prev.getStatus() == INSTALLED
          && (cus.getStatus() == MISSING)) {
        prev.setNotFailedStatus(MISSING);
      }
    }
    return new ArrayList<>(map.values());
  }

  /**
   * Rejects null or blank output with IllegalStateException. trimUnparsable is then applied with
   * the Updates, Advisories and Packages section names, and the lenient mapper reads what remains.
   */
  private EndpointInstallationState parseContent(String content) throws IOException {

    if (content == null) {
      throw new IllegalStateException("Null content");
    }
    if (content.trim().isEmpty()) {
      throw new IllegalStateException("Empty content");
    }

    content = patchExecutionResultParser.trimUnparsable(
        content, new String[] {"Updates", "Advisories", "Packages"});

    return OBJECT_MAPPER.readValue(content, EndpointInstallationState.class);
  }

  /**
   * Only events whose task name contains "Collect endpoint updates" are handled. A successful
   * event goes to processEndpointUpdates with the event output as content, and a failed event goes
   * to processTaskRunFailure with the output as its message.
   */
  @EventListener
  public void onTaskRunEnd(final TaskRunEndEvent endEvent) {
    if (endEvent.getTaskName().contains("Collect endpoint updates")) {

      if (endEvent.isSuccess()) {
        processEndpointUpdates(endEvent.getAgentTaskItemId(), endEvent.getOutput());
      } else {
        processTaskRunFailure(endEvent.getAgentTaskItemId(), endEvent.getOutput());
      }
    }
  }
}
