/*
 * Manages remediation plans: creating them by hand, from imported computer-to-patch data, from
 * query strings or as copies; building their cycle of per-group workflow steps and per-patch
 * approval rows; moving them through a status state machine; and cancelling, archiving, deleting
 * and counting them. Nearly every public entry point goes through checkCanViewOrManageRps, which
 * grades each plan as MANAGE, VIEW or FORBIDDEN for a user by comparing endpoint scopes, and each
 * caller collects, filters or throws on those grades. Writes go through the repositories inside
 * the caller's Spring transaction. They are announced as application events or queued on the
 * update-status event job, so listeners and per-patch counters catch up after each change.
 * updatePlanStatus holds the transition rules. It is driven both by user edits and by external
 * status changes, and it ends by stamping modification data and, on activation, notifying
 * listeners and sending email.
 */
package com.branovia.patchgovernance.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.commons.jpa.JpaUtil;
import com.branovia.commons.jpa.TransactionalExecutorImpl;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.event.EventType;
import com.branovia.logging.MgmtMdcHelper;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.patch.workflow.management.api.dtos.UsedByRemediationPlanDto;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.patch.workflow.management.api.services.WorkFlowService;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.parsers.vulnerability.IVulnerabilityParsers;
import com.branovia.patchgovernance.CanManageEntity;
import com.branovia.patchgovernance.BranoviaForkJoinPool;
import com.branovia.patchgovernance.RPChangeHandler;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.RemediationPlanUpdateComplianceDataDto;
import com.branovia.patchgovernance.SimpleRemediationCycleComparator;
import com.branovia.patchgovernance.controllers.RemediationPlanConverter;
import com.branovia.patchgovernance.dtos.ChangesDto;
import com.branovia.patchgovernance.dtos.RemediationPlanActionDto;
import com.branovia.patchgovernance.dtos.RemediationPlanDto;
import com.branovia.patchgovernance.dtos.UpdateSetDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.CycleStepAction;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.RemediationAction;
import com.branovia.patchgovernance.entities.RemediationActionCommand;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanCancelledBy;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanType;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.compliance.RemediationPlansStateCount;
import com.branovia.patchgovernance.events.RemediationPlanChangeEvent;
import com.branovia.patchgovernance.events.RemediationPlanStatusChangedByUserEvent;
import com.branovia.patchgovernance.events.RemediationPlanUpdateStatusChangeEvent;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusRepository;
import com.branovia.patchgovernance.repositories.CycleStepRepository;
import com.branovia.patchgovernance.repositories.RemediationCycleRepository;
import com.branovia.patchgovernance.repositories.RemediationPlanRepository;
import com.branovia.patchgovernance.repositories.RemediationPlanSnapshotRepository;
import com.branovia.patchgovernance.repositories.RemediationPlanUpdateStatusRepository;
import com.branovia.pg.slareport.entities.RemediationPlanSlaReport;
import com.branovia.pg.slareport.services.RemediationPlanSlaReportService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.CollectionUtil;
import com.branovia.utils.IntersectionResult;
import com.branovia.utils.MaxDbQueryHandler;
import com.branovia.utils.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.branovia.core.localization.services.Messages.message;
import static com.branovia.event.EventType.DELETE;
import static com.branovia.patchgovernance.CanManageEntity.FORBIDDEN;
import static com.branovia.patchgovernance.CanManageEntity.MANAGE;
import static com.branovia.patchgovernance.CanManageEntity.VIEW;
import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.INSTALLED;
import static com.branovia.patchgovernance.entities.EndpointUpdateStatus.MISSING;
import static com.branovia.patchgovernance.entities.RemediationPlanStatus.CANCELLED;
import static com.branovia.patchgovernance.entities.RemediationPlanStatus.COMPLETED;
import static com.branovia.patchgovernance.entities.RemediationPlanStatus.NEW;
import static com.branovia.patchgovernance.entities.RemediationPlanStatus.PENDING;
import static com.branovia.patchgovernance.entities.RemediationPlanStatus.PENDING_CONFIGURATION;
import static com.branovia.patchgovernance.entities.RemediationPlanStatus.PENDING_MANUAL_APPROVAL;
import static com.branovia.patchgovernance.entities.RemediationPlanStatus.REJECTED;
import static com.branovia.patchgovernance.entities.RemediationPlanType.MANUAL;
import static com.branovia.utils.ComputerManagement.MANAGED;
import static java.util.stream.Collectors.joining;

@Service
public class RemediationServiceImpl implements RemediationService {

    private static final Logger logger = LoggerFactory.getLogger(RemediationServiceImpl.class);

    /**
     * Statuses that count as not active when asking whether a workflow is still in use. Plans in
     * NEW, REJECTED or CANCELLED do not block it and are the ones returned by
     * readNotActiveRemediationPlanByWorkflow.
     */
    private final static RemediationPlanStatus[] notActiveStatuses = new RemediationPlanStatus[]{NEW, REJECTED, RemediationPlanStatus.CANCELLED};
    /**
     * Used only by readActiveRemediationPlansIdsByWorkflow, which excludes cancelled plans alone,
     * so NEW and REJECTED plans still count as users of a workflow there.
     */
    private final static RemediationPlanStatus[] cancelledStatus = new RemediationPlanStatus[]{RemediationPlanStatus.CANCELLED};
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private RpEmailService rpEmailService;

    @Autowired
    private RemediationPlanRepository remediationPlanRepository;
    @Autowired
    private CycleStepRepository cycleStepRepository;
    @Autowired
    private RemediationPlanUpdateStatusRepository remediationPlanUpdateStatusRepository;

    @Autowired
    private RemediationCycleRepository remediationCycleRepository;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private QueryEngineService queryService;

    @Autowired
    private TimeService timeService;

    @Autowired
    private PgComputerService computerService;

    @Autowired
    @Lazy
    private RemediationPlanExecutionService remediationPlanExecutionService;

    @Autowired
    private WorkFlowService workFlowService;

    @Autowired
    private IVulnerabilityParsers vulnerabilityParsers;

    @Autowired
    private UserLoginTemplate loginTemplate;

    @Autowired
    private SystemUserService systemUserService;

    /**
     * Set through the lazy setter below rather than by field injection.
     */
    private RemediationPlanConverter remediationPlanConverter;

    @Autowired
    private MaxDbQueryHandler maxDbQueryHandler;

    @Autowired
    @Lazy
    private UpdatesService updatesService;

    @Autowired
    @Lazy
    private ComplianceReportService complianceReportService;

    @Autowired
    private RemediationServiceHelper helper;

    /**
     * Queue for update-status recount events. activatePlan and
     * syncUpdateApprovalStatusCrossRemediationPlans add to it instead of publishing those events
     * directly.
     */
    @Autowired
    private RemediationPlanUpdateStatusEventJob rpUpdateStatusEventJob;

    @Autowired
    private ComputerUpdateStatusRepository computerUpdateStatusRepository;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private LogService logService;

    @Autowired
    private RemediationPlanSnapshotRepository remediationPlanSnapshotRepository;

    @Autowired
    private RemediationPlanSnapshotHelper remediationPlanSnapshotHelper;

    @Autowired
    private RemediationPlanSlaReportService remediationPlanSlaReportService;

    @Autowired
    private PgExternalTicketService pgExternalTicketService;

    @Autowired
    private PgComputerReadService pgComputerReadService;

    private ScopeByServersUtil scopeByServersUtil;
    private CollectionUtil collectionUtil;
    private ComputerGroupsService computerGroupsService;
    private MaintenanceWindowService maintenanceWindowService;

    @Autowired
    private TransactionalExecutorImpl transactionalExecutorImpl;

    @Autowired
    @Lazy
    public RemediationServiceImpl setComputerGroupsService(ComputerGroupsService computerGroupsService) {
        this.computerGroupsService = computerGroupsService;
        return this;
    }

    @Autowired
    @Lazy
    public void setRemediationPlanConverter(RemediationPlanConverter remediationPlanConverter) {
        this.remediationPlanConverter = remediationPlanConverter;
    }

    @Autowired
    public RemediationServiceImpl setScopeByServersUtil(ScopeByServersUtil scopeByServersUtil) {
        this.scopeByServersUtil = scopeByServersUtil;

        return this;
    }

    @Autowired
    public RemediationServiceImpl setCollectionUtil(CollectionUtil collectionUtil) {
        this.collectionUtil = collectionUtil;

        return this;
    }

    @Autowired
    public void setMaintenanceWindowService(MaintenanceWindowService maintenanceWindowService) {
        this.maintenanceWindowService = maintenanceWindowService;
    }

    /**
     * Stamps audit data and SLA defaults, requires manage rights, and persists the plan. Every
     * creation path in this class goes through here, so a new plan leaves in PENDING_CONFIGURATION
     * whatever status the caller had set.
     */
    @Override
    @PermitAll
    @Transactional
    public RemediationPlan createRemediationPlan(RemediationPlan remediationPlan) throws PermissionException {
        // Validate.notNull throws IllegalArgumentException with this message, before any user or
        // clock lookup.
        Validate.notNull(remediationPlan, "Failed to create the remediation plan");
        final AppUser appUser = authorizationService.readLoggedInUser();
        final Date now = timeService.readCurrentDate();
        // Creator and modifier get the same user and the same instant, so a fresh plan's creation
        // and modification times are equal.
        remediationPlan.setCreatedBy(appUser);
        remediationPlan.setCreationTime(now);
        remediationPlan.setModifiedBy(appUser);
        remediationPlan.setModificationTime(now);
        // Any status set by the caller is overwritten here. For example, duplicate sets NEW, but
        // the copy still starts as PENDING_CONFIGURATION until updatePlanStatus finds it fully
        // configured.
        remediationPlan.setStatus(PENDING_CONFIGURATION);

        // The check runs after the creator is stamped. Because the caller is now the creator,
        // checkCanViewOrManageRps grades the plan MANAGE unless the caller's own endpoint scope is
        // forbidden outright.
        verifyCanViewOrManageRp(remediationPlan, "create RP", appUser, true);

        // Missing SLA start defaults to midnight of the current day in the JVM's default time
        // zone. A plan created at 14:37 gets 00:00:00.000 of that same day.
        if (remediationPlan.getSlaStartDate() == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            remediationPlan.setSlaStartDate(cal.getTime());
        }

        // Missing SLA end is the start plus the configured number of days. Calendar.add rolls
        // across month and year ends, so a start three days before month end plus seven days lands
        // on the fourth of the next month.
        if (remediationPlan.getSlaEndDate() == null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(remediationPlan.getSlaStartDate());
            cal.add(Calendar.DAY_OF_MONTH, branoviaProperties.getRemediationPlanSlaPeriodDays());
            remediationPlan.setSlaEndDate(cal.getTime());
        }

        // Spring Data's save may return a different managed instance than the one passed in, so
        // the returned object is the one callers must keep using.
        remediationPlan = remediationPlanRepository.save(remediationPlan);
        return remediationPlan;
    }

    /**
     * Builds a plan from computers whose imported update statuses show missing or failed patches,
     * optionally limited to one vulnerability parser. The plan's groups are the union of the
     * contributing computers' groups, and its patches are the union of their selected patches.
     */
    @Override
    @PermitAll
    @Transactional
    public RemediationPlan createRemediationPlanBasedOnComputerToAdvisoryMapping(List<PgComputer> computers, String provider) throws PermissionException {
        // A null or empty list is rejected before any lookup, with IllegalArgumentException rather
        // than an empty plan.
        if (computers == null || computers.isEmpty()) {
            throw new IllegalArgumentException("No endpoints found to create remediation plan for");
        }

        Set<ComputerGroup> groups = new HashSet<>();
        Set<UpdatePatch> updatePatches = new HashSet<>();
        // The provider is normalised with transformParam so it can be compared with parser and
        // origin names passed through the same function. A null provider means patches from any
        // source are taken.
        provider = vulnerabilityParsers.transformParam(provider);

        for (PgComputer comp : computers) {
            // Computers without groups are skipped, because the cycle is built per group and such
            // a computer could never be targeted.
            if (comp.getGroups().isEmpty()) {
                continue;
            }

            // if specific vulnerability parser is imported, import only its patches
            Set<PgVulnerabilityParser> parsers = comp.getParsers();
            // A computer needs at least one associated parser even when no provider is given;
            // otherwise it contributes nothing.
            if (parsers == null || parsers.isEmpty()) {
                continue;
            }

            // With a provider, the computer must be linked to a parser whose normalised name
            // equals it. One match is enough, and the loop stops there.
            if (provider != null) {
                boolean compFromVP = false;
                for (PgVulnerabilityParser parser : parsers) {
                    if (vulnerabilityParsers.transformParam(parser.getName()).equals(provider)) {
                        compFromVP = true;
                        break;
                    }
                }

                if (!compFromVP) {
                    continue;
                }
            }

            List<ComputerUpdateStatus> updateStatuses = comp.getUpdateStatuses();
            if (updateStatuses == null || updateStatuses.isEmpty()) {
                continue;
            }

            boolean addComp = false;
            for (ComputerUpdateStatus us : updateStatuses) {
                // A row is kept if it is MISSING or carries a failure reason. For example,
                // INSTALLED with a failure reason is kept, while INSTALLED without one is skipped.
                if ((us.getStatus() != EndpointUpdateStatus.MISSING) && (us.getFailureReason() == null)) {
                    continue;
                }

                UpdatePatch update = us.getUpdate();
                // Only an explicit FALSE marks a patch as unmanaged; a null managed flag lets the
                // patch through.
                if (update == null || Boolean.FALSE.equals(update.getManaged())) {
                    continue;
                }

                // Without a provider, any qualifying patch is taken. With one, the patch also
                // needs an origin of type VULNERABILITY_PARSER whose normalised name matches.
                if (provider == null) {
                    updatePatches.add(update);
                    addComp = true;
                } else {
                    List<UpdateOrigin> origins = update.getOrigins();
                    if (origins == null || origins.isEmpty()) {
                        continue;
                    }

                    for (UpdateOrigin origin : origins) {
                        if (origin.getType() == OriginType.VULNERABILITY_PARSER &&
                                provider.equals(vulnerabilityParsers.transformParam(origin.getName()))) {
                            updatePatches.add(update);
                            addComp = true;
                            break;
                        }
                    }
                }
            }

            // A computer's groups are added only when at least one of its patches was selected.
            // Because both sets are unions, every collected patch later applies to every collected
            // group.
            if (addComp) {
                groups.addAll(comp.getGroups());
            }
        }

        if (updatePatches.isEmpty()) {
            throw new IllegalArgumentException("None of the selected endpoints has patches to apply based on imported data");
        }

        if (groups.isEmpty()) {
            throw new IllegalArgumentException("None of the selected endpoints has a group association");
        }

        RemediationPlan remediationPlan = new RemediationPlan();
        remediationPlan.setCreationType(RemediationPlanType.CSV_IMPORT_BASED);

        // The plan is persisted first so the cycle and status rows can reference it. The empty
        // workflow list and null window make fillRemediationPlanMatrix use each OS family's
        // default workflow and no maintenance window.
        RemediationPlan persisted = createRemediationPlan(remediationPlan);
        fillRemediationPlanMatrix(persisted, groups, updatePatches, Collections.emptyList(), null);

        // Each patch is saved again after fillRemediationPlanMatrix appended the new plan status
        // to its in-memory getRemediationPlanStatuses list.
        for (UpdatePatch patch : updatePatches) {
            this.updatesService.save(patch);
        }

        logRPCreated(Messages.message("rp.created.vp"), remediationPlan, true, updatePatches.size(), groups);
        return persisted;
    }

    /**
     * Gives a persisted plan a new cycle with one APPLY step per group and OS family, plus one
     * status row approved for install per patch, then announces the change. Any cycle the plan had
     * is replaced by the new one.
     */
    @Override
    @PermitAll
    @Transactional
    public void fillRemediationPlanMatrix(RemediationPlan persistedPlan, Collection<ComputerGroup> groups, Collection<UpdatePatch> updatePatches, Collection<WorkFlow> workflows, final Long maintenanceWindowId) throws PermissionException {
        // The cycle copies the plan's audit fields and is saved before the steps, because every
        // step refers to it.
        RemediationCycle newCycle = new RemediationCycle();
        newCycle.setCreatedBy(persistedPlan.getCreatedBy());
        newCycle.setCreationTime(persistedPlan.getCreationTime());
        newCycle.setModificationTime(persistedPlan.getModificationTime());
        newCycle.setModifiedBy(persistedPlan.getModifiedBy());
        RemediationCycle persistedCycle = remediationCycleRepository.save(newCycle);
        // linux, windows, solaris, aix steps
        WorkFlow linuxWorkflow = resolveWorkflow(workflows, OsName.ALL_LINUX);
        WorkFlow windowsWorkflow = resolveWorkflow(workflows, OsName.ALL_WINDOWS);
        WorkFlow solarisWorkflow = resolveWorkflow(workflows, OsName.ALL_SOLARIS);
        WorkFlow aixWorkflow = resolveWorkflow(workflows, OsName.ALL_AIX);
        // The window applies to all steps alike and is set only for an emergency plan given a
        // window id; otherwise the steps have none.
        MaintenanceWindow maintenanceWindow = resolveMaintenanceWindow(persistedPlan.isEmergencyPlan(), maintenanceWindowId);
        List<CycleStep> newCycleSteps = new ArrayList<>();
        // Four steps per group, one for each of the Linux, Windows, Solaris and AIX families, so
        // three groups produce twelve saved steps.
        groups.forEach(group -> {
            newCycleSteps.add(fillCycleStep(persistedCycle, linuxWorkflow, group, maintenanceWindow));
            newCycleSteps.add(fillCycleStep(persistedCycle, windowsWorkflow, group, maintenanceWindow));
            newCycleSteps.add(fillCycleStep(persistedCycle, solarisWorkflow, group, maintenanceWindow));
            newCycleSteps.add(fillCycleStep(persistedCycle, aixWorkflow, group, maintenanceWindow));
        });
        newCycle.setSteps(newCycleSteps);
        final RemediationCycle saved = remediationCycleRepository.save(newCycle);
        persistedPlan.setRemediationCycle(saved);

        // The check follows cycle attachment, so for a caller who is not the creator, the plan's
        // new groups take part in the scope comparison.
        verifyCanViewOrManageRp(persistedPlan, "fill matrix", true);

        List<RemediationPlanUpdateStatus> rpUpdateStatuses = new LinkedList<>();
        // Each status row is added to its patch's in-memory list as well as saved, so both sides
        // of the association agree within this session.
        updatePatches.forEach(updatePatch -> {
            RemediationPlanUpdateStatus status = new RemediationPlanUpdateStatus();
            status.setUpdatePatch(updatePatch);
            status.setRemediationPlan(persistedPlan);
            status.setApprovalStatus(ApprovalStatus.APPROVED_INSTALL);
            status = remediationPlanUpdateStatusRepository.save(status);
            updatePatch.getRemediationPlanStatuses().add(status);
            rpUpdateStatuses.add(status);
        });
        // A single event carries the plan and all the new rows, rather than one event per patch.
        eventPublisher.publishEvent(new RemediationPlanChangeEvent(this).setRemediationPlan(persistedPlan).setUpdateStatusList(rpUpdateStatuses));
    }

    /**
     * Builds and saves one APPLY step. No order number is set here, unlike the steps built by
     * createAndSetRemediationCycle.
     */
    private CycleStep fillCycleStep(RemediationCycle cycle, WorkFlow workFlow, ComputerGroup group, MaintenanceWindow maintenanceWindow) {
        CycleStep cycleStep = new CycleStep();
        cycleStep.setGroup(group);
        cycleStep.setAction(CycleStepAction.APPLY);
        cycleStep.setWorkFlow(workFlow);
        cycleStep.setCycle(cycle);
        cycleStep.setMaintenanceWindow(maintenanceWindow);
        cycleStep = cycleStepRepository.save(cycleStep);
        return cycleStep;
    }

    /**
     * Returns null, leaving steps without a window, unless the plan is an emergency plan and a
     * window id was given.
     */
    private MaintenanceWindow resolveMaintenanceWindow(boolean emergencyPlan, Long maintenanceWindowId) {
        if (emergencyPlan && maintenanceWindowId != null) {
            return maintenanceWindowService.getMaintenanceWindow(maintenanceWindowId);
        }
        return null;
    }

    /**
     * Picks the first workflow whose OS name equals the requested one, so with duplicates the
     * collection's iteration order decides. A null collection or no match falls back to the
     * default workflow.
     */
    private WorkFlow resolveWorkflow(Collection<WorkFlow> workFlows, OsName os) {
        if (workFlows != null) {
            Optional<WorkFlow> opt = workFlows.stream().filter(
                    w -> os.equals(w.getOsName())
            ).findFirst();
            if (opt.isPresent()) {
                return opt.get();

            }
        }
        return validateAndGetDefaultWorkflow(os);
    }

    /**
     * Looks up the workflow flagged as default for the OS and fails with IllegalStateException
     * when none exists, instead of building steps without a workflow.
     */
    private WorkFlow validateAndGetDefaultWorkflow(OsName osName) {
        WorkFlow defaultWorkflow = workFlowService.readByOsNameAndDefaultValue(osName, true);
        if (defaultWorkflow == null) {
            throw new IllegalStateException("No default workflow for " + osName.getName() + " found");
        }
        return defaultWorkflow;
    }

    /**
     * Replaces the current plan's cycle steps with those of the incoming plan when they differ. It
     * creates a cycle first if the plan has none, and returns whether anything changed. A missing
     * incoming plan or cycle means no change.
     */
    private boolean updateRemediationPlanCycle(RemediationPlan currentRP, RemediationPlan updatedRemediationPlan) throws PermissionException {
        if (updatedRemediationPlan == null || updatedRemediationPlan.getRemediationCycle() == null) {
            return false;
        }
        RemediationCycle updatedCycle = updatedRemediationPlan.getRemediationCycle();
        RemediationCycle currentCycle = currentRP.getRemediationCycle();
        boolean updated = false;
        AppUser appUser = authorizationService.readLoggedInUser();
        Date now = timeService.readCurrentDate();
        // A plan without a cycle gets a freshly saved one, and updated is set even if the
        // comparator later sees no step difference.
        if (currentCycle == null && updatedCycle != null) {
            updated = true;
            currentCycle = new RemediationCycle();
            currentCycle.setCreatedBy(appUser);
            currentCycle.setCreationTime(now);
            currentCycle.setModificationTime(now);
            currentCycle.setModifiedBy(appUser);
            currentCycle = remediationCycleRepository.save(currentCycle);
        }
        // The incoming steps are reused as entities: each is re-pointed at the current cycle,
        // forced to APPLY and saved.
        SimpleRemediationCycleComparator comparator = new SimpleRemediationCycleComparator();
        if (comparator.compare(currentCycle, updatedCycle) != 0) {
            updated = true;
            List<CycleStep> newCycleSteps = new ArrayList<>();
            for (CycleStep cycleStep : updatedCycle.getSteps()) {
                cycleStep.setAction(CycleStepAction.APPLY);
                cycleStep.setCycle(currentCycle);
                cycleStep = cycleStepRepository.save(cycleStep);
                newCycleSteps.add(cycleStep);
            }
            // The existing step list is cleared and refilled rather than replaced, so the
            // collection instance loaded with the cycle stays the one in use.
            if (currentCycle.getSteps() == null) {
                currentCycle.setSteps(newCycleSteps);
            } else {
                currentCycle.getSteps().clear();
                currentCycle.getSteps().addAll(newCycleSteps);
            }
            currentCycle.setModificationTime(now);
            currentCycle.setModifiedBy(appUser);
        }
        // Permission is checked only when something changed, against the plan with its new cycle
        // and groups. A change event follows.
        if (updated) {
            currentRP.setRemediationCycle(currentCycle);
            // validate can update
            verifyCanViewOrManageRp(currentRP, "update cycle", appUser, true);
            eventPublisher.publishEvent(new RemediationPlanChangeEvent(this).setRemediationPlan(currentRP));
        }

        return updated;
    }


    /**
     * Copies a plan's name, description, emergency flag, ITSM template and patch list into a new
     * manual plan. The cycle, approval choices and SLA dates are not copied; SLA dates are
     * recomputed from the current time.
     */
    @Override
    @PermitAll
    @Transactional
    public RemediationPlan duplicate(Long id, final boolean byUser) throws PermissionException {
        // read requires view rights; copying additionally requires manage rights on the source
        // plan.
        RemediationPlan existingPlan = read(id);
        verifyCanViewOrManageRp(existingPlan, "duplicate plan", true);

        RemediationPlan plan = new RemediationPlan()
                .setStatus(NEW)
                .setEmergencyPlan(existingPlan.isEmergencyPlan())
                .setCreationType(RemediationPlanType.MANUAL);

        String name = existingPlan.getName();
        // A blank or null name becomes "(copy)", while "Weekly" becomes "Weekly (copy)".
        plan.setName(name == null || name.trim().isEmpty() ? "(copy)" : name + " (copy)");
        plan.setDescription(existingPlan.getDescription());
        plan.setItsmTemplateSysId(existingPlan.getItsmTemplateSysId());

        plan = createRemediationPlan(plan);

        // The new rows carry no approval status, so the copy is not fully configured and stays in
        // PENDING_CONFIGURATION.
        List<RemediationPlanUpdateStatus> remediationPlanUpdateStatuses = remediationPlanUpdateStatusRepository.findByRemediationPlan(existingPlan);

        List<UpdatePatch> patches = remediationPlanUpdateStatuses.stream()
                .map(RemediationPlanUpdateStatus::getUpdatePatch)
                .collect(Collectors.toList());
        // create update statuses for the copied patches
        List<RemediationPlanUpdateStatus> statuses = createRemediationPlanUpdateStatus(plan, patches);

        // The change event and modification stamp happen only when the source plan had at least
        // one patch.
        notifyPlanChanged(plan, statuses);

        logRPCreated(Messages.message("rp.created.dup", id.toString()), plan, byUser, patches.size(), computerGroupsService.getComputerGroups(plan));

        return plan;
    }

    /**
     * Loads a plan by id and requires at least view rights. A missing id raises
     * EntityNotFoundException with the id in the message.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public RemediationPlan read(Long id) throws PermissionException {
        RemediationPlan remediationPlan = remediationPlanRepository.findById(id).orElseThrow(
                () -> new EntityNotFoundException(Messages.message("Remediation plan with {} ID is NOT found", id.toString()))
        );

        verifyCanViewOrManageRp(remediationPlan, "read plan", false);

        return remediationPlan;
    }

    /**
     * Returns every plan graded MANAGE or VIEW, archived ones included. A user whose whole scope
     * is forbidden gets an empty list, because notifyOnNoScope is false and no plan is reported.
     */
    @Override
    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlan> readAll() {
        List<RemediationPlan> list = new LinkedList<>();

        // read all, even archived, leave removal of archived later
        checkCanViewOrManageRps((p, b) -> {
            switch (b) {
                case MANAGE:
                case VIEW:
                case DO_NOT_CARE:
                    list.add(p);
            }
        }, () -> remediationPlanRepository.findAll(), false, authorizationService::readLoggedInUser, false, false);

        return list;
    }

    /**
     * Same check for the logged-in user.
     */
    private void verifyCanViewOrManageRp(RemediationPlan rp, final String excStr, final boolean throwOnView) throws PermissionException {
        verifyCanViewOrManageRp(rp, excStr, authorizationService.readLoggedInUser(), throwOnView);
    }

    /**
     * Throws PermissionException when the user may not act on the plan. With throwOnView false,
     * VIEW suffices; with true, VIEW falls through to the forbidden case, so MANAGE is required.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public void verifyCanViewOrManageRp(RemediationPlan rp, final String excStr, final AppUser appUser, final boolean throwOnView) throws PermissionException {
        // One-element array used as a mutable flag the lambda can set.
        boolean[] forbidden = new boolean[1];

        // notifyOnNoScope is true, so a user with a forbidden scope is reported as FORBIDDEN
        // rather than silently passing. Stopping on the first VIEW only when VIEW is fatal avoids
        // grading further.
        checkCanViewOrManageRps((p, b) -> {
            switch (b) {
                case VIEW:
                    if (!throwOnView) {
                        break;
                    }
                case DO_NOT_CARE:
                case FORBIDDEN:
                    forbidden[0] = true;
            }
        }, () -> Collections.singletonList(rp), true, () -> appUser, false, throwOnView);

        if (forbidden[0]) {
            throwPermissionException(rp, excStr, appUser);
        }
    }

    /**
     * An unsaved plan has no id, so the message then shows an empty id.
     */
    private void throwPermissionException(RemediationPlan rp, String excStr, AppUser appUser) throws PermissionException {
        throw new PermissionException("RBAC: Access is denied for RP " + (rp.getId() == null ? "" : rp.getId()) +
                ". The scope of the user " + appUser.getUsername()
                + " is not enough for operation '" + excStr + "'");
    }

    /**
     * Grades each supplied plan for a user and hands plan and grade to the consumer. It never
     * emits DO_NOT_CARE. The stop flags end the walk at the first FORBIDDEN or VIEW, leaving later
     * plans ungraded.
     */
    @Override
    public void checkCanViewOrManageRps(
            BiConsumer<RemediationPlan, CanManageEntity> consumer,
            Supplier<Collection<RemediationPlan>> planSupplier, final boolean notifyOnNoScope,
            Supplier<AppUser> appUserSupplier,
            final boolean stopOnFirstForbidden, final boolean stopOnFirstView) {
        AppUser appUser = appUserSupplier.get();
        UserEndpointsScope userEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope(appUser);
        // A user with a forbidden scope gets FORBIDDEN for every plan when notifyOnNoScope is set.
        // Otherwise the consumer is never called and the supplier is never invoked.
        if (userEndpointsScope.isForbidden()) {

            if (notifyOnNoScope) {
                for (RemediationPlan p : planSupplier.get()) {
                    consumer.accept(p, FORBIDDEN);
                    if (stopOnFirstForbidden) {
                        return;
                    }
                }
            }
            return;
        }

        // The supplier is invoked once, after the scope check, so a repository query in it runs
        // only when needed.
        Collection<RemediationPlan> remediationPlans = planSupplier.get();

        // Users whose scope manages smart groups get MANAGE for every plan, without creator or
        // endpoint checks.
        if (userEndpointsScope.managesSmartGroups()) {
            // a user managing smart groups can manage all plans
            remediationPlans.forEach(p -> consumer.accept(p, MANAGE));

            return;
        }

        // Caches creators' scopes so a creator shared by many plans is resolved once per call.
        Map<AppUser, UserEndpointsScope> userEpScopeMap = new HashMap<>();
        for (RemediationPlan plan : remediationPlans) {
            // plans without a creator are forbidden
            AppUser creator = plan.getCreatedBy();
            // A plan with no recorded creator is FORBIDDEN for everyone below this point,
            // including users who would otherwise overlap its endpoints.
            if (creator == null) {
                consumer.accept(plan, FORBIDDEN);
                if (stopOnFirstForbidden) {
                    return;
                }
                continue;
            }
            // The creator always manages their own plan, whatever its groups hold. This relies on
            // AppUser equality.
            if (appUser.equals(creator)) {
                consumer.accept(plan, MANAGE);
                continue;
            }

            Set<ComputerGroup> rpGroups = getRemediationPlanComputerGroups(plan);
            Set<Long> userEps;
            Set<Long> emptyGroupsFilters;
            // For a plan whose cycle has no groups, the creator's endpoint scope stands in for the
            // plan's endpoints. A creator with no endpoints makes the plan FORBIDDEN.
            if (rpGroups.isEmpty()) {
                UserEndpointsScope creatorScope = userEpScopeMap.computeIfAbsent(creator, c -> scopeByServersUtil.getAllUserEndpointsScope(c));
                userEps = creatorScope.getEpIds();
                if (userEps == null || userEps.isEmpty()) {
                    consumer.accept(plan, FORBIDDEN);
                    if (stopOnFirstForbidden) {
                        return;
                    }
                    continue;
                }

                // The creator's saved filters are narrowed to those returned by
                // getEmptyGroupsFiltersByFiltersIds; with no filters the set is empty.
                Set<Long> savedFilters = creatorScope.getSavedFilters();
                if (savedFilters == null || savedFilters.isEmpty()) {
                    emptyGroupsFilters = Collections.emptySet();
                } else {
                    emptyGroupsFilters = computerGroupsService.getEmptyGroupsFiltersByFiltersIds(savedFilters);
                }
            } else {
                // For a plan with groups, its endpoints are those of its groups, and its candidate
                // filters are the saved filters attached to those groups, with null filters
                // dropped.
                userEps = pgComputerReadService.getEndpointIdsByGroups(rpGroups);

                Set<Long> savedFilters = rpGroups.stream().map(g -> {
                    SavedFilter savedFilter = g.getSavedFilter();
                    return savedFilter == null ? null : savedFilter.getId();
                }).filter(Objects::nonNull).collect(Collectors.toSet());
                emptyGroupsFilters = computerGroupsService.getEmptyGroupsFiltersByFiltersIds(savedFilters);
            }

            // The plan's endpoint set is passed first and the user's second. The grade then
            // follows the returned IntersectionResult value.
            IntersectionResult intersectionResult = collectionUtil.getIntersectionResult(userEps, userEndpointsScope.getEpIds());
            switch (intersectionResult) {
                // Disjoint endpoints are FORBIDDEN unless one of the user's saved filters is in
                // emptyGroupsFilters, in which case the plan is raised to VIEW.
                case NOT_INTERSECT:
                    CanManageEntity canManageEntity = FORBIDDEN;
                    if (!emptyGroupsFilters.isEmpty()) {
                        // have to check if some saved filter is present
                        for (Long id : userEndpointsScope.getSavedFilters()) {
                            if (emptyGroupsFilters.contains(id)) {
                                canManageEntity = VIEW;
                                break;
                            }
                        }
                    }
                    consumer.accept(plan, canManageEntity);

                    if (canManageEntity == FORBIDDEN && stopOnFirstForbidden) {
                        return;
                    }

                    break;
                case INCLUDED:
                case INTERSECT:
                    // Partial overlap gives VIEW. With stopOnFirstView the walk ends here.
                    consumer.accept(plan, VIEW);
                    if (stopOnFirstView) {
                        return;
                    }
                    break;
                case INCLUDING:
                case EQUAL:
                    // With emptyGroupsFilters {5} and user filters {5, 7}, containsAll fails and
                    // the grade is VIEW. With user filters {5}, or with no empty-group filters,
                    // the grade is MANAGE.
                    consumer.accept(plan, !emptyGroupsFilters.isEmpty() &&
                            !emptyGroupsFilters.containsAll(userEndpointsScope.getSavedFilters())
                            ? VIEW : MANAGE);
            }
        }
    }

    // first in pair is part that can be managed
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Pair<List<RemediationPlan>, List<RemediationPlan>> readAllPartitioned() {
        List<RemediationPlan> canManage = new LinkedList<>();
        List<RemediationPlan> canView = new LinkedList<>();

        // read all, even archived, leave removal of archived later
        checkCanViewOrManageRps((p, b) -> {
            switch (b) {
                case MANAGE:
                    canManage.add(p);
                    break;
                case VIEW:
                    canView.add(p);
            }
        }, () -> remediationPlanRepository.findAll(), false, authorizationService::readLoggedInUser, false, false);

        return new Pair<>(canManage, canView);
    }

    /**
     * Returns one plan with its grade. A missing id throws NoSuchElementException from
     * orElseThrow. For a user with a forbidden scope the consumer is never called, so both pair
     * members are null.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Pair<RemediationPlan, CanManageEntity> readRpWithCanManage(Long prId) {
        // Array used as a mutable holder written by the lambda.
        Object[] rpAndCanManage = new Object[2];

        checkCanViewOrManageRps((p, b) -> {
            rpAndCanManage[0] = p;
            rpAndCanManage[1] = b;
        }, () -> List.of(remediationPlanRepository.findById(prId).orElseThrow()), false, authorizationService::readLoggedInUser, false, false);

        return new Pair<>(
                (RemediationPlan) rpAndCanManage[0],
                (CanManageEntity) rpAndCanManage[1]
        );
    }

    /**
     * Applies a list of ADD, CHANGE and REMOVE commands to a plan's patch rows in input order and
     * returns every touched row. Requires manage rights.
     */
    @Override
    @PermitAll
    @Transactional
    public List<RemediationPlanUpdateStatus> changeUpdateSet(Long remediationPlanId, UpdateSetDto updateSetDto) throws PermissionException, BranoviaException, JsonProcessingException {
        RemediationPlan remediationPlan = remediationPlanRepository.findById(remediationPlanId).orElse(null);
        if (remediationPlan == null) {
            throw new EntityNotFoundException(Messages.message("Remediation plan with {} ID is NOT found", remediationPlanId.toString()));
        }
        verifyCanViewOrManageRp(remediationPlan, "change updates", true);

        List<RemediationPlanUpdateStatus> remediationPlanUpdateStatusList = new LinkedList<>();
        List<RemediationActionCommand> remediationActionCommands = createUpdatePatchCommand(updateSetDto);
        for (RemediationActionCommand remediationActionCommand : remediationActionCommands) {
            // A CHANGE whose query equals JsonQuery.all() skips the patch search; null results
            // then tell changeRemediationPlanUpdateStatus to change every row of the plan.
            boolean isAllPatchesChanged = remediationActionCommand.getAction() == RemediationAction.CHANGE
                    && JsonQuery.all().equals(remediationActionCommand.getJsonQuery());
            List<UpdatePatch> results;
            if (isAllPatchesChanged) {
                results = null;
            } else {
                JsonQuery jsonQuery = remediationActionCommand.getJsonQuery();
                Validate.notNull(jsonQuery, "The jsonQuery is missing");
                // Other commands resolve their filter to patch ids and then load those patches.
                List<Long> updateIds = updatesService.searchForIds(jsonQuery);
                // TODO should we pass groupIds?
                results = updatesService.readByIds(updateIds, null);
            }
            // Results are concatenated, so a patch touched by two commands appears twice. ADD also
            // returns the plan's already existing rows, not only new ones.
            switch (remediationActionCommand.getAction()) {
                case REMOVE:
                    remediationPlanUpdateStatusList.addAll(removeRemediationPlanUpdateStatus(remediationPlan, results));
                    break;
                case CHANGE:
                    remediationPlanUpdateStatusList.addAll(changeRemediationPlanUpdateStatus(remediationPlan, results,
                            remediationActionCommand.getValue(), isAllPatchesChanged));
                    break;
                case ADD:
                    remediationPlanUpdateStatusList.addAll(createRemediationPlanUpdateStatus(remediationPlan, results));
                    break;
            }
        }

        // One event and one modification stamp cover all commands, and only when some row was
        // touched.
        notifyPlanChanged(remediationPlan, remediationPlanUpdateStatusList);

        return remediationPlanUpdateStatusList;
    }

    /**
     * Passing the plan as both current and updated keeps its own description. For AUTOMATIC plans,
     * setRemediationPlanModified appends the edited note once.
     */
    private void notifyPlanChanged(RemediationPlan remediationPlan, List<RemediationPlanUpdateStatus> remediationPlanUpdateStatusList) {
        if (!remediationPlanUpdateStatusList.isEmpty()) {
            eventPublisher.publishEvent(new RemediationPlanChangeEvent(this).setRemediationPlan(remediationPlan).setUpdateStatusList(remediationPlanUpdateStatusList));
            setRemediationPlanModified(remediationPlan, remediationPlan);
        }
    }


    /**
     * Copies editable fields from the incoming plan onto the stored one, tracking whether anything
     * changed, then lets updatePlanStatus apply the requested status, cycle changes and
     * modification stamp.
     */
    @Override
    @PermitAll
    @Transactional
    public RemediationPlan updateRemediationPlan(Long id, RemediationPlan updatedRemediationPlan) throws PermissionException {
        // read requires only view rights; manage checks happen inside the transition steps that
        // need them.
        RemediationPlan currentRP = read(id);
        RemediationPlanStatus currentStatus = currentRP.getStatus();
        // The requested status comes from the incoming object. A null status makes the switch in
        // updatePlanStatus throw NullPointerException.
        RemediationPlanStatus newStatus = updatedRemediationPlan.getStatus();

        boolean updated = false;
        if (!Objects.equals(currentRP.getName(), updatedRemediationPlan.getName())) {
            currentRP.setName(updatedRemediationPlan.getName());
            updated = true;
        }
        if (!Objects.equals(currentRP.getDescription(), updatedRemediationPlan.getDescription())) {
            currentRP.setDescription(updatedRemediationPlan.getDescription());
            updated = true;
        }
        if (!(currentRP.isEmergencyPlan() == updatedRemediationPlan.isEmergencyPlan())) {
            currentRP.setEmergencyPlan(updatedRemediationPlan.isEmergencyPlan());
            updated = true;
        }
        // A change of the archived flag in either direction calls RPChangeHandler.onRPArchived
        // with the acting user.
        if (!(currentRP.isArchived() == updatedRemediationPlan.isArchived())) {
            currentRP.setArchived(updatedRemediationPlan.isArchived());
            RPChangeHandler.onRPArchived(currentRP, authorizationService.readLoggedInUser());
            updated = true;
        }
        if (!Objects.equals(currentRP.getSlaStartDate(), updatedRemediationPlan.getSlaStartDate())) {
            currentRP.setSlaStartDate(updatedRemediationPlan.getSlaStartDate());
            updated = true;
        }
        if (!Objects.equals(currentRP.getSlaEndDate(), updatedRemediationPlan.getSlaEndDate())) {
            currentRP.setSlaEndDate(updatedRemediationPlan.getSlaEndDate());
            updated = true;
        }

        if (!Objects.equals(currentRP.getItsmTemplateSysId(), updatedRemediationPlan.getItsmTemplateSysId())) {
            currentRP.setItsmTemplateSysId(updatedRemediationPlan.getItsmTemplateSysId());
            updated = true;
        }

        // A notification is adopted when the plan had none, or its values are copied into the
        // existing object when they differ. A null incoming notification leaves the current one
        // untouched, so it cannot be cleared here.
        if (currentRP.getNotification() == null && updatedRemediationPlan.getNotification() != null) {
            currentRP.setNotification(updatedRemediationPlan.getNotification());
            updated = true;
        } else if (currentRP.getNotification() != null &&
                updatedRemediationPlan.getNotification() != null &&
                !currentRP.getNotification().isSameValues(updatedRemediationPlan.getNotification())) {
            currentRP.getNotification().copyValues(updatedRemediationPlan.getNotification());
            updated = true;
        }
        updatePlanStatus(currentStatus, newStatus, currentRP, updatedRemediationPlan, updated);

        return currentRP;
    }

    /**
     * The plan status state machine. Each current status allows a fixed set of targets. Any
     * disallowed pair throws IllegalStateException through exceptionNotAllowedState, and some
     * targets are reserved to the system user.
     */
    private void updatePlanStatus(
            RemediationPlanStatus currentStatus,
            RemediationPlanStatus newStatus,
            RemediationPlan currentRP,
            RemediationPlan updatedRemediationPlan,
            boolean updated
    ) throws PermissionException {
        // Set on a move to PENDING; activation runs last, after the modification stamp.
        boolean activated = false;
        // From PENDING_CONFIGURATION, a request to stay or to go PENDING applies cycle changes and
        // promotes only if configured. A PENDING request on a plan without approved patches
        // silently stays PENDING_CONFIGURATION, with no activation and no error.
        if (currentStatus.equals(PENDING_CONFIGURATION)) {
            switch (newStatus) {
                case PENDING_CONFIGURATION:
                    if (updateRemediationPlanCycle(currentRP, updatedRemediationPlan)) {
                        updated = true;
                    }

                    if (isRpFullyConfigured(currentRP)) {
                        currentRP.setStatus(NEW);
                        updated = true;
                    }
                    break;
                case PENDING:
                    if (updateRemediationPlanCycle(currentRP, updatedRemediationPlan)) {
                        updated = true;
                    }

                    if (isRpFullyConfigured(currentRP)) {
                        currentRP.setStatus(PENDING);
                        currentRP.setActivationTime(timeService.readCurrentDate());
                        updated = true;
                        activated = true;
                    }
                    break;
                default:
                    exceptionNotAllowedState(currentStatus, newStatus);
            }
        } else if (currentStatus.equals(NEW)
                || currentStatus.equals(PENDING_MANUAL_APPROVAL)) {
            switch (newStatus) {
                case NEW:
                    if (updateRemediationPlanCycle(currentRP, updatedRemediationPlan)) {
                        updated = true;
                    }

                    // Leaving manual approval for NEW always succeeds. A NEW plan that lost its
                    // configuration, such as all cycle steps, drops back to PENDING_CONFIGURATION.
                    if (currentStatus.equals(PENDING_MANUAL_APPROVAL)) {
                        currentRP.setStatus(NEW);
                        updated = true;
                    } else if (!isRpFullyConfigured(currentRP)) {
                        currentRP.setStatus(PENDING_CONFIGURATION);
                        updated = true;
                    }
                    break;
                // lightCancel marks the plan cancelled locally, without the execution service,
                // since nothing has run yet.
                case CANCELLED:
                    lightCancel(currentRP);
                    updated = true;
                    break;
                // Unlike the PENDING_CONFIGURATION branch, activation here does not recheck
                // configuration, and the cycle update result is not used for the flag.
                case PENDING:
                    updateRemediationPlanCycle(currentRP, updatedRemediationPlan);
                    currentRP.setStatus(PENDING);
                    currentRP.setActivationTime(timeService.readCurrentDate());
                    updated = true;
                    activated = true;
                    break;
                case PENDING_MANUAL_APPROVAL:
                    currentRP.setStatus(PENDING_MANUAL_APPROVAL);
                    updated = true;
                    break;
                case PENDING_CONFIGURATION:
                    if (updateRemediationPlanCycle(currentRP, updatedRemediationPlan)) {
                        updated = true;
                    }

                    // Only a NEW plan can be sent back; a plan in manual approval stays where it
                    // is.
                    if (!isRpFullyConfigured(currentRP) && currentStatus.equals(NEW)) {
                        currentRP.setStatus(PENDING_CONFIGURATION);
                        updated = true;
                    }
                    break;
                default:
                    exceptionNotAllowedState(currentStatus, newStatus);
            }
        } else if (currentStatus.equals(REJECTED)) {

            // A rejected plan can be reactivated, lightly cancelled, or left as is.
            switch (newStatus) {
                case REJECTED:
                    break;
                case PENDING:
                    updateRemediationPlanCycle(currentRP, updatedRemediationPlan);
                    currentRP.setStatus(PENDING);
                    currentRP.setActivationTime(timeService.readCurrentDate());
                    updated = true;
                    activated = true;
                    break;
                case CANCELLED:
                    lightCancel(currentRP);
                    updated = true;
                    break;
                default:
                    exceptionNotAllowedState(currentStatus, newStatus);
            }
        } else if (currentStatus.equals(PENDING)) {

            // An active plan is cancelled through the execution service. Rejection and the move to
            // IN_PROGRESS belong to the system user, and a NEW request is ignored.
            switch (newStatus) {
                case CANCELLED:
                    setCancelled(currentRP);
                    updated = true;
                    break;
                case REJECTED:
                case IN_PROGRESS:
                    setStatusIfSystemUser(currentRP, newStatus);
                    updated = true;
                    break;
                case NEW:
                    // does nothing
                    break;
                default:
                    exceptionNotAllowedState(currentStatus, newStatus);
            }
        } else if (currentStatus.equals(RemediationPlanStatus.SENT_FOR_ITSM_APPROVAL)
                || currentStatus.equals(RemediationPlanStatus.WSUS_SYNC)
                || currentStatus.equals(RemediationPlanStatus.WSUS_SYNC_SUCCEEDED)
                || currentStatus.equals(RemediationPlanStatus.WSUS_SYNC_FAILED)
                || currentStatus.equals(RemediationPlanStatus.WSUS_SYNC_SKIPPED)) {
            switch (newStatus) {
                case CANCELLED:
                    setCancelled(currentRP);
                    updated = true;
                    break;
                // Only the status is set, and a status-change event is published. The later move
                // to CANCELLED comes through the PENDING_CANCEL branch below.
                case PENDING_CANCEL:
                case PENDING_CANCEL_ARCHIVE:
                    currentRP.setStatus(newStatus);
                    eventPublisher.publishEvent(new RemediationPlanStatusChangedByUserEvent(currentRP));
                    updated = true;
                    break;
                default:
                    exceptionNotAllowedState(currentStatus, newStatus);
            }
        } else if (currentStatus.equals(RemediationPlanStatus.ITSM_APPROVED)) {
            switch (newStatus) {
                case IN_PROGRESS:
                    setStatusIfSystemUser(currentRP, RemediationPlanStatus.IN_PROGRESS);
                    updated = true;
                    break;
                case CANCELLED:
                    setCancelled(currentRP);
                    updated = true;
                    break;
                case PENDING_CANCEL:
                case PENDING_CANCEL_ARCHIVE:
                    currentRP.setStatus(newStatus);
                    eventPublisher.publishEvent(new RemediationPlanStatusChangedByUserEvent(currentRP));
                    updated = true;
                    break;
                default:
                    exceptionNotAllowedState(currentStatus, newStatus);
            }
        } else if (currentStatus.equals(RemediationPlanStatus.IN_PROGRESS)) {
            switch (newStatus) {
                case CANCELLED:
                    setCancelled(currentRP);
                    updated = true;
                    break;
                case PENDING_CANCEL:
                case PENDING_CANCEL_ARCHIVE:
                    currentRP.setStatus(newStatus);
                    eventPublisher.publishEvent(new RemediationPlanStatusChangedByUserEvent(currentRP));
                    updated = true;
                    break;
                case COMPLETED:
                    setStatusIfSystemUser(currentRP, RemediationPlanStatus.COMPLETED);
                    updated = true;
                    break;
                default:
                    exceptionNotAllowedState(currentStatus, newStatus);
            }
        } else if (currentStatus.equals(RemediationPlanStatus.PENDING_CANCEL)
                || currentStatus.equals(RemediationPlanStatus.PENDING_CANCEL_ARCHIVE)) {
            if (RemediationPlanStatus.CANCELLED.equals(newStatus)) {
                setCancelled(currentRP);
                updated = true;
            } else {
                exceptionNotAllowedState(currentStatus, newStatus);
            }
        } else if (currentStatus.equals(RemediationPlanStatus.COMPLETED)) {
            // A completed plan can be cancelled, or reopened to IN_PROGRESS by the system user.
            switch (newStatus) {
                case COMPLETED:
                    // does nothing
                    break;
                case CANCELLED:
                    setCancelled(currentRP);
                    updated = true;
                    break;
                case IN_PROGRESS:
                    setStatusIfSystemUser(currentRP, newStatus);
                    updated = true;
                    break;
                default:
                    exceptionNotAllowedState(currentStatus, newStatus);
            }
            // archiving a completed plan cancels it
            if (updatedRemediationPlan != null
                    && updatedRemediationPlan.isArchived()
                    && (RemediationPlanStatus.CANCELLED != newStatus)) {
                setCancelled(currentRP);
                updated = true;
            }
        } else if (currentStatus.equals(RemediationPlanStatus.CANCELLED)) {
            if (newStatus == RemediationPlanStatus.CANCELLED) {
                // does nothing
            } else {
                exceptionNotAllowedState(currentStatus, newStatus);
            }
        }

        // Stamping comes before activation, so the plan carries the new modifier and time when
        // activation events are published.
        if (updated) {
            setRemediationPlanModified(currentRP, updatedRemediationPlan);
        }
        if (activated) {
            activatePlan(currentRP);
        }

    }

    /**
     * Checks if remediation plan has at least one update with an approval status and at least one Remediation Plan Cycle Step
     *
     * @param plan remediation plan to be checked
     * @return true if plan is fully configured otherwise false
     */
    @Override
    public boolean isRpFullyConfigured(RemediationPlan plan) {
        // Status rows are read from the repository and steps are counted by query, so the check
        // sees stored data. A plan whose three rows all lack an approval status is not configured
        // even with steps.
        List<RemediationPlanUpdateStatus> listPatchUpdateStatus = remediationPlanUpdateStatusRepository.findByRemediationPlan(plan);
        RemediationCycle cycle = plan.getRemediationCycle();
        return listPatchUpdateStatus.stream().anyMatch(status -> Objects.nonNull(status.getApprovalStatus()))
                && cycle != null && hasRemediationCycleSteps(cycle.getId());
    }

    /**
     * Requires manage rights, announces the status change, queues a recount of the plan's
     * per-patch counters, and sends the activation email when the notification asks for it.
     */
    @Override
    @PermitAll
    @Transactional
    public void activatePlan(RemediationPlan plan) throws PermissionException {
        verifyCanViewOrManageRp(plan, "activate plan", true);

        eventPublisher.publishEvent(new RemediationPlanStatusChangedByUserEvent(plan));
        // The event carries only the plan, so its processing loads all of the plan's rows.
        rpUpdateStatusEventJob.addEvent(new RemediationPlanUpdateStatusChangeEvent(this).setRemediationPlan(plan));
        if (plan.getNotification() != null && plan.getNotification().getSendActivationNotification()) {
            rpEmailService.sendActivatedRp(plan);
        }
    }

    /**
     * Runs the transition rules for a status set from outside a user edit. The null updated plan
     * means no cycle change, the current description is kept, and the archive rule for completed
     * plans is skipped. The plan is saved explicitly.
     */
    @Override
    @Transactional
    public void changePlanStatusExternally(Long planId, RemediationPlanStatus status) throws PermissionException {
        RemediationPlan existed = read(planId);
        updatePlanStatus(existed.getStatus(), status, existed, null, false);
        remediationPlanRepository.save(existed);
    }

    /**
     * Recomputes per-patch endpoint counters on status rows gathered from the event's plan, its
     * explicit rows, and rows found through its patch-to-computer map. Each plan's groups limit
     * which endpoints are counted.
     */
    @Override
    @PermitAll
    @Transactional
    public void processRPUpdateStatusEvent(RemediationPlanUpdateStatusChangeEvent event) throws PermissionException {
        // A set, so a row reached by more than one route is counted once, assuming entity
        // equality.
        Set<RemediationPlanUpdateStatus> statuses = new HashSet<>();
        if (event.getRemediationPlan() != null) {
            statuses.addAll(remediationPlanUpdateStatusRepository.findByRemediationPlan(event.getRemediationPlan()));
        }

        if (event.getRemediationPlanUpdateStatuses() != null) {
            statuses.addAll(event.getRemediationPlanUpdateStatuses());
        }

        Map<RemediationPlan, Set<ComputerGroup>> planGroups = new HashMap<>();
        // Each plan's groups are resolved once and reused for all its rows.
        Function<RemediationPlan, Set<ComputerGroup>> rpComputerGroupsFunction = r -> new HashSet<>(computerGroupsService.getComputerGroups(r));

        statuses.forEach(s -> planGroups.computeIfAbsent(s.getRemediationPlan(), rpComputerGroupsFunction));
        Map<UpdatePatch, Set<PgComputer>> patchToCompMap = event.getPatchToCompMap();
        if (patchToCompMap != null) {
            // For each patch, the event's computers are reloaded, their groups collected, and the
            // rows of that patch in plans covering those groups are added.
            patchToCompMap.forEach(((patch, computers) -> {
                Set<ComputerGroup> computerGroups = computers.stream().map(c -> pgComputerReadService.readById(c.getId())).filter(Objects::nonNull).flatMap(c -> c.getGroups().stream()).collect(Collectors.toSet());
                List<RemediationPlanUpdateStatus> sts = remediationPlanUpdateStatusRepository.findByUpdateAndComputerGroups(patch, computerGroups);
                sts.forEach(s -> planGroups.computeIfAbsent(s.getRemediationPlan(), rpComputerGroupsFunction));
                statuses.addAll(sts);
            }));
        }

        Set<Long> verifiedRps = new HashSet<>();
        final AppUser appUser = authorizationService.readLoggedInUser();
        for (RemediationPlanUpdateStatus status : statuses) {
            RemediationPlan remediationPlan = status.getRemediationPlan();
            Long rpId = remediationPlan.getId();
            // Manage rights are checked once per plan id, not once per row.
            if (verifiedRps.add(rpId)) {
                verifyCanViewOrManageRp(remediationPlan, "processRPUpdateStatusEvent", appUser, true);
            }

            // Counts are grouped by endpoint status, and absent statuses default to zero.
            // {INSTALLED: 8, MISSING: 2} gives installed 8, not installed 2, in progress 0 and
            // ignored 0.
            Map<EndpointUpdateStatus, Long> statusCounters = remediationPlanUpdateStatusRepository
                    .countStatusCountersByUpdateAndComputersFromGroups(rpId, status.getUpdatePatch(), planGroups.get(remediationPlan))
                    .stream()
                    .collect(Collectors.toMap(Pair::getFirst, Pair::getSec));

            int installedCount = statusCounters.getOrDefault(INSTALLED, 0L).intValue();
            int notInstalledCount = statusCounters.getOrDefault(MISSING, 0L).intValue();
            int inProgressCount = statusCounters.getOrDefault(EndpointUpdateStatus.IN_PROGRESS, 0L).intValue();
            int ignoredMissing = statusCounters.getOrDefault(EndpointUpdateStatus.IGNORED_MISSING, 0L).intValue();
            // Failures come from a separate query on a non-null failure reason rather than from a
            // status value.
            int failedCount = remediationPlanUpdateStatusRepository
                    .countByUpdatesAndComputersInGroupsAndFailureReasonNotNull(rpId, status.getUpdatePatch(), planGroups.get(remediationPlan));

            // The counters are written onto the row objects; no save call is made in this method.
            status.setInstalledCount(installedCount)
                    .setNotInstalledCount(notInstalledCount)
                    .setFailedCount(failedCount)
                    .setInProgressCount(inProgressCount)
                    .setIgnoredNotInstalledCount(ignoredMissing);
        }
    }

    /**
     * Stamps the modifier and time and settles the description. For AUTOMATIC plans, the edited
     * note is appended once: "Weekly" becomes "Weekly <note>", a later edit leaves it alone, and a
     * blank description becomes the note alone.
     */
    private void setRemediationPlanModified(RemediationPlan currentRP, RemediationPlan updatedRemediationPlan) {
        String description = updatedRemediationPlan == null ? currentRP.getDescription() : updatedRemediationPlan.getDescription();
        if (updatedRemediationPlan != null && updatedRemediationPlan.getCreationType() == RemediationPlanType.AUTOMATIC) {
            final String changedNote = message("auto.rp.edited.description");
            if (description != null && !description.trim().isEmpty()) {
                if (!description.contains(changedNote)) {
                    description += " " + changedNote;
                }
            } else {
                description = changedNote;
            }
        }
        // The description is written back even when unchanged; with a null updated plan it is the
        // plan's own.
        currentRP.setDescription(description);
        AppUser appUser = authorizationService.readLoggedInUser();
        Date now = timeService.readCurrentDate();
        currentRP.setModifiedBy(appUser);
        currentRP.setModificationTime(now);
    }

    /**
     * Only the system user may make these transitions; anyone else gets PermissionException and
     * the status stays.
     */
    private void setStatusIfSystemUser(RemediationPlan currentRP, RemediationPlanStatus newStatus) throws PermissionException {
        if (authorizationService.isSystemUser()) {
            currentRP.setStatus(newStatus);
        } else {
            throw new PermissionException("Forbidden operation, cannot change remediation plan state");
        }
    }

    private void exceptionNotAllowedState(RemediationPlanStatus currentStatus, RemediationPlanStatus newStatus) {
        throw new IllegalStateException("Cannot change remediation plan state from " + currentStatus + " to " + newStatus);
    }


    /**
     * The status itself is not set here. A failed cancellation in the execution service is only
     * logged and kept as the plan's error message. The execution service sends the cancellation
     * email, once per cancel, also when ITSM cancels.
     */
    private void setCancelled(RemediationPlan rp) throws PermissionException {
        // Manage rights are required before asking the execution service to cancel.
        verifyCanViewOrManageRp(rp, "set cancelled", true);

        // A false result is recorded on the plan instead of thrown, so the state machine continues
        // and stamps the modification.
        if (!remediationPlanExecutionService.cancelRemediationPlan(rp, false)) {
            String errMsg = "Problem accessing external ticketing system. Please close the ticket manually";
            logger.error(errMsg + " " + rp);
            rp.setErrMsg(errMsg);
        }
    }

    /**
     * Cancels a plan that never started, locally: status, who cancelled, time, an audit entry and
     * the cancellation email.
     */
    private void lightCancel(RemediationPlan plan) throws PermissionException {
        verifyCanViewOrManageRp(plan, "light cancel", true);

        plan.setStatus(RemediationPlanStatus.CANCELLED);
        plan.setCancelledBy(RemediationPlanCancelledBy.USER);
        plan.setCancellationTime(new Date());

        logService.auditByLoggedInUser(Messages.message("rp.cancelled.user", plan.getId().toString()));

        sendCancellationEmail(plan);
    }

    /**
     * Sends the email only when the plan has a notification with cancellation mail enabled.
     */
    public void sendCancellationEmail(RemediationPlan plan) {
        if (plan.getNotification() != null && plan.getNotification().getSendCancellationNotification()) {
            rpEmailService.sendCanceledRp(plan);
        }
    }

    /**
     * Deletes a plan in PENDING_CONFIGURATION, NEW, CANCELLED or AUTO_CANCELLED. Non-NEW plans
     * first get a snapshot, their SLA report handled, and tickets, compliance and execution data
     * removed. Ends with an audit entry and a DELETE event.
     */
    @Override
    @PermitAll
    @Transactional
    public void deleteRemediationPlan(Long id, boolean byUser) throws PermissionException {
        // The diagnostic context holds the plan id for log lines written in this block and is
        // closed on exit by try-with-resources.
        try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) {
            mdc.setRemediationPlan(id);

            RemediationPlan plan = remediationPlanRepository.findById(id).orElse(null);
            if (plan == null) {
                throw new EntityNotFoundException(Messages.message("Remediation plan with {} ID is NOT found", id.toString()));
            }
            RemediationPlanStatus currentStatus = plan.getStatus();
            // The status rule is checked before permissions, so an active plan fails with
            // IllegalArgumentException even for a user who could manage it.
            if (!(currentStatus == PENDING_CONFIGURATION ||
                    currentStatus == RemediationPlanStatus.NEW ||
                    currentStatus == RemediationPlanStatus.CANCELLED ||
                    currentStatus == RemediationPlanStatus.AUTO_CANCELLED)) {
                String responseMessage = "Cannot delete remediation plan " + id + " with state " + currentStatus;
                logger.info(responseMessage);
                throw new IllegalArgumentException(responseMessage);
            }

            verifyCanViewOrManageRp(plan, "delete plan", true);

            // getRemediationPlanUpdates performs its own view check; the rows are then detached
            // from their patches and deleted.
            List<RemediationPlanUpdateStatus> patchStatuses = getRemediationPlanUpdates(id);
            removeRemediationPlanUpdateStatusByPlanId(patchStatuses);

            // A NEW plan has no snapshot or downstream records to preserve; every other allowed
            // status keeps a snapshot.
            if (currentStatus != RemediationPlanStatus.NEW) {
                RemediationPlanSnapshot snapshot = remediationPlanSnapshotRepository.save(remediationPlanSnapshotHelper.createFrom(plan, byUser));

                RemediationPlanSlaReport slaReport = remediationPlanSlaReportService.findByRemediationPlan(plan);
                if (slaReport != null) {
                    Date slaEndDate = plan.getSlaEndDate();
                    // Delete only if the SLA period has not ended yet
                    if (slaEndDate != null && slaEndDate.after(timeService.readCurrentDate())) {
                        remediationPlanSlaReportService.delete(slaReport);
                    } else {
                        // Unbind RP, bind snapshot
                        slaReport.setRemediationPlan(null);
                        slaReport.setRemediationPlanSnapshot(snapshot);
                        remediationPlanSlaReportService.save(slaReport);
                    }
                }

                // Dependent records are removed before the plan row itself.
                pgExternalTicketService.deleteByRemediationPlan(plan);
                complianceReportService.deleteByRemediationPlan(plan);
                remediationPlanExecutionService.onRemediationPlanDeletion(plan, snapshot);
            }
            if (CollectionUtils.isNotEmpty(plan.getSequenceRemediationPlans())) {
                plan.clearAllSequenceRemediationPlans();
            }
            remediationPlanRepository.delete(plan);

            // The event carries the deleted rows so listeners know which patches were affected.
            publishRpEvent(byUser, plan, patchStatuses, DELETE);
        }
    }

    /**
     * Deletes the given plans that the user may manage, one by one. Plans graded below MANAGE are
     * left out of the response. A failing plan is logged and reported with an error while the
     * others continue; plan status is not checked here.
     */
    @Override
    @PermitAll
    @Transactional
    public List<RemediationPlanActionDto> deleteNewRemediationPlans(List<Long> rpIds, boolean byUser) throws PermissionException {
        List<RemediationPlan> results = remediationPlanRepository.findAllByIds(rpIds);
        List<RemediationPlan> manageableRPs = filterUserScopedRemediationPlans(results);

        List<RemediationPlanActionDto> response = new ArrayList<>();
        for (RemediationPlan plan : manageableRPs) {
            RemediationPlanActionDto dto = new RemediationPlanActionDto();
            Long planId = plan.getId();
            try {
                dto
                        .setId(planId.intValue())
                        .setStatus(plan.getStatus().name())
                        .setName(plan.getName());

                List<RemediationPlanUpdateStatus> patchStatuses = getRemediationPlanUpdates(planId);
                removeRemediationPlanUpdateStatusByPlanId(patchStatuses);
                remediationPlanRepository.delete(plan);
                publishRpEvent(byUser, plan, patchStatuses, DELETE);
            } catch (Exception e) {
                logService.log(LogLevel.ERROR, "Failed to remove remediation plan: " + planId, e.getMessage(), byUser ? authorizationService.readLoggedInUser() : systemUserService.readSystemUser());
                dto.setErrorMessage("Failed to remove remediation plan");
            } finally {
                response.add(dto);
            }
        }
        return response;
    }

    /**
     * Deletes plans from the query that are archived and also completed or cancelled. A cancelled
     * plan that is not archived is kept, unlike in the next method.
     */
    @Override
    @PermitAll
    @Transactional
    public List<RemediationPlanActionDto> deleteArchivedCompletedAndCancelledRemediationPlans(JsonQuery jsonQuery) throws PermissionException {
        SearchResult<RemediationPlan> searchResult = queryService.executeQuery(RemediationPlan.class, jsonQuery);
        List<RemediationPlan> archivedRP = searchResult.getResults().stream().
                filter(rp -> rp.isArchived() && (COMPLETED == rp.getStatus() ||
                        RemediationPlanStatus.CANCELLED == rp.getStatus() ||
                        RemediationPlanStatus.AUTO_CANCELLED == rp.getStatus())).
                collect(Collectors.toList());

        if (archivedRP.isEmpty()) {
            return Collections.emptyList();
        }

        return deleteRemediationPlans(archivedRP);
    }

    /**
     * Deletes plans from the query that are archived or in a final status. A cancelled plan that
     * is not archived qualifies here.
     */
    @Override
    @PermitAll
    @Transactional
    public List<RemediationPlanActionDto> deleteArchivedOrCompletedRemediationPlans(JsonQuery jsonQuery) throws PermissionException {
        SearchResult<RemediationPlan> searchResult = queryService.executeQuery(RemediationPlan.class, jsonQuery);
        List<RemediationPlan> archivedRP = searchResult.getResults().stream().
                filter(rp -> rp.isArchived() || COMPLETED == rp.getStatus() ||
                        RemediationPlanStatus.CANCELLED == rp.getStatus() ||
                        RemediationPlanStatus.AUTO_CANCELLED == rp.getStatus()).
                collect(Collectors.toList());

        if (archivedRP.isEmpty()) {
            return Collections.emptyList();
        }

        return deleteRemediationPlans(archivedRP);
    }

    /**
     * Cancels the manageable completed plans, then deletes those whose cancel succeeded together
     * with plans already cancelled. Manageable plans in any other status, such as an archived
     * IN_PROGRESS plan, are neither cancelled nor deleted and do not appear in the response.
     */
    private List<RemediationPlanActionDto> deleteRemediationPlans(List<RemediationPlan> archivedRP) throws PermissionException {
        List<RemediationPlan> userScopedRemediationPlans = filterUserScopedRemediationPlans(archivedRP);

        // 1st step: Cancel completed RPs
        List<RemediationPlan> filteredCandidatesToCancel = userScopedRemediationPlans.stream()
                .filter(plan -> plan.getStatus().equals(RemediationPlanStatus.COMPLETED))
                .collect(Collectors.toList());

        Set<Integer> successfullyCancelled = new HashSet<>();
        List<RemediationPlanActionDto> unsuccessfullyCanceled = new ArrayList<>();

        // Cancel candidates to Cancel (completed)
        // Skip if no candidates
        if (!filteredCandidatesToCancel.isEmpty()) {
            List<RemediationPlanActionDto> cancelled = cancelCompletedOrArchivedRPs(filteredCandidatesToCancel);

            // A cancel counts as successful when its result carries no error message.
            for (RemediationPlanActionDto rp : cancelled) {
                if (rp.getErrorMessage() == null) {
                    successfullyCancelled.add(rp.getId());
                } else {
                    unsuccessfullyCanceled.add(rp);
                }
            }

        }

        // 2nd step: Add cancelled (success and already cancelled) to delete candidates
        List<RemediationPlan> cancelledCandidatesToDelete = userScopedRemediationPlans.stream()
                .filter(plan ->
                        successfullyCancelled.contains(plan.getId().intValue()) ||
                                plan.getStatus().equals(RemediationPlanStatus.CANCELLED) ||
                                plan.getStatus().equals(RemediationPlanStatus.AUTO_CANCELLED))
                .collect(Collectors.toList());

        // 3rd step: Delete
        for (RemediationPlan rp : cancelledCandidatesToDelete) {
            // Deletion goes through deleteRemediationPlan, which re-reads the plan and reapplies
            // its status and permission rules. The deletion is audited as done by a user.
            deleteRemediationPlan(rp.getId(), true);
        }

        // The response lists failed cancellations followed by every plan deleted, each reported as
        // CANCELLED.
        return Stream.concat(
                        unsuccessfullyCanceled.stream(),
                        cancelledCandidatesToDelete.stream()
                                .map(plan -> new RemediationPlanActionDto()
                                        .setId(plan.getId().intValue())
                                        .setStatus(CANCELLED.name())
                                        .setName(plan.getName()))
                )
                .collect(Collectors.toList());
    }

    /**
     * Removes each row from its patch's in-memory list before the bulk delete, so the patches do
     * not keep pointing at deleted rows.
     */
    private void removeRemediationPlanUpdateStatusByPlanId(List<RemediationPlanUpdateStatus> patchStatuses) {
        for (RemediationPlanUpdateStatus rpus : patchStatuses) {
            UpdatePatch updatePatch = rpus.getUpdatePatch();
            List<RemediationPlanUpdateStatus> remediationPlanStatuses = updatePatch.getRemediationPlanStatuses();
            if (remediationPlanStatuses.remove(rpus)) {
                updatePatch.setRemediationPlanStatuses(remediationPlanStatuses);
            }
        }
        remediationPlanUpdateStatusRepository.deleteAll(patchStatuses);
    }

    /**
     * Writes an audit entry whose message key and acting user depend on whether a user or the
     * system deleted the plan, then publishes the change event with the given type.
     */
    private void publishRpEvent(boolean byUser, RemediationPlan plan, List<RemediationPlanUpdateStatus> patchStatuses, EventType type) {
        Long planId = plan.getId();
        String name = plan.getName() == null ? "" : plan.getName();
        String descr = plan.getDescription() == null ? "" : plan.getDescription();
        String details = "RP ID: " + planId + "\n" + "RP Name: " + name + "\n" + "RP Description: " + descr;
        logService.log(LogLevel.AUDIT, message(byUser ? "rp.deleted.user" : "rp.deleted.auto", String.valueOf(planId)), details, byUser ? authorizationService.readLoggedInUser() : systemUserService.readSystemUser());
        eventPublisher.publishEvent(new RemediationPlanChangeEvent(this).setRemediationPlan(plan).setUpdateStatusList(patchStatuses).setType(type));
    }

    /**
     * Returns the plan's status rows after a view check. A missing plan yields an empty list
     * instead of an error.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlanUpdateStatus> getRemediationPlanUpdates(Long id) throws PermissionException {
        RemediationPlan rp = remediationPlanRepository.findById(id).orElse(null);
        if (null != rp) {
            // checking on view- for reader view on RP is OK
            verifyCanViewOrManageRp(rp, "get RP updates", false);

            return remediationPlanUpdateStatusRepository.findByRemediationPlan(rp);
        }
        return Collections.emptyList();
    }

    /**
     * Same as above, limited to rows with the given approval status.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlanUpdateStatus> getRemediationPlanUpdates(Long id, ApprovalStatus status) throws PermissionException {
        RemediationPlan rp = remediationPlanRepository.findById(id).orElse(null);
        if (null != rp) {
            verifyCanViewOrManageRp(rp, "get RP updates by approval status", false);

            return remediationPlanUpdateStatusRepository.findByRemediationPlanAndApprovalStatus(rp, status);
        }
        return Collections.emptyList();
    }

    /**
     * Runs the query and requires view rights on every plan behind the result rows. One forbidden
     * plan makes the whole call throw rather than filtering; an empty result skips the check.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public SearchResult<RemediationPlanUpdateStatus> searchRPUpdateStatus(JsonQuery jsonQuery) throws PermissionException {
        Validate.notNull(jsonQuery, "Query object cannot be empty");

        SearchResult<RemediationPlanUpdateStatus> searchResult = queryService.executeQuery(RemediationPlanUpdateStatus.class, jsonQuery);
        Set<RemediationPlan> verifyRp = new HashSet<>();
        searchResult.getResults().forEach(s -> {
            verifyRp.add(s.getRemediationPlan());
        });
        verifyFastFail(verifyRp, "searchRPUpdateStatus", false);

        return searchResult;
    }

    /**
     * All-or-nothing check. It stops at the first plan failing the required level and names that
     * plan in the exception. throwOnView makes VIEW fail as well.
     */
    private void verifyFastFail(Collection<RemediationPlan> plans, final String logStr, final boolean throwOnView) throws PermissionException {
        if (plans.isEmpty()) {
            return;
        }

        // One-element holder recording the plan that failed.
        RemediationPlan[] forbidden = new RemediationPlan[1];

        AppUser appUser = authorizationService.readLoggedInUser();
        checkCanViewOrManageRps((p, b) -> {
            switch (b) {
                case VIEW:
                    if (!throwOnView) {
                        break;
                    }
                case DO_NOT_CARE:
                case FORBIDDEN:
                    forbidden[0] = p;
            }
        }, () -> plans, true, () -> appUser, true, throwOnView);

        if (forbidden[0] != null) {
            throwPermissionException(forbidden[0], logStr, appUser);
        }
    }

    /**
     * Unlike searchRPUpdateStatus, this filters: plans graded below VIEW are dropped from the
     * result rather than causing an exception.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Collection<RemediationPlan> searchRPs(JsonQuery jsonQuery) throws PermissionException {
        Validate.notNull(jsonQuery, "Query object cannot be empty");
        SearchResult<RemediationPlan> searchResult = queryService.executeQuery(RemediationPlan.class, jsonQuery);
        if (searchResult.getResults().isEmpty()) {
            return Collections.emptyList();
        }

        List<RemediationPlan> list = new LinkedList<>();
        checkCanViewOrManageRps((p, b) -> {
            switch (b) {
                case MANAGE:
                case VIEW:
                    list.add(p);
            }
        }, searchResult::getResults, false, authorizationService::readLoggedInUser, false, false);

        return list;
    }

    /**
     * Sets the requested approval status on the selected rows, or on all the plan's rows when
     * isAllPatchesChanged. Returns the changed rows without saving them explicitly.
     */
    private List<RemediationPlanUpdateStatus> changeRemediationPlanUpdateStatus(RemediationPlan remediationPlan,
                                                                                List<UpdatePatch> updatePatches,
                                                                                String value, boolean isAllPatchesChanged) {
        if (!isAllPatchesChanged && updatePatches == null) {
            return Collections.emptyList();
        }
        ApprovalStatus requestedStatus = null;
        // An unknown value leaves requestedStatus null, which clears the approval of every
        // selected row. For example, "FOO" produces null.
        if (value != null) {
            try {
                requestedStatus = ApprovalStatus.valueOf(value);
            } catch (IllegalArgumentException e) {
                //ignore
            }
        }
        List<RemediationPlanUpdateStatus> remediationPlanUpdateStatuses = isAllPatchesChanged ?
                remediationPlanUpdateStatusRepository.findByRemediationPlan(remediationPlan) :
                getByRemediationPlanAndUpdatePatchList(remediationPlan, updatePatches);
        for (RemediationPlanUpdateStatus status : remediationPlanUpdateStatuses) {
            // APPROVED_REMOVE is downgraded to UNAPPROVED for patches whose OS list contains an OS
            // for which isUbuntuOs or isDebianOs is true.
            if (ApprovalStatus.APPROVED_REMOVE == requestedStatus &&
                    status.getUpdatePatch().getOsList().stream().anyMatch(os -> os.isUbuntuOs() || os.isDebianOs())) {
                status.setApprovalStatus(ApprovalStatus.UNAPPROVED);
            } else {
                status.setApprovalStatus(requestedStatus);
            }
        }
        return remediationPlanUpdateStatuses;
    }

    /**
     * Looks up the plan's rows for the given patches. maxDbQueryHandler invokes the callback over
     * the patch list, and every call's rows are appended.
     */
    private List<RemediationPlanUpdateStatus> getByRemediationPlanAndUpdatePatchList(RemediationPlan remediationPlan, List<UpdatePatch> updatePatches) {
        if (updatePatches == null) {
            return Collections.emptyList();
        }
        List<RemediationPlanUpdateStatus> result = new ArrayList<>(updatePatches.size());
        maxDbQueryHandler.doWork(updatePatches, p -> result.addAll(remediationPlanUpdateStatusRepository.findByRemediationPlanAndUpdatePatchList(remediationPlan, p)));
        return result;
    }

    /**
     * Deletes the plan's rows for the given patches after detaching each from its patch's list.
     * Returns the deleted rows.
     */
    private List<RemediationPlanUpdateStatus> removeRemediationPlanUpdateStatus(RemediationPlan remediationPlan, List<UpdatePatch> updatePatches) {
        List<RemediationPlanUpdateStatus> remediationPlanUpdateStatuses = getByRemediationPlanAndUpdatePatchList(remediationPlan, updatePatches);
        for (RemediationPlanUpdateStatus status : remediationPlanUpdateStatuses) {
            status.getUpdatePatch().getRemediationPlanStatuses().remove(status);
            remediationPlanUpdateStatusRepository.delete(status);
        }
        return remediationPlanUpdateStatuses;
    }

    /**
     * Adds a row with no approval status for each given patch the plan does not yet have. Returns
     * the plan's existing rows together with the new ones.
     */
    private List<RemediationPlanUpdateStatus> createRemediationPlanUpdateStatus(RemediationPlan remediationPlan, List<UpdatePatch> updatePatches) {
        if (updatePatches == null) {
            return Collections.emptyList();
        }
        List<RemediationPlanUpdateStatus> remediationPlanUpdateStatuses = remediationPlanUpdateStatusRepository.findByRemediationPlan(remediationPlan);
        // Keyed by patch id. Collectors.toMap throws IllegalStateException if the plan already
        // holds two rows for one patch.
        Map<Long, RemediationPlanUpdateStatus> updateIdToRemediationStatus =
                remediationPlanUpdateStatuses.stream().collect(
                        Collectors.toMap(existingStatus -> existingStatus.getUpdatePatch().getId(), Function.identity()));
        List<RemediationPlanUpdateStatus> newStatuses = new LinkedList<>();
        for (final UpdatePatch updatePatch : updatePatches) {
            if (!updateIdToRemediationStatus.containsKey(updatePatch.getId())) {
                // create
                RemediationPlanUpdateStatus status = new RemediationPlanUpdateStatus();
                status.setUpdatePatch(updatePatch);
                status.setRemediationPlan(remediationPlan);

                newStatuses.add(status);
            }
        }
        if (!newStatuses.isEmpty()) {
            // New rows are saved in one batch and then added both to their patch's list and to the
            // returned list.
            List<RemediationPlanUpdateStatus> saved = remediationPlanUpdateStatusRepository.saveAll(newStatuses);
            for (RemediationPlanUpdateStatus status : saved) {
                status.getUpdatePatch().getRemediationPlanStatuses().add(status);
                remediationPlanUpdateStatuses.add(status);
            }
        }

        return remediationPlanUpdateStatuses;
    }

    /**
     * Turns each change entry into a command, wrapping its filter string in a JsonQuery. Entries
     * without an action are skipped with a warning. A CHANGE also carries the property and value
     * of its change part.
     */
    private List<RemediationActionCommand> createUpdatePatchCommand(UpdateSetDto updateSetDto) {
        List<RemediationActionCommand> remediationActionCommands = new ArrayList<>();
        RemediationActionCommand remediationActionCommand = null;
        Validate.notNull(updateSetDto, "Update set content is missing");
        for (ChangesDto changesDto : updateSetDto.getChangesDtoList()) {
            if (changesDto.getAction() == null) {
                logger.warn("Missing action in received Remediation Plan command {}", changesDto);
                continue;
            }
            JsonQuery jsonQuery = new JsonQuery(new Filter(changesDto.getFilter()));
            switch (changesDto.getAction()) {
                case ADD:

                    remediationActionCommand = new RemediationActionCommand(jsonQuery, RemediationAction.ADD);

                    break;
                case CHANGE:
                    remediationActionCommand = new RemediationActionCommand(jsonQuery, RemediationAction.CHANGE,
                            changesDto.getChange().getProperty(),
                            changesDto.getChange().getValue());

                    break;
                case REMOVE:
                    remediationActionCommand = new RemediationActionCommand(jsonQuery, RemediationAction.REMOVE);

                    break;
                default:
                    logger.warn("The {} Remediation Plan action is NOT supported", changesDto.getAction());
                    break;
            }
            if (remediationActionCommand != null) {
                remediationActionCommands.add(remediationActionCommand);
            }
        }
        return remediationActionCommands;
    }

    /**
     * Returns the distinct patches approved for install, after the view check inside
     * getRemediationPlanUpdates.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Set<UpdatePatch> getPlanApprovedInstallUpdates(Long planId) throws PermissionException {
        List<RemediationPlanUpdateStatus> updateStatuses = getRemediationPlanUpdates(planId, ApprovalStatus.APPROVED_INSTALL);
        return updateStatuses.stream().map(RemediationPlanUpdateStatus::getUpdatePatch).collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Loads plans in any of the given statuses; one plan below VIEW makes the whole call throw.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlan> getRemediationPlansByStatus(RemediationPlanStatus[] status) throws PermissionException {
        Validate.notNull(status, "Status cannot be NULL");
        List<RemediationPlan> rps = remediationPlanRepository.findByStatusIsIn(status);
        verifyFastFail(rps, "get plans by status", false);
        return rps;
    }

    /**
     * Cancels plans from the query that are completed or archived. Completed plans still waiting
     * for execution are excluded, as are plans the user may not manage.
     */
    @Override
    @PermitAll
    @Transactional
    public List<RemediationPlanActionDto> cancelCompletedOrArchivedRemediationPlans(JsonQuery jsonQuery) {
        SearchResult<RemediationPlan> searchResult = queryService.executeQuery(RemediationPlan.class, jsonQuery);
        if (searchResult == null || CollectionUtils.isEmpty(searchResult.getResults())) {
            return Collections.emptyList();
        } else {
            List<RemediationPlan> plans = searchResult.getResults().stream()
                    .filter(rp -> COMPLETED == rp.getStatus() || rp.isArchived())
                    .collect(Collectors.toList());
            // Dropped because their endpoints still have updates to apply; cancelling them now
            // would cut that work off.
            plans.removeIf(rp -> COMPLETED == rp.getStatus() && isWaitingForExecution(rp));
            List<RemediationPlan> userScopedRemediationPlans = filterUserScopedRemediationPlans(plans);

            return cancelCompletedOrArchivedRPs(userScopedRemediationPlans);
        }
    }

    /**
     * Cancels each plan through the execution service and reports per plan. A ticketing failure or
     * a PermissionException marks only that plan's result, and the others continue.
     */
    private List<RemediationPlanActionDto> cancelCompletedOrArchivedRPs(List<RemediationPlan> userScopedRemediationPlans) {
        List<RemediationPlanActionDto> remediationPlanActionDtos = new LinkedList<>();
        userScopedRemediationPlans.forEach(plan -> {
            RemediationPlanActionDto dto = new RemediationPlanActionDto()
                    .setId(plan.getId().intValue())
                    .setName(plan.getName())
                    .setStatus(plan.getStatus() != null ? plan.getStatus().name() : null);
            try {
                if (!remediationPlanExecutionService.cancelRemediationPlan(plan, false)) {
                    String errMsg = "Problem accessing external ticketing system. Please close the ticket manually.";
                    plan.setErrMsg(errMsg);
                    dto.setErrorMessage(errMsg);
                } else {
                    // The reported status becomes CANCELLED only when the execution service
                    // confirmed the cancel.
                    dto.setStatus(CANCELLED.name());
                }

            } catch (PermissionException e) {
                logger.error("RBAC blocks Remediation plan [id: {}, name: {}] cancel",
                        plan.getId(), plan.getName());
                dto.setErrorMessage("Access denied to cancel");
            }
            remediationPlanActionDtos.add(dto);
        });
        return remediationPlanActionDtos;
    }

    /**
     * Sets the status directly after a view check, bypassing the transition rules of
     * updatePlanStatus, and saves.
     */
    @Override
    @PermitAll
    @Transactional
    public void updateRemediationPlanStatus(Long planId, RemediationPlanStatus status) throws PermissionException {
        Validate.notNull(status, "Status cannot be NULL");
        RemediationPlan plan = read(planId);
        plan.setStatus(status);
        remediationPlanRepository.save(plan);
    }

    /**
     * Records who cancelled and when, using the JVM clock, and saves.
     */
    @PermitAll
    @Transactional
    public void setRemediationPlanCancelledBy(Long planId, RemediationPlanCancelledBy cancelledBy) throws PermissionException {
        RemediationPlan plan = read(planId);
        plan.setCancelledBy(cancelledBy);
        plan.setCancellationTime(new Date());
        remediationPlanRepository.save(plan);
    }

    /**
     * The plan loaded in this transaction is a managed entity, so the new approval time is flushed
     * on commit without a save call.
     */
    @PermitAll
    @Transactional
    public void updateApprovalTime(Long planId) throws PermissionException {
        RemediationPlan plan = read(planId);
        plan.setApprovalTime(new Date());
    }

    /**
     * Loads the plans the repository selects for SLA reports at the given date; one plan below
     * VIEW makes the call throw.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlan> getRemediationPlansForSLAReports(Date date) throws PermissionException {
        Validate.notNull(date, "Date cannot be NULL");
        List<RemediationPlan> forSLAReports = remediationPlanRepository.findForSLAReports(date);
        verifyFastFail(forSLAReports, "for SLA reports", false);

        return forSLAReports;
    }

    /**
     * Returns only unique computer groups associated with the remediation plan
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public Set<ComputerGroup> getRemediationPlanComputerGroups(RemediationPlan remediationPlan) {
        // A plan without a cycle has no groups. The result is a new mutable set, which callers
        // such as the cross-plan sync narrow in place.
        RemediationCycle remediationCycle = remediationPlan.getRemediationCycle();
        if (remediationCycle == null) {
            return Collections.emptySet();
        }
        return new HashSet<>(getRemediationCycleComputerGroups(remediationCycle.getId()));
    }

    /**
     * Returns all computer groups defined in the cycle steps;
     * items could be duplicated
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<ComputerGroup> getRemediationCycleComputerGroups(Long remediationCycleId) {
        if (remediationCycleId == null) {
            return Collections.emptyList();
        }
        return cycleStepRepository.findComputerGroupsByCycleId(remediationCycleId);
    }

    /**
     * A null cycle id counts as having no steps, without a query.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public boolean hasRemediationCycleSteps(Long remediationCycleId) {
        return (remediationCycleId != null) && (cycleStepRepository.countStepsByCycleId(remediationCycleId) > 0);
    }

    /**
     * Empty or null inputs return an empty list without querying.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<MaintenanceWindow> getMaintenanceWindowByCycleAndGroups(Long cycleId, Collection<Long> groupIds) {
        if (cycleId == null || groupIds == null || groupIds.isEmpty()) {
            return Collections.emptyList();
        }
        return cycleStepRepository.findMaintenanceWindowByCycleAndCycleStepGroupIdIn(cycleId, groupIds);
    }

    /**
     * Returns the raw result rows of the step query; a null cycle id returns none.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<Object[]> getCycleStepGroupAndWorkflow(Long cycleId) {
        if (cycleId == null) {
            return Collections.emptyList();
        }
        return cycleStepRepository.findStepGroupAndWorkflowByCycleId(cycleId);
    }

    /**
     * Returns the computers of the groups associated with the remediation plan
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<PgComputer> getRemediationPlanComputers(RemediationPlan remediationPlan) {
        List<ComputerGroup> groups = computerGroupsService.getComputerGroups(remediationPlan);
        return pgComputerReadService.getComputersByGroups(groups);
    }

    /**
     * Returns the ids of the computers in the plan's groups.
     */
    @Override
    public List<Long> getRemediationPlanComputerIds(RemediationPlan remediationPlan) {
        List<ComputerGroup> groups = computerGroupsService.getComputerGroups(remediationPlan);
        return pgComputerReadService.getComputerIdsByGroups(groups);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<ComputerGroup> getComputerGroups(Long remediationPlanId) {
        // TODO please refactor permission check to computerGroupsService
        Validate.notNull(remediationPlanId, "remediationPlanId cannot be null");
        RemediationPlan remediationPlan = remediationPlanRepository.findById(remediationPlanId).orElse(null);
        if (remediationPlan != null) {
            try {
                verifyCanViewOrManageRp(remediationPlan, "get groups", false);
            } catch (PermissionException e) {
                return Collections.emptyList();
            }
        }
        return computerGroupsService.getComputerGroups(remediationPlan);
    }

    /**
     * Returns compliance data for the computers in the plan's groups.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlanComputerComplianceDataDto> getRemediationPlanComputerComplianceDataHolders(RemediationPlan remediationPlan) {
        List<ComputerGroup> groups = computerGroupsService.getComputerGroups(remediationPlan);
        return computerService.getRemediationPlanComputerComplianceDataHolders(groups);
    }

    @Override
    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public RemediationPlan getRemediationPlanById(Long remediationPlanId) throws PermissionException {
        RemediationPlan plan = remediationPlanRepository.findById(remediationPlanId).orElse(null);

        verifyCanViewOrManageRp(plan, "get by ID", false);
        return plan;
    }

    /**
     * Copies this plan's approval decisions onto other plans that share at least one group and
     * already hold an approval status for the same patch. Rows whose approval is null on either
     * side are left alone.
     */
    @PermitAll
    @Transactional
    public void syncUpdateApprovalStatusCrossRemediationPlans(RemediationPlan plan) {
        // Collect patches of changed plan
        List<RemediationPlanUpdateStatus> planUpdates = remediationPlanUpdateStatusRepository.findByRemediationPlan(plan);
        List<UpdatePatch> updates = planUpdates.stream()
                .map(RemediationPlanUpdateStatus::getUpdatePatch)
                .collect(Collectors.toList());

        // A plan without patches has nothing to propagate; the case is logged and the method
        // returns.
        if (updates.isEmpty()) {
            logger.error("Remediation plan {} has empty list of patches", plan.getId());
            return;
        }
        // Every status row, in any plan, for the patches of this plan.
        List<RemediationPlanUpdateStatus> statusesToUpdate = remediationPlanUpdateStatusRepository.findByUpdateIds(updates);
        Set<ComputerGroup> groups = getRemediationPlanComputerGroups(plan);

        // Overlap results are cached per other plan, so each plan's groups are loaded once.
        Map<Long, Boolean> overlaps = new HashMap<>();
        List<RemediationPlanUpdateStatus> changedStatuses = new LinkedList<>();

        // Example: plan A approves patch P for install and covers group G. Plan B covers G and has
        // P as UNAPPROVED, so it becomes APPROVED_INSTALL. Plan C without G is untouched.
        for (RemediationPlanUpdateStatus approvedStatus : planUpdates) {
            if (approvedStatus.getApprovalStatus() == null) {
                continue;
            }

            for (RemediationPlanUpdateStatus statusToUpdate : statusesToUpdate) {
                RemediationPlan rp = statusToUpdate.getRemediationPlan();
                // Skip the changed plan
                if (rp.getId().equals(plan.getId())) {
                    continue;
                }

                Boolean hasOverlapping = overlaps.get(rp.getId());
                if (hasOverlapping == null) {
                    Set<ComputerGroup> toCheck = getRemediationPlanComputerGroups(rp);
                    // retainAll changes the fresh set returned for the other plan, leaving this
                    // plan's groups intact.
                    toCheck.retainAll(groups);
                    hasOverlapping = !toCheck.isEmpty();
                    overlaps.put(rp.getId(), hasOverlapping);
                }

                if (Boolean.TRUE.equals(hasOverlapping)
                        && statusToUpdate.getApprovalStatus() != null
                        && approvedStatus.getUpdatePatch().equals(statusToUpdate.getUpdatePatch())) {

                    statusToUpdate.setApprovalStatus(approvedStatus.getApprovalStatus());
                    changedStatuses.add(statusToUpdate);
                }
            }
        }

        // One change event per affected plan, and one queued recount for all changed rows
        // together.
        if (!changedStatuses.isEmpty()) {
            changedStatuses.stream()
                    .collect(Collectors.groupingBy(RemediationPlanUpdateStatus::getRemediationPlan))
                    .forEach((rpKey, statusList)
                            -> eventPublisher.publishEvent(new RemediationPlanChangeEvent(this).setRemediationPlan(rpKey).setUpdateStatusList(statusList)));

            rpUpdateStatusEventJob.addEvent(new RemediationPlanUpdateStatusChangeEvent(this).setRemediationPlanUpdateStatuses(changedStatuses));
        }
    }

    /**
     * True when a cycle using the workflow belongs to a plan outside NEW, REJECTED and CANCELLED.
     * No permission check is made.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public boolean checkIfWorkflowUsedByActiveRemediationPlan(WorkFlow wf) {
        List<Long> cycleIds = getCycleIds(wf);

        if (cycleIds.isEmpty()) {
            return false;
        }
        return remediationPlanRepository.countByRemediationCycleInAndStatusNotIn(cycleIds, notActiveStatuses) > 0;
    }

    /**
     * Lists plans using the workflow in any status except CANCELLED, so a NEW plan appears here
     * but does not count in checkIfWorkflowUsedByActiveRemediationPlan.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<UsedByRemediationPlanDto> readActiveRemediationPlansIdsByWorkflow(WorkFlow wf) {
        List<Long> cycleIds = getCycleIds(wf);

        if (cycleIds.isEmpty()) {
            return Collections.emptyList();
        }
        return remediationPlanRepository.findIdsByRemediationCycleInAndStatusNotIn(cycleIds, cancelledStatus);
    }

    /**
     * Returns plans using the workflow that are NEW, REJECTED or CANCELLED, and requires manage
     * rights on all of them.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlan> readNotActiveRemediationPlanByWorkflow(WorkFlow wf) throws PermissionException {
        List<Long> cycleIds = getCycleIds(wf);

        if (cycleIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<RemediationPlan> plans = remediationPlanRepository.findByRemediationCycleInAndStatusIn(cycleIds, notActiveStatuses);
        verifyFastFail(plans, "readNotActiveRemediationPlanByWorkflow", true);
        return plans;
    }

    /**
     * Converts plans to DTOs in parallel on a dedicated fork-join pool. A parallel stream started
     * from a task of a pool runs on that pool's workers rather than the common pool.
     */
    @Override
    @PermitAll
    public List<RemediationPlanDto> parallelConvertToDto(List<RemediationPlan> remediationPlans, final boolean sparseHidden, final CanManageEntity canManage) {
        List<RemediationPlanDto> remediationPlanDtos = null;
        try {
            // Worker threads do not share the caller's security context or transaction, so each
            // conversion runs as the system user in its own transaction. The converter receives
            // only the plan id so it reloads the plan there.
            remediationPlanDtos = BranoviaForkJoinPool.INSTANCE.getForkJoinPool().submit(() ->
                            remediationPlans.parallelStream()
                                    .map(
                                            rp -> loginTemplate.invokeSecured(() ->
                                                            transactionalExecutorImpl.invoke(
                                                                    () -> remediationPlanConverter.convertToDto(rp.getId(), sparseHidden, false, canManage)
                                                            )
                                                    , systemUserService.readSystemUser())
                                    ).collect(Collectors.toList())
                    )
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Cannot convert RPs to DTO", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        return remediationPlanDtos == null ? Collections.emptyList() : remediationPlanDtos;
    }

    /**
     * Buckets the statuses of plans tied to the given groups into new, pending, in-progress and
     * completed counts. A completed plan that still has work on the requested groups' computers
     * counts as pending.
     */
    @Override
    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public RemediationPlansStateCount getRemediationPlanStateCount(Collection<Long> groupIds) throws PermissionException {
        long newRp = 0, pendingRp = 0, inProgressRp = 0, completedRp = 0;
        // Each row holds the status name in its first column and the plan id in its second.
        List<?> statesData = remediationPlanRepository.getRemediationPlansStatuses(groupIds);

        for (Object o : statesData) {
            final Object[] row = (Object[]) o;
            // valueOf throws IllegalArgumentException for a name not in the enum.
            RemediationPlanStatus status = RemediationPlanStatus.valueOf((String) row[0]);
            switch (status) {
                case NEW:
                case REJECTED:
                    ++newRp;
                    break;
                case PENDING:
                case SENT_FOR_ITSM_APPROVAL:
                    ++pendingRp;
                    break;
                case IN_PROGRESS:
                case ITSM_APPROVED:
                case WSUS_SYNC:
                case WSUS_SYNC_FAILED:
                case WSUS_SYNC_SKIPPED:
                case WSUS_SYNC_SUCCEEDED:
                    ++inProgressRp;
                    break;
                case CANCELLED:
                    // TODO recheck rest
                    ++completedRp;
                    break;
                // Example: plan groups {1, 2, 3} with requested {2, 9} narrow to {2}. With no
                // requested groups, the plan's own groups are kept. Groups come from
                // getComputerGroups, so a plan the caller cannot view yields no groups.
                case COMPLETED:
                    Long planId = JpaUtil.castToLong(row[1]);
                    List<Long> planGroupIds = getComputerGroups(planId).stream().mapToLong(ComputerGroup::getId).collect(ArrayList::new, List::add, ArrayList::addAll);
                    if (CollectionUtils.isNotEmpty(groupIds)) {
                        planGroupIds.retainAll(groupIds);
                    }
                    // similar to isWaitingForExecutionHelper, restricted to the requested groups
                    List<RemediationPlanComputerComplianceDataDto> dataHolders = computerService.getRemediationPlanComputerComplianceDataHoldersByGroupIds(planGroupIds);
                    List<Long> compIds = dataHolders.stream().map(RemediationPlanComputerComplianceDataDto::getComputerId).collect(Collectors.toList());
                    // Pending only when both the required-action count and the not-updated device
                    // count are positive; otherwise completed.
                    if (complianceReportService.getCountRequiredActionsAndAffectedComputers(planId, compIds, true).getFirst() > 0
                            && remediationPlanUpdateStatusRepository.countNotUpdatedDevicesForNonNewPlan(planId, true, true, compIds, false) > 0) {
                        ++pendingRp;
                    } else {
                        ++completedRp;
                    }
                    break;
                // Statuses such as PENDING_CONFIGURATION or PENDING_CANCEL are logged and left out
                // of every bucket.
                default:
                    logger.warn("RP state " + row[0] + " not handled here");
            }
        }

        RemediationPlansStateCount remediationPlansStateCount = new RemediationPlansStateCount();
        remediationPlansStateCount.setCompletedRp(completedRp);
        remediationPlansStateCount.setNewRp(newRp);
        remediationPlansStateCount.setInProgressRp(inProgressRp);
        remediationPlansStateCount.setPendingRp(pendingRp);

        return remediationPlansStateCount;
    }

    /**
     * Ids of the cycles having a step with this workflow.
     */
    private List<Long> getCycleIds(WorkFlow wf) {
        return cycleStepRepository.findCycleIdsByWorkFlow(wf);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Set<Long> validateIdsExist(Collection<Long> ids) {
        return remediationPlanRepository.validateIdsExist(ids);
    }

    /**
     * Requires manage rights, then saves without applying any transition or validation rule.
     */
    @Override
    @PermitAll
    @Transactional
    public RemediationPlan saveUnconditionally(RemediationPlan plan) throws PermissionException {
        verifyCanViewOrManageRp(plan, "saveUnconditionally", true);
        return remediationPlanRepository.save(plan);
    }

    /**
     * Only AUTOMATIC plans of the rule are returned; one plan below VIEW makes the call throw.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlan> findByStatusAndAutoRPRule(RemediationPlanStatus status, AutoRPRule autoRpRule) throws PermissionException {
        List<RemediationPlan> plans = remediationPlanRepository.findByCreationTypeAndStatusAndAutoRPRule(RemediationPlanType.AUTOMATIC, status, autoRpRule);

        verifyFastFail(plans, "findByStatusAndAutoRPRule", false);

        return plans;
    }

    /**
     * Same as above without the status condition.
     */
    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlan> findByAutoRPRule(AutoRPRule autoRpRule) throws PermissionException {
        List<RemediationPlan> plans = remediationPlanRepository.findByCreationTypeAndAutoRPRule(RemediationPlanType.AUTOMATIC, autoRpRule);

        verifyFastFail(plans, "findByAutoRPRule", false);

        return plans;
    }

    /**
     * read is called only to enforce existence and view rights; its result is not used.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlanUpdateComplianceDataDto> getRemediationPlanUpdatesFilterByOSName(Long remediationPlanId, Collection<OsName> osNames) throws PermissionException {
        read(remediationPlanId);

        return remediationPlanUpdateStatusRepository.getRemediationPlanUpdatesFilterByOSName(remediationPlanId, osNames);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public boolean checkRPHasUnapprovedPatches(Long planId) {
        return remediationPlanUpdateStatusRepository.checkRPHasUnapprovedPatches(planId);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public boolean checkRPHasApprovedPatches(Long planId) {
        return remediationPlanUpdateStatusRepository.checkRPHasApprovedPatches(planId);
    }

    /**
     * Each result row becomes a pair of its first column and string column, paired with its third
     * column. A plan with three groups therefore yields three entries, without grouping.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public List<Pair<Pair<Long, String>, Long>> getActivePlanIdsToComputerGroupIds(List<Long> computerGroupIds) {
        List<Object[]> data = cycleStepRepository.getActiveRemediationPlanIdsByComputerGroupIds(computerGroupIds);
        if (data.isEmpty()) {
            return Collections.emptyList();
        }
        return data.stream()
                .map(d -> Pair.of(Pair.of(JpaUtil.castToLong(d[0]), (String) d[1]), JpaUtil.castToLong(d[2])))
                .collect(Collectors.toList());
    }

    /**
     * Groups the rows of the repository query by plan. Each entry holds the computer and the third
     * and fourth columns. Plans and computers are bulk-loaded once by id, and rows whose plan or
     * computer is not found are skipped.
     */
    @Transactional(readOnly = true)
    @PermitAll
    public Map<RemediationPlan, Collection<Triple<PgComputer, Long, Long>>> getUnprocessedActivitiesDataOfCancelledPlans() throws PermissionException {
        List<Object[]> datas = remediationPlanRepository.getUnprocessedActivitiesDataOfCancelledPlans();
        if (datas.isEmpty()) {
            return Collections.emptyMap();
        }

        Set<Long> plansIds = new HashSet<>();
        Set<Long> computerIds = new HashSet<>();
        for (Object[] data : datas) {
            plansIds.add(JpaUtil.castToLong(data[0]));
            computerIds.add(JpaUtil.castToLong(data[1]));
        }

        Map<Long, RemediationPlan> plans = remediationPlanRepository.findAllByIds(plansIds).stream()
                .collect(Collectors.toMap(RemediationPlan::getId, Function.identity()));

        // One plan below VIEW makes the whole call throw before computers are loaded.
        verifyFastFail(plans.values(), "getUnprocessedActivitiesDataOfCancelledPlans", false);

        Map<Long, PgComputer> computers = computerService.readById(computerIds).stream().collect(Collectors.toMap(PgComputer::getId, Function.identity()));

        Map<RemediationPlan, Collection<Triple<PgComputer, Long, Long>>> res = new HashMap<>();
        for (Object[] data : datas) {
            RemediationPlan remediationPlan = plans.get(JpaUtil.castToLong(data[0]));
            if (remediationPlan == null) {
                continue;
            }

            PgComputer computer = computers.get(JpaUtil.castToLong(data[1]));
            if (computer == null) {
                continue;
            }

            Collection<Triple<PgComputer, Long, Long>> tuples = res.computeIfAbsent(remediationPlan, k -> new LinkedList<>());
            tuples.add(Triple.of(computer, JpaUtil.castToLong(data[2]), JpaUtil.castToLong(data[3])));
        }

        return res;
    }

    /**
     * Creates a manual plan from an updates query, optionally narrowed by a computers query with a
     * compliance condition. All matched patches are approved for install, and the cycle uses
     * default workflows for the groups of computers missing those patches.
     */
    @Override
    @Transactional
    @PermitAll
    public RemediationPlan createRemediationPlanFromDataQueries(String rpName, String rpDescription,
                                                                String computersQry, String updatesQry) throws IOException, PermissionException {

        String computerSubQuery = null;
        Set<PgComputer> computers = null;
        if (!emptyQuery(computersQry)) {
            ObjectMapper objectMapper = new ObjectMapper();

            // The compliance condition is pulled out of the computers query and turned into a
            // predicate on a percentage; the rest of the map is sent as a ComputerCompliance
            // filter.
            HashMap<String, Object> compQueryMap = objectMapper.readValue(computersQry, HashMap.class);
            Object complianceQry = helper.extractAndRemoveFromMapServersCompliance(compQueryMap);
            Predicate<Integer> filterFunction = helper.getFilterPredicate(complianceQry);
            computers = queryService.executeQuery(ComputerCompliance.class, new JsonQuery(
                            new Filter(objectMapper.writeValueAsString(compQueryMap))))
                    .getResults()
                    .stream()
                    .filter(cc -> {
                        // Percent installed uses integer division. Installed 7, missing 2 and
                        // failed 1 gives 700 / 10 = 70, and zero patches gives 0. Only managed
                        // computers pass.
                        int totalPatches = cc.getNotInstalledCount() + cc.getFailedCount() + cc.getInstalledCount();
                        int complianceRatioPerCent = totalPatches == 0 ? 0 : (cc.getInstalledCount() * 100) / totalPatches;
                        PgComputer computer = cc.getComputer();
                        return computer != null && MANAGED == computer.getComputerManagement()
                                && filterFunction.test(complianceRatioPerCent);
                    })
                    .map(ComputerCompliance::getComputer)
                    .collect(Collectors.toSet());

            // Matched names become an $in sub-query, such as {"computerName":{"$in":["a","b"]}}
            // for names a and b. When no computer matches, no sub-query is added and the updates
            // query runs unnarrowed.
            if (!computers.isEmpty()) {
                String computerNames = computers.stream()
                        .map(PgComputer::getEndpointName)
                        .collect(Collectors.joining("\",\""));
                computerSubQuery = "{\"computerName\":{\"$in\":[\"" + computerNames + "\"]}}";
            }
        }

        Filter qryFilter = new Filter(updatesQry);
        if (computerSubQuery != null) {
            qryFilter.addSubQueries(computerSubQuery);
        }

        List<UpdatePatch> patches = queryService.executeQuery(UpdatePatch.class, new JsonQuery(qryFilter)).getResults();

        // createRemediationPlan leaves the plan in PENDING_CONFIGURATION.
        RemediationPlan plan = createRemediationPlan(
                new RemediationPlan()
                        .setName(rpName)
                        .setDescription(rpDescription)
                        .setCreationType(MANUAL));

        // create RPUS for the new plan
        createRemediationPlanUpdateStatus(plan, patches);
        // set approve install for all RPS
        changeRemediationPlanUpdateStatus(plan, patches, ApprovalStatus.APPROVED_INSTALL.name(), true);

        // Groups come from computers with the patches missing. With a computer sub-query they are
        // limited to the matched computers; otherwise any computer missing the patches
        // contributes.
        Set<ComputerGroup> groups = computerSubQuery == null ?
                extractGroups(computerUpdateStatusRepository.findAllByUpdateInAndStatus(patches, MISSING))
                :
                extractGroups(computerUpdateStatusRepository.findAllByComputerInAndUpdateInAndStatus(computers, patches, MISSING));

        createAndSetRemediationCycle(plan, groups);
        // Promotion to NEW happens only if approved rows and at least one step exist. With no
        // groups there are no steps, and the plan stays in PENDING_CONFIGURATION.
        setRemediationPlanToNewIfFullyConfigured(plan);

        // Manage rights are checked last, once the plan's groups are known.
        verifyCanViewOrManageRp(plan, "createRemediationPlanFromDataQueries", true);

        logRPCreated(Messages.message("rp.created.api"), plan, false, patches.size(), groups);

        return plan;
    }

    private void setRemediationPlanToNewIfFullyConfigured(RemediationPlan plan) {
        if (isRpFullyConfigured(plan)) {
            plan.setStatus(RemediationPlanStatus.NEW);
            remediationPlanRepository.save(plan);
        }
    }


    /**
     * Returns the union of the groups of every computer named in the rows.
     */
    Set<ComputerGroup> extractGroups(List<ComputerUpdateStatus> statusList) {
        return statusList.stream()
                .flatMap(cus -> cus.getComputer().getGroups().stream())
                .collect(Collectors.toSet());
    }

    /**
     * Gives the plan a new cycle with one APPLY step per default workflow and group. Steps are
     * numbered from 1 across the whole product, so two default workflows and three groups yield
     * steps 1 to 6, workflow by workflow.
     */
    private void createAndSetRemediationCycle(RemediationPlan plan, Set<ComputerGroup> groups) {
        // One-element counter the lambda can increment; numbering follows this sequential stream's
        // order.
        int[] order = new int[]{0};

        RemediationCycle cycle = remediationCycleRepository.save(
                new RemediationCycle()
                        .setCreatedBy(plan.getCreatedBy())
                        .setCreationTime(plan.getCreationTime())
                        .setModificationTime(plan.getModificationTime())
                        .setModifiedBy(plan.getModifiedBy())
        );

        List<CycleStep> steps = workFlowService.readAll().stream()
                .filter(WorkFlow::isDefault)
                .flatMap(wf ->
                        groups.stream()
                                .filter(Objects::nonNull)
                                .map(group -> new Pair<>(wf, group))
                )
                .map(wfAndGroup ->
                        new CycleStep()
                                .setCycle(cycle)
                                .setWorkFlow(wfAndGroup.getFirst())
                                .setGroup(wfAndGroup.getSec())
                                .setAction(CycleStepAction.APPLY)
                                .setOrderNumber(++order[0])
                )
                .map(cycleStepRepository::save)
                .collect(Collectors.toList());

        plan.setRemediationCycle(cycle.setSteps(steps));

        eventPublisher.publishEvent(new RemediationPlanChangeEvent(this).setRemediationPlan(plan));
    }

    /**
     * A computers query counts as empty when it is null, blank, or "{}" once all whitespace is
     * removed.
     */
    private boolean emptyQuery(String computersQry) {
        return computersQry == null
                || StringUtils.isBlank(computersQry)
                || computersQry.replaceAll("\\s+", "").equals("{}");
    }

    /**
     * Loads plans cancelled before the date; one plan below VIEW makes the call throw.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public List<RemediationPlan> findAllByCancellationTimeBefore(Date date) throws PermissionException {
        List<RemediationPlan> plans = remediationPlanRepository.findAllByCancellationTimeBefore(date);
        verifyFastFail(plans, "findAllByCancellationTimeBefore", false);
        return plans;
    }

    /**
     * Writes an INFO log entry describing a newly created plan, including patch count, group names
     * in sorted order, the rule name and its activation flag. The entry is attributed to the
     * requesting user or the system user.
     */
    @Override
    @PermitAll
    @Transactional
    public void logRPCreated(final String message, RemediationPlan plan, final boolean createByUserRequest, final int numPatches, Collection<ComputerGroup> groups) {
        AutoRPRule autoRPRule = plan.getAutoRPRule();

        String details = "Remediation Plan ID = " + plan.getId() + "\n" +
                "Remediation Plan Name = " + (plan.getName() == null ? "" : plan.getName()) + "\n" +
                "Rule Name = " + (autoRPRule == null ? "" : autoRPRule.getName()) + "\n" +
                "Remediation Plan Description = " + (plan.getDescription() == null ? "" : plan.getDescription()) + "\n" +
                "Number of patches to be applied = " + numPatches + "\n" +
                "Affected Endpoint Groups = " + groups.stream().map(ComputerGroup::getName).sorted().collect(joining(", ")) + "\n" +
                "Activated = " + (autoRPRule == null ? false : Boolean.TRUE.equals(autoRPRule.getAutoActivate()) ? "Yes" : "No");

        WorkFlow windowsWorkFlow = null;
        WorkFlow linuxWorkFlow = null;
        WorkFlow solarisWorkFlow = null;

        RemediationCycle remediationCycle = plan.getRemediationCycle();
        if (remediationCycle != null) {
            // When several steps share an OS family, the last one wins. AIX steps have no case, so
            // they are not listed.
            for (CycleStep step : remediationCycle.getSteps()) {
                WorkFlow workFlow = step.getWorkFlow();
                switch (workFlow.getOsName()) {
                    case ALL_WINDOWS:
                        windowsWorkFlow = workFlow;
                        break;
                    case ALL_LINUX:
                        linuxWorkFlow = workFlow;
                        break;
                    case ALL_SOLARIS:
                        solarisWorkFlow = workFlow;
                        break;
                }
            }
        }

        if (windowsWorkFlow != null || linuxWorkFlow != null || solarisWorkFlow != null) {
            details += "\n" + "Workflows:";
            if (windowsWorkFlow != null) {
                details += "\n" + "Windows: " + windowsWorkFlow.getName();
            }
            if (linuxWorkFlow != null) {
                details += "\n" + "Linux: " + linuxWorkFlow.getName();
            }
            if (solarisWorkFlow != null) {
                details += "\n" + "Solaris: " + solarisWorkFlow.getName();
            }
        }

        final AppUser appUser = createByUserRequest ? authorizationService.readLoggedInUser() : null;

        logService.log(LogLevel.INFO, message, details, appUser == null ? systemUserService.readSystemUser() : appUser);
    }

    /**
     * Archives the cancelled and auto-cancelled plans from the query that the user may manage, and
     * reports each one. The archive handler receives a null user.
     */
    @Override
    @PermitAll
    @Transactional
    public List<RemediationPlanActionDto> archiveCanceled(JsonQuery jsonQuery) {
        SearchResult<RemediationPlan> searchResult = queryService.executeQuery(RemediationPlan.class, jsonQuery);
        if (searchResult == null || CollectionUtils.isEmpty(searchResult.getResults())) {
            return Collections.emptyList();
        } else {
            List<RemediationPlan> canceledRemediationPlans = searchResult.getResults().stream().
                    filter(rp -> RemediationPlanStatus.CANCELLED == rp.getStatus() || RemediationPlanStatus.AUTO_CANCELLED == rp.getStatus()).
                    collect(Collectors.toList());

            List<RemediationPlan> userScopedRemediationPlans = filterUserScopedRemediationPlans(canceledRemediationPlans);
            List<RemediationPlanActionDto> remediationPlanActionDtos = new LinkedList<>();
            userScopedRemediationPlans.forEach(plan -> {
                plan.setArchived(true);
                RPChangeHandler.onRPArchived(plan, null);
                RemediationPlanActionDto dto = new RemediationPlanActionDto()
                        .setId(plan.getId().intValue())
                        .setName(plan.getName())
                        .setStatus(plan.getStatus().toString());
                remediationPlanActionDtos.add(dto);
            });
            remediationPlanRepository.saveAll(userScopedRemediationPlans);

            return remediationPlanActionDtos;
        }
    }

    /**
     * Returns archived plans without a permission check.
     */
    @Transactional(readOnly = true)
    public List<RemediationPlan> findArchivedRemediationPlans() {
        return remediationPlanRepository.findArchivedRemediationPlans();
    }

    /**
     * The first element holds the count of updates not applied on the given computers. The second
     * is computed only when that count is positive, otherwise it stays null: [0, null] or [4, 2].
     */
    @Override
    public Integer[] isWaitingForExecutionHelper(RemediationPlan remediationPlan, List<RemediationPlanComputerComplianceDataDto> remediationPlanComputerComplianceDataDtos) {
        List<Long> compIds = remediationPlanComputerComplianceDataDtos.stream().map(RemediationPlanComputerComplianceDataDto::getComputerId).collect(Collectors.toList());
        Integer[] res = new Integer[2];
        int notAppliedUpdates = countNotAppliedUpdates(remediationPlan, compIds);
        res[0] = notAppliedUpdates;
        if (notAppliedUpdates > 0) {
            int notUpdatedDevices = countNotUpdatedDevices(remediationPlan, compIds);
            res[1] = notUpdatedDevices;
        }

        return res;
    }

    @Override
    public boolean isWaitingForExecution(RemediationPlan remediationPlan, List<RemediationPlanComputerComplianceDataDto> remediationPlanComputerComplianceDataDtos) {
        Integer[] res = isWaitingForExecutionHelper(remediationPlan, remediationPlanComputerComplianceDataDtos);
        return isWaitingForExecutionResultParser(res);
    }

    @Override
    public boolean isWaitingForExecution(RemediationPlan remediationPlan) {
        List<RemediationPlanComputerComplianceDataDto> remediationPlanComputerComplianceDataDtos = getRemediationPlanComputerComplianceDataHolders(remediationPlan);
        return isWaitingForExecution(remediationPlan, remediationPlanComputerComplianceDataDtos);
    }

    /**
     * Recomputes compliance before mailing so the completion email reflects current data.
     */
    public void sendRpCompleteEmail(RemediationPlan plan) {
        // no completion email while the plan still has updates to apply on its endpoints
        if (isWaitingForExecution(plan)) {
            return;
        }

        if (plan.getNotification() != null && plan.getNotification().getSendCompletionNotification()) {
            logger.debug("Recalculating compliance for RP #{} before sending completion email", plan.getId());
            complianceReportService.calculateRemediationPlanCompliance(plan);
            rpEmailService.sendCompletedRp(plan);
        }
    }

    private int countNotUpdatedDevices(RemediationPlan remediationPlan, List<Long> compIds) {
        return complianceReportService.countNotUpdatedDevices(remediationPlan, true, true, compIds);
    }

    private int countNotAppliedUpdates(RemediationPlan remediationPlan, List<Long> compIds) {
        return complianceReportService.countNotAppliedUpdates(remediationPlan, true, true, compIds, true, false);
    }

    /**
     * Waiting means both counts are positive; a null device count counts as not waiting.
     */
    private boolean isWaitingForExecutionResultParser(Integer[] res) {
        return res[1] != null && res[0] > 0 && res[1] > 0;
    }

    @PermitAll
    @Transactional
    public void updatePlanUpdates(List<RemediationPlanUpdateStatus> remediationPlanUpdates) {
        remediationPlanUpdateStatusRepository.saveAll(remediationPlanUpdates);
    }

    /**
     * BooleanUtils.isTrue treats a null query result as false.
     */
    @Transactional(readOnly = true)
    public boolean hasAnyRemediationPlanUpdatesForWsusComputers(Long remediationPlanId) {
        return BooleanUtils.isTrue(remediationPlanUpdateStatusRepository.findRemediationPlanUpdatesForWsusComputers(remediationPlanId));
    }

    /**
     * Loads plans using the given cycles; one plan below VIEW makes the call throw.
     */
    @Override
    @PermitAll
    @Transactional
    public List<RemediationPlan> findByRemediationCycleIn(List<Long> cycles) throws PermissionException {
        List<RemediationPlan> plans = remediationPlanRepository.findByRemediationCycleIn(cycles);
        verifyFastFail(plans, "findByRemediationCycleIn", false);
        return plans;
    }

    /**
     * Deletes the cycle only when no plan references it anymore.
     */
    @Override
    public void cleanupRemediationCycle(Long cycleId) {
        List<RemediationPlan> plans = remediationPlanRepository.findByRemediationCycleIn(List.of(cycleId));
        if (plans.isEmpty()) {
            remediationCycleRepository.deleteById(cycleId);
        }
    }

    /**
     * Keeps only the plans the logged-in user may manage. The supplier gets an unmodifiable view,
     * so the grading cannot change the caller's list.
     */
    private List<RemediationPlan> filterUserScopedRemediationPlans(List<? extends RemediationPlan> remediationPlans) {
        if (CollectionUtils.isEmpty(remediationPlans)) {
            return Collections.emptyList();
        }

        List<RemediationPlan> userScopedRemediationPlans = new LinkedList<>();
        AppUser appUser = authorizationService.readLoggedInUser();
        checkCanViewOrManageRps((plan, canManage) -> {
            switch (canManage) {
                case MANAGE:
                    userScopedRemediationPlans.add(plan);
            }
        }, () -> Collections.unmodifiableCollection(remediationPlans), true, () -> appUser, false, false);

        if (CollectionUtils.isEmpty(userScopedRemediationPlans)) {
            return Collections.emptyList();
        }
        return userScopedRemediationPlans;
    }
}
