/*
 * Keeps a computer's per-update statuses and its compliance records in step with patch
 * installation results and computer changes. For each installation entry, updateComputerCompliance
 * finds the matching stored statuses, either from reported package versions or from the patch
 * identifier depending on the OS. It then applies the reported outcome, saves or deletes the
 * statuses and publishes one ComputerUpdateStatusesChangeEvent for the batch. The ignored-patch
 * cache is shared state: it is locked by the computer's group filters before the loop and cleared
 * after it. Other methods search compliance rows, create the two default compliance rows for new
 * computers and pass recalculation requests to the compliance worker.
 */
package com.branovia.patchgovernance.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.LogLevel;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.ComplianceWorker;
import com.branovia.patchgovernance.dtos.EndpointPackageDto;
import com.branovia.patchgovernance.dtos.PatchExecutionResultDto;
import com.branovia.patchgovernance.dtos.PatchInstallationDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerComplianceType;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.ComputerPatch;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.InstallId;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.events.ComputerUpdateStatusesChangeEvent;
import com.branovia.patchgovernance.repositories.ComputerComplianceRepository;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusRepository;
import com.branovia.patchgovernance.repositories.UpdatePatchRepository;
import com.branovia.patchgovernance.services.advisories.AdvisoryMappingUtil;
import com.branovia.patchgovernance.services.advisories.AixAdvisoryHelper;
import com.branovia.patchgovernance.utils.AdvisoryIdConverter;
import com.branovia.pg.patchlimit.services.ComputerIgnoredPatchesCache;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.MongoStyleCommonQueries;
import com.shevalab.utils.string.TextNumberComparator;

import java.text.ParseException;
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
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ComputerComplianceServiceImpl implements ComputerComplianceService {

    private static final Logger logger = LoggerFactory.getLogger(ComputerComplianceServiceImpl.class);

    /**
     * FastDateFormat is thread-safe, so one static instance can parse end times for all calls;
     * strings in "yyyy-MM-dd HH:mm:ss" form carry no zone and are read as GMT.
     */
    private static final FastDateFormat fdf =
            FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT"));

    @Autowired
    private QueryEngineService queryService;

    @Autowired
    private PgComputerReadService computerService;

    @Autowired
    private ComputerUpdateStatusRepository computerUpdateStatusRepository;

    @Autowired
    private ComputerComplianceRepository computerComplianceRepository;
    
    @Autowired
    private UpdatePatchRepository updatePatchRepository;

    @Autowired
    private TimeService timeService;

    @Autowired
    private AdvisoryMappingUtil advisoryMappingUtil;

    @Autowired
    private LogService logService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private MongoStyleCommonQueries mongoStyleCommonQueries;

    /**
     * Lazy injection gives a proxy that resolves UpdatesService on first call rather than when
     * this bean is created.
     */
    @Autowired
    @Lazy
    private UpdatesService updatesService;

    @Autowired
    private ComplianceWorker complianceWorker;

    @Autowired
    private ComputerComplianceCalculatorService computerComplianceCalculator;

    /**
     * Shared state used during updateComputerCompliance: locked by saved filters before the
     * installation loop, asked whether a patch is ignored while failures are recorded, and cleared
     * once the loop and the superseded handling are done.
     */
    @Autowired
    private ComputerIgnoredPatchesCache computerPatchIdsCache;

    @Autowired
    private AdvisoryIdConverter advisoryIdConverter;

    @Autowired
    private AixAdvisoryHelper aixAdvisoryHelper;

    @Autowired
    private ScopeByServersUtil scopeByServersUtil;

    @Override
    @Measure
    @PermitAll
    @Transactional(readOnly = true)
    public SearchResult<ComputerCompliance> search(JsonQuery jsonQuery) {
        // Managed computers only; no saved filter is applied when scoping by server.
        return searchComputers(jsonQuery, null, true);
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public SearchResult<ComputerCompliance> searchInclUnmanaged(JsonQuery jsonQuery,
            String savedFilterQry) {
        // Same query path as search, but unmanaged computers stay in and the caller's saved filter
        // query takes part in the server scoping.
        return searchComputers(jsonQuery, savedFilterQry, false);
    }

    private SearchResult<ComputerCompliance> searchComputers(JsonQuery jsonQuery,
            String savedFilterQry, final boolean includeManagedOnly) {

        // The return value is not used, so this call works by adjusting jsonQuery in place before
        // the query is scoped and run.
        mongoStyleCommonQueries.buildSearchComputersQuery(jsonQuery, includeManagedOnly);

        return queryService.executeQuery(ComputerCompliance.class,
                scopeByServersUtil.scopeByServers(jsonQuery, savedFilterQry, "endpointServer"),
                false);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<Long> returnEndpointIds(Filter filter) {
        JsonQuery jsonQuery = new JsonQuery(filter);

        SearchResult<ComputerCompliance> serversCompliance =
                queryService.executeQuery(ComputerCompliance.class,
                        scopeByServersUtil.scopeByServers(jsonQuery, null, "endpointServer"));
        // Rows without a computer or without an endpoint server are dropped here, so the getId
        // call in the loop below never meets a null.
        List<ComputerCompliance> runTaskActivities =
                serversCompliance.getResults().stream().filter(
                        cc -> cc.getComputer() != null && cc.getComputer().getEndpointServer() != null)
                        .collect(Collectors.toList());
        List<Long> vmIds = new ArrayList<Long>(runTaskActivities.size());
        for (ComputerCompliance computerCompliance : runTaskActivities) {
            vmIds.add(computerCompliance.getComputer().getEndpointServer().getId());
        }
        return vmIds;
    }

    @PermitAll
    @Transactional(readOnly = true)
    public ComputerCompliance read(Long id) {
        return null;
    }



    @PermitAll
    @Transactional
    public void markStatusesAsFailure(Map<ComputerUpdateStatus, ApprovalStatus> statuses,
            EndpointUpdateFailureReason hint) {

        // Null or empty input is a no-op, and no event is published.
        if (statuses == null || statuses.isEmpty())
            return;

        List<ComputerUpdateStatus> updatedStatuses = new LinkedList<ComputerUpdateStatus>();
        List<ComputerUpdateStatus> statusesWithLastFailureChanged =
                new LinkedList<ComputerUpdateStatus>();

        // A non-null hint replaces both defaults. With hint TIMEOUT, install and remove failures
        // are both recorded as TIMEOUT.
        final EndpointUpdateFailureReason installFailReason =
                hint != null ? hint : EndpointUpdateFailureReason.INSTALL_FAILED;
        final EndpointUpdateFailureReason removeFailReason =
                hint != null ? hint : EndpointUpdateFailureReason.REMOVE_FAILED;

        for (Map.Entry<ComputerUpdateStatus, ApprovalStatus> entry : statuses.entrySet()) {
            ComputerUpdateStatus status = entry.getKey();
            ApprovalStatus approvalStatus = entry.getValue();

            // Set only when the failure reason actually changed; it decides whether
            // lastTimeChanged is bumped and whether the status goes into the published event.
            boolean shouldUpdateLT = false;
            if ((approvalStatus == ApprovalStatus.APPROVED_INSTALL)
                    && (installFailReason != status.getFailureReason())) {
                status.setFailure(installFailReason);
                shouldUpdateLT = true;

            } else if ((approvalStatus == ApprovalStatus.APPROVED_REMOVE)
                    && (removeFailReason != status.getFailureReason())) {
                status.setFailure(removeFailReason);
                shouldUpdateLT = true;
            }

            // The time is read once per entry, so the statuses in one call can carry slightly
            // different timestamps.
            final Date lastTimeChanged = timeService.readCurrentDate();
            // This runs for every entry, including ones whose reason did not change and ones whose
            // approval is neither install nor remove.
            status.setSource(ComputerUpdateStatusSource.INSTALLATION)
                    .setLastTimeFailureChanged(lastTimeChanged);
            if (shouldUpdateLT) {
                updatedStatuses.add(status.setLastTimeChanged(lastTimeChanged));
            } else {
                statusesWithLastFailureChanged.add(status);
            }
        }

        if (!updatedStatuses.isEmpty()) {
            // The saved instances returned by the repository are the ones placed in the event.
            updatedStatuses = computerUpdateStatusRepository.saveAll(updatedStatuses);
            ComputerUpdateStatusesChangeEvent changeEvent =
                    new ComputerUpdateStatusesChangeEvent(this).setChanged(updatedStatuses);
            eventPublisher.publishEvent(changeEvent);
        }

        if (!statusesWithLastFailureChanged.isEmpty()) {
            computerUpdateStatusRepository.saveAll(statusesWithLastFailureChanged);
        }
    }

    @PermitAll
    @Transactional
    public boolean updateComputerCompliance(PatchExecutionResultDto result, PgComputer comp,
            Collection<UpdatePatch> patchesApprovedToInstall,
            Map<UpdatePatch, Set<UpdatePatch>> supersededCache) {

        List<PatchInstallationDto> installations = result.getInstallationDtos();
        List<ComputerUpdateStatus> compStatuses = computerUpdateStatusRepository.findByComputer(comp);


        // Collectors.toMap throws IllegalStateException when two statuses share an update, so the
        // computer must have at most one status per update.
        Map<UpdatePatch, ComputerUpdateStatus> updateToStatusInComp =
                compStatuses.stream().collect(Collectors.toMap(ComputerUpdateStatus::getUpdate,
                        Function.identity()));

        // Collects changed and removed statuses across all installation entries, so only one event
        // is published at the end.
        ComputerUpdateStatusesChangeEvent changeEvent = new ComputerUpdateStatusesChangeEvent(this);

        Set<UpdatePatch> actuallyInstalledPatches = new HashSet<UpdatePatch>();
        computerPatchIdsCache.setLockBySavedFilters(comp.getGroups().stream()
                .map(ComputerGroup::getSavedFilter).collect(Collectors.toSet()));

        // The converter is chosen once from the computer's OS and applied to every entry; the
        // DTO's target id is overwritten with the converted value.
        Function<String, String> advisoryIdConverterFunc =
                advisoryIdConverter.getAdvisoryIdConverter(comp.getOsName());

        for (PatchInstallationDto installation : installations) {
            // convert update target ID to advisory ID
            installation.setUpdateTargetId(
                    advisoryIdConverterFunc.apply(installation.getUpdateTargetId()));

            Collection<ComputerUpdateStatus> statuses = new LinkedList<ComputerUpdateStatus>();
            Collection<ComputerUpdateStatus> shallowCopyOfStatusesBeforeUpdateCollection =
                    new LinkedList<ComputerUpdateStatus>();
            // statuses receives the stored status objects this entry refers to. The package path
            // also fills the shallow copies with their state before the change. The result is true
            // after the package path, or after the Solaris 11 path for an installed outcome,
            // meaning the new status has already been computed. The switch below then only
            // corrects it.
            boolean preProcessed = getComputerUpdateStatuses(comp, installation,
                    updateToStatusInComp, statuses, shallowCopyOfStatusesBeforeUpdateCollection);
            // Limits which statuses may take the installation's end time and transaction id; null
            // means every status counts as relevant.
            Set<Long> installationRelevantUpdateIdSet =
                    advisoryMappingUtil.getInstallationRelevantUpdateIdSet(installation,
                            shallowCopyOfStatusesBeforeUpdateCollection);
            Date lastTimeInstallationOrFailureChanged = null;
            // If the end time is missing or cannot be parsed it stays null. For relevant statuses
            // a null then clears the stored install or failure time in
            // updateLastTimeInstallationOrFailureChanged.
            if (!statuses.isEmpty()) {
                String endTime = installation.getEndTime();
                if (endTime != null && !endTime.isEmpty()) {
                    try {
                        lastTimeInstallationOrFailureChanged = fdf.parse(endTime);
                    } catch (ParseException e) {
                        ComputerComplianceServiceImpl.logger
                                .error("Cannot parse patch installation end time from string "
                                        + endTime);
                    }
                }
            }
            for (ComputerUpdateStatus status : statuses) {
                // A null entry comes from getStatusesFromPatch when an update was found but this
                // computer has no status for it.
                if (status == null)
                    continue;
                // Statuses from the patch path start with cleared change tracking, so hasChanges
                // below reflects only this loop. Package-path statuses were cleared before their
                // computed values were applied, and those values must stay.
                if (!preProcessed) {
                    status.clearChanges();
                }
                String installationStatus = installation.getStatus();
                // A null status string skips the entry completely: the patch stays in
                // patchesApprovedToInstall and nothing is saved.
                if (installationStatus == null) {
                    continue;
                }
                final String computerName = status.getComputer().getEndpointName();
                switch (installationStatus) {
                    case "download_fail": {
                        // Report about downloading failure
                        if (!preProcessed || isMissing(status.getStatus())) {
                            setStatusFailure(status, EndpointUpdateFailureReason.DOWNLOAD_FAILED);
                            logService.logBySystemUser(LogLevel.ERROR,
                                    Messages.message("pg_patch_installation_failed",
                                            new String[] {computerName}),
                                    Messages.message("pg_patch_download_failed_details", new String[] {
                                            status.getUpdate().getTitle()}));
                        }
                        break;
                    }
                    case "install_fail": {
                        if (!preProcessed || isMissing(status.getStatus())) {
                            setStatusFailure(status, EndpointUpdateFailureReason.INSTALL_FAILED);
                            logService.logBySystemUser(LogLevel.ERROR,
                                    Messages.message("pg_patch_installation_failed",
                                            new String[] {computerName}),
                                    Messages.message("pg_patch_installation_failed_details", new String[] {
                                            status.getUpdate().getTitle()}));
                        }
                        break;
                    }
                    // Timeouts are always recorded, whether or not the status was precomputed, and
                    // no log entry is written.
                    case "timeout":
                    case "timeout_for_removal": {
                        setStatusFailure(status, EndpointUpdateFailureReason.TIMEOUT);
                        break;
                    }
                    case "installed":
                    case "installed_pending_reboot":
                    case "already_installed": {
                        handleInstalled(installation, preProcessed, status, computerName,
                                installationRelevantUpdateIdSet);
                        // Only a clean INSTALLED status counts. For example, a precomputed missing
                        // status that handleInstalled marked INSTALL_FAILED is not added, so it
                        // cannot mark other patches as superseded.
                        if (status.getStatus() == EndpointUpdateStatus.INSTALLED
                                && status.getFailureReason() == null) {
                            actuallyInstalledPatches.add(status.getUpdate());
                        }
                        break;
                    }
                    case "removed":
                    case "removed_pending_reboot":
                    case "already_removed": {
                        handleRemoved(preProcessed, status);
                        break;
                    }
                    case "removal_fail": {
                        // When precomputed, the removal failure counts only if packages still show
                        // the update as installed.
                        if (!preProcessed
                                || EndpointUpdateStatus.INSTALLED == status.getStatus()) {
                            setStatusFailure(status, EndpointUpdateFailureReason.REMOVE_FAILED);
                            logService.logBySystemUser(LogLevel.ERROR,
                                    Messages.message("pg_patch_removal_failed",
                                            new String[] {computerName}),
                                    Messages.message("pg_patch_removal_failed_details", new String[] {
                                            status.getUpdate().getTitle()}));
                        }
                        break;
                    }
                    case "removal_mismatch": {
                        if (!preProcessed
                                || EndpointUpdateStatus.INSTALLED == status.getStatus()) {
                            // The transaction id is dropped before a removal mismatch is recorded.
                            status.setTransactionId(null);
                            setStatusFailure(status, EndpointUpdateFailureReason.REMOVE_MISMATCH);
                            logService.logBySystemUser(LogLevel.ERROR,
                                    Messages.message("pg_patch_removal_failed",
                                            new String[] {computerName}),
                                    Messages.message("pg_patch_removal_mismatch_details", new String[] {
                                            status.getUpdate().getTitle()}));
                        }
                        break;
                    }
                    // These leave the status untouched, but the entry still goes on to the
                    // bookkeeping below, so timestamps may still be updated.
                    case "pending_download":
                    case "discovered":
                    case "already_downloaded":
                    case "downloaded":
                    case "discovered_for_removal":
                        // Do nothing, these statuses are not considered as
                        // failures
                        break;
                    case "inapplicable": {
                        break;
                    }
                    default: {
                        // Skip unknown statuses
                        ComputerComplianceServiceImpl.logger
                                .error("Unknown installation status: {}", installationStatus);
                        break;
                    }
                }

                // Any status that reaches this point takes its update off the caller's list. What
                // remains afterwards are approved patches for which no result was reported.
                patchesApprovedToInstall.remove(status.getUpdate());
                // An inapplicable result deletes the stored status whatever its changes, and the
                // event lists it as removed.
                if ("inapplicable".equals(installationStatus)) {
                    computerUpdateStatusRepository.delete(status);
                    changeEvent.appendToRemoved(status);
                } else {
                    // A changed status gets a new change time and the end-time bookkeeping, is
                    // saved and goes into the event. An unchanged status is saved without an event
                    // only if its install or failure time moved.
                    if (status.hasChanges()) {
                        status.setSource(ComputerUpdateStatusSource.INSTALLATION)
                                .setLastTimeChanged(timeService.readCurrentDate());
                        updateLastTimeInstallationOrFailureChanged(status,
                                lastTimeInstallationOrFailureChanged,
                                installationRelevantUpdateIdSet);
                        status = computerUpdateStatusRepository.save(status);

                        changeEvent.appendToChanged(status);

                    } else if (updateLastTimeInstallationOrFailureChanged(status,
                            lastTimeInstallationOrFailureChanged, installationRelevantUpdateIdSet)) {
                        status = computerUpdateStatusRepository.save(status);
                    }
                }
            }
        }

        boolean ret = false;

        // Approved patches with no reported outcome are checked for installed superseding patches;
        // ret becomes true if any of them are resolved that way.
        if (!patchesApprovedToInstall.isEmpty()) {
            Collection<UpdatePatch> fixedPatches =
                    updatesService.resolvePatchesWithInstalledSupersedes(patchesApprovedToInstall,
                            comp, supersededCache);
            ret = !fixedPatches.isEmpty();
        }

        // Patches superseded by updates installed in this run are looked up among the updates this
        // computer has statuses for. Only those still MISSING are moved to SUPERSEDING_INSTALLED,
        // with their failure time cleared.
        if (!actuallyInstalledPatches.isEmpty()) {
            Collection<UpdatePatch> patchesSupersededBy =
                    updatesService.findPatchesSupersededBy(actuallyInstalledPatches,
                            updateToStatusInComp.keySet(), supersededCache);

            if (!patchesSupersededBy.isEmpty()) {
                List<ComputerUpdateStatus> supersededStatuses = computerUpdateStatusRepository
                        .findAllByComputerAndUpdateInAndStatus(comp, patchesSupersededBy,
                                EndpointUpdateStatus.MISSING);

                if (!supersededStatuses.isEmpty()) {
                    supersededStatuses.forEach(s -> s.setNotFailedStatus(
                            EndpointUpdateStatus.SUPERSEDING_INSTALLED)
                            .setLastTimeChanged(timeService.readCurrentDate())
                            .setLastTimeFailureChanged(null));

                    // do reattach
                    supersededStatuses = computerUpdateStatusRepository.saveAll(supersededStatuses);
                    // The saved superseded statuses are added straight into the event's changed
                    // list so they are published with the rest.
                    changeEvent.getChanged().addAll(supersededStatuses);
                }
            }
        }

        // Releases the cache state set up from the computer's group filters.
        computerPatchIdsCache.clear();

        // Any changed or removed status also makes the method return true, whatever the supersede
        // check found.
        if (changeEvent.hasChanges()) {
            eventPublisher.publishEvent(changeEvent);
            ret = true;
        }

        return ret;
    }

    /**
     * Syncs a status's install or failure time with the installation end time and reports whether
     * anything changed. Without a failure: a relevant status takes the end time as its install
     * time, and any failure time is cleared even if the status is not relevant. With a failure:
     * only a relevant status takes the end time as its failure time. For example, a relevant
     * status with no failure, install time T1 and end time T2 gets T2 and the method returns true.
     */
    private boolean updateLastTimeInstallationOrFailureChanged(ComputerUpdateStatus status,
            Date lastTimeChanged, Set<Long> installationRelevantUpdateIdSet) {
        // without a relevant id set every status is treated as relevant
        boolean changed = false;
        boolean isRelevant = (installationRelevantUpdateIdSet == null)
                || installationRelevantUpdateIdSet.contains(status.getId());
        if (status.getFailureReason() == null) {
            Date lastTimeInstallChanged = status.getLastTimeInstallChanged();
            // These three clauses together are a null-safe "not equal" test, so an unchanged time
            // is not rewritten.
            if (isRelevant && ((lastTimeInstallChanged != null && lastTimeChanged == null)
                    || (lastTimeInstallChanged == null && lastTimeChanged != null)
                    || (lastTimeInstallChanged != null
                    && !lastTimeInstallChanged.equals(lastTimeChanged)))) {
                status.setLastTimeInstallChanged(lastTimeChanged);
                changed = true;
            }
            if (status.getLastTimeFailureChanged() != null) {
                status.setLastTimeFailureChanged(null);
                changed = true;
            }
        } else if (isRelevant) {
            Date lastTimeFailureChanged = status.getLastTimeFailureChanged();
            // A null end time also counts as a difference here, so it clears an existing failure
            // time.
            if ((lastTimeFailureChanged == null && lastTimeChanged != null)
                    || (lastTimeFailureChanged != null
                            && !lastTimeFailureChanged.equals(lastTimeChanged))) {
                status.setLastTimeFailureChanged(lastTimeChanged);
                changed = true;
            }
        }
        return changed;
    }

    private boolean isMissing(EndpointUpdateStatus status) {
        // Treats ignored missing updates as missing too; a null status gives false.
        return EndpointUpdateStatus.MISSING == status
                || EndpointUpdateStatus.IGNORED_MISSING == status;
    }

    /**
     * A removal sends the status back to missing and drops its transaction id. The cache may store
     * it as ignored-missing instead. When precomputed from packages, this happens only if the
     * package evaluation already left it missing.
     */
    private void handleRemoved(boolean preProcessed, ComputerUpdateStatus status) {
        if (!preProcessed || isMissing(status.getStatus())) {
            computerPatchIdsCache.setStatusConsideringIgnored(status, EndpointUpdateStatus.MISSING);
            status.setTransactionId(null);
        }
    }

    /**
     * A precomputed status that is not INSTALLED means the reported packages did not satisfy the
     * advisory. If it is missing, it is recorded as INSTALL_FAILED with a lower-version log entry;
     * any other precomputed state is left alone. Otherwise the status becomes INSTALLED without a
     * failure. It takes the installation's transaction id only if it is relevant, has none yet and
     * the given id is non-empty.
     */
    private void handleInstalled(PatchInstallationDto installation, boolean preProcessed,
            ComputerUpdateStatus status, final String computerName,
            Set<Long> installationRelevantUpdateIdSet) {
        if ((preProcessed && EndpointUpdateStatus.INSTALLED != status.getStatus())) {
            if (isMissing(status.getStatus())) {
                // Report about lower version
                status.setFailure(EndpointUpdateFailureReason.INSTALL_FAILED);
                logService.logBySystemUser(LogLevel.ERROR,
                        Messages.message("pg_patch_installation_failed",
                                new String[] {computerName}),
                        Messages.message("pg_patch_version_lower", new String[] {
                                status.getUpdate().getTitle()}));
            }
        } else {
            status.setNotFailedStatus(EndpointUpdateStatus.INSTALLED);
            String transactionId = installation.getTransactionId();
            boolean validateComputerUpdateStatusInTheRange = (installationRelevantUpdateIdSet == null)
                    || (installationRelevantUpdateIdSet.contains(status.getId()));
            if (validateComputerUpdateStatusInTheRange && (status.getTransactionId() == null
                    && transactionId != null && !transactionId.isEmpty())) {
                status.setTransactionId(transactionId);
            }
        }
    }

    /**
     * The failure reason is always set. A MISSING status of a patch the cache reports as ignored
     * for this computer becomes IGNORED_MISSING, and any other status is written back unchanged.
     */
    private void setStatusFailure(ComputerUpdateStatus computerStatus,
            EndpointUpdateFailureReason reason) {

        computerStatus.setFailure(reason);

        EndpointUpdateStatus currentStatus = computerStatus.getStatus();
        // An IGNORED_MISSING status needs no cache lookup, since it is already in its ignored
        // form.
        if (EndpointUpdateStatus.IGNORED_MISSING != currentStatus
                && computerPatchIdsCache.isPatchIgnored(computerStatus.getComputer(),
                        computerStatus.getUpdate())) {
            computerStatus.setStatus(currentStatus == EndpointUpdateStatus.MISSING
                    ? EndpointUpdateStatus.IGNORED_MISSING : currentStatus);

        } else {
            computerStatus.setStatus(currentStatus);
        }
    }

    /**
     * Installations that report packages go through the package evaluation, which always counts as
     * precomputed. Others are resolved by patch identifier, and the patch path decides the flag.
     */
    private boolean getComputerUpdateStatuses(PgComputer comp, PatchInstallationDto installation,
            Map<UpdatePatch, ComputerUpdateStatus> updateToStatusInComp,
            Collection<ComputerUpdateStatus> statuses,
            Collection<ComputerUpdateStatus> shallowCopyOfStatusesBeforeUpdateCollection) {
        boolean statusCalculated = true;
        if (!installation.getEndpointPackages().isEmpty()) {
            calculateStatusesFromPackages(comp, installation, updateToStatusInComp, statuses,
                    shallowCopyOfStatusesBeforeUpdateCollection);
        } else {
            statusCalculated = getStatusesFromPatch(comp, installation, updateToStatusInComp,
                    statuses);
        }
        return statusCalculated;
    }

    private boolean getStatusesFromPatch(PgComputer comp, PatchInstallationDto installation,
            Map<UpdatePatch, ComputerUpdateStatus> updateToStatusInComp,
            Collection<ComputerUpdateStatus> statuses) {
        // Stays false except on the Solaris 11 path when an installed outcome marked the statuses
        // directly.
        boolean statusCalculated = false;
        // Attempt to obtain update by its ID
        List<UpdatePatch> updates = null;
        OsName osName = comp.getOsName();
        // SUSE 11 is matched exactly, while SUSE 12 and 15 are matched by OS family through
        // isOfOsType.
        if (OsName.LINUX_SUSE_11 == osName) {
            // Get updates by install ID
            updates = updatePatchRepository.findByInstallId(installation.getUpdateTargetId());
        } else if (osName.isOfOsType(OsName.LINUX_SUSE_12)
                || osName.isOfOsType(OsName.LINUX_SUSE_15)) {
            // Get updates by install ID
            updates = updatePatchRepository.findByInstallId(installation.getUpdateTargetId());
            // The exact install-id lookup found nothing, so updates are taken from statuses whose
            // install id matches the target with a like query. The target id is then appended to
            // each found update's install ids in memory.
            if (updates.isEmpty()) {
                updates = computerUpdateStatusRepository
                        .findByInstallIdLike(installation.getUpdateTargetId()).stream()
                        .map(ComputerUpdateStatus::getUpdate).distinct()
                        .collect(Collectors.toList());
                // add install id
                updates.forEach(u -> {
                    List<InstallId> installIds = u.getInstallId();
                    installIds.add(new InstallId().setUpdateId(u.getId())
                            .setInstallId(installation.getUpdateTargetId()));
                    u.setInstallId(installIds);
                });
            }
        } else if (OsName.SOLARIS_11 == osName) {
            // A null result means the outcome was not an installed one, so the update is looked up
            // by its uid as on other platforms.
            updates = setSolaris11Statuses(installation, updateToStatusInComp);
            if (updates == null) {
                UpdatePatch update =
                        updatePatchRepository.findByUpdateUid(installation.getUpdateTargetId());
                if (update != null) {
                    updates = Collections.singletonList(update);
                }
            } else {
                statusCalculated = true;
            }
        } else {
            UpdatePatch update =
                    updatePatchRepository.findByUpdateUid(installation.getUpdateTargetId());
            // For AIX, if the target id does not match an update uid, it is converted with
            // getOsTlSp and looked up again.
            if (update == null && osName.isOfOsType(OsName.ALL_AIX)) {
                update = updatePatchRepository.findByUpdateUid(
                        aixAdvisoryHelper.getOsTlSp(installation.getUpdateTargetId()));
            }

            if (update != null) {
                updates = Collections.singletonList(update);
            }
        }

        // When no update was found, statuses stays empty and the caller skips the entry; updates
        // with no status for this computer add null entries.
        if (updates != null) {
            for (UpdatePatch update : updates) {
                statuses.add(updateToStatusInComp.get(update));
            }
        }
        return statusCalculated;
    }

    /**
     * Works out statuses from package versions. It first evaluates the advisories of the reported
     * packages, keeping the highest version of each. It then re-evaluates every advisory that came
     * out INSTALLED against this computer's other installed packages of the same OS that the
     * installation did not report, so advisories spanning several packages take those into
     * account. Finally it copies the computed status and failure reason onto the stored status
     * objects.
     */
    private void calculateStatusesFromPackages(PgComputer comp, PatchInstallationDto installation,
            Map<UpdatePatch, ComputerUpdateStatus> updateToStatusInComp,
            Collection<ComputerUpdateStatus> statuses,
            Collection<ComputerUpdateStatus> shallowCopyOfStatusesBeforeUpdateCollection) {
        Collection<EndpointPackageDto> endpointPackages =
                advisoryMappingUtil.calculateHighestVersion(installation.getEndpointPackages());
        Map<String, ComputerUpdateStatus> updatesRelatedToPackages = new HashMap<>();

        // Packages with no OS are fetched once for all reported names and shared by every call;
        // the second pass passes an empty map instead.
        Map<String, List<ComputerPackage>> cachedPackagesByNameForNullOs =
                advisoryMappingUtil.getPackagesByNameForNullOs(endpointPackages.stream()
                        .map(EndpointPackageDto::getName).collect(Collectors.toList()));

        for (EndpointPackageDto endpointPackage : endpointPackages) {
            advisoryMappingUtil.setComplianceStatus(comp, endpointPackage, updatesRelatedToPackages,
                    (computer, advisory, pack, version) -> updateExists(computer, advisory, pack,
                            version),
                    cachedPackagesByNameForNullOs, null);
        }

        HashSet<String> operationPackageNames =
                endpointPackages.stream().map(EndpointPackageDto::getName)
                        .collect(Collectors.toCollection(HashSet::new));

        // Collectors.toMap throws IllegalStateException if the computer has two packages with the
        // same name.
        Map<String, ComputerPackage> installedPackages = comp.getPackages().stream().collect(
                Collectors.toMap(ComputerPackage::getName, Function.identity()));

        // Keeps advisories computed as INSTALLED, takes their packages for this computer's OS, and
        // keeps the distinct names the computer has installed but the installation did not report.
        // Each becomes a DTO with the installed version and creation time as a UTC string, or null
        // build time if none.
        List<EndpointPackageDto> packagesToReview =
                updatesRelatedToPackages.values().stream().filter(
                        cus -> cus.getStatus() == EndpointUpdateStatus.INSTALLED).flatMap(
                                cus -> cus.getUpdate().getPackages().stream())
                        .filter(pkg -> pkg.getOsName() == comp.getOsName())
                        .map(ComputerPackage::getName).distinct()
                        .filter(pkgName -> installedPackages.get(pkgName) != null).filter(
                                pkgName -> !operationPackageNames.contains(pkgName)).map(
                                        pkgName -> {
                                            ComputerPackage pkg = installedPackages.get(pkgName);
                                            return new EndpointPackageDto().setName(pkgName)
                                                    .setVersion(pkg.getVersion()).setBuildTime(
                                                            pkg.getCreationTime() != null
                                                                    ? timeService
                                                                            .dateToStringWithTimeZone(
                                                                                    pkg.getCreationTime(),
                                                                                    "UTC")
                                                                    : null);
                                        }).collect(Collectors.toList());

        packagesToReview.forEach(
                packageToReview -> advisoryMappingUtil.setComplianceStatus(comp, packageToReview,
                        updatesRelatedToPackages,
                        (computer, advisory, pack, version) -> updateExists(computer, advisory, pack,
                                version),
                        Collections.emptyMap(), null));

        // here we have updates in memory statuses, hence, we can take existing ComputerUpdatesStatuses from
        // updateToStatusInComp and set them into statuses as result
        updatesRelatedToPackages.values().forEach(cus -> {
            // Only updates that already have a stored status for this computer are applied; the
            // others are logged and skipped.
            ComputerUpdateStatus attached = updateToStatusInComp.get(cus.getUpdate());
            if (attached == null) {
                logger.warn(
                        "Does not exist persisted update status for computer: {} and update {}",
                        comp, cus.getUpdate());
            } else {
                // Change tracking is cleared first, so hasChanges later reflects only what the
                // computation set. The copy taken right after keeps the values before the change
                // for the relevance check in updateComputerCompliance.
                attached.clearChanges();
                shallowCopyOfStatusesBeforeUpdateCollection.add(attached.getShallowCopy());
                // The failure reason is copied as computed, so a null reason clears an earlier
                // failure.
                computerPatchIdsCache.setStatusConsideringIgnored(attached, cus.getStatus())
                        .setFailure(cus.getFailureReason());
                statuses.add(attached);
            }
        });
    }

    @SuppressWarnings("unused")
    private boolean updateExists(PgComputer computer, UpdatePatch advisory, ComputerPackage pack,
            String version) {
        return updatesService.getUpdateStatus(computer, advisory) != null;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public ComputerPatch findPatchByComputerIdAndRemediationPlan(Long serverId, Long remediationId,
            String patchStatus) {
        ComputerPatch computerPatch = createComputerPatch(serverId, patchStatus);
        List<UpdatePatch> updatePatches;
        if (remediationId == null) {
            updatePatches = updatePatchRepository.findUpdatesByComputer(serverId, patchStatus);
        } else {
            updatePatches = updatePatchRepository.findUpdatesByComputerAndRemediationPlan(serverId,
                    remediationId, patchStatus);
        }
        computerPatch.setUpdatePatches(updatePatches);
        return computerPatch;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public ComputerCompliance findByComputerAndRemediationPlan(PgComputer computer,
            RemediationPlan plan) {
        // The repository can return several rows for one computer and plan; all of them go to the
        // calculator, which decides the one returned.
        return computerComplianceCalculator.getFirstAndRemoveDuplicates(
                computerComplianceRepository.findByComputerAndRemediationPlan(computer, plan));
    }

    @PermitAll
    @Transactional
    public ComputerCompliance saveOrUpdate(ComputerCompliance computerCompliance) {
        // Validate.notNull throws NullPointerException with this message for a null argument.
        Validate.notNull(computerCompliance, "Computer compliance object cannot be null");
        return computerComplianceRepository.save(computerCompliance);
    }

    @Override
    @PermitAll
    @Transactional
    public void onComputersAdd(List<PgComputer> added) {
        // A null list throws NullPointerException. Computers that already have compliance rows are
        // skipped inside onComputerNew, so repeated calls add no rows.
        Validate.notNull(added, "List of computers cannot be NULL");
        for (PgComputer c : added) {
            onComputerNew(c);
        }
    }

    @Override
    @PermitAll
    @Transactional
    public void onComputersDelete(List<PgComputer> removed) {
        // Null or empty input is a no-op.
        if (removed == null || removed.isEmpty())
            return;

        computerComplianceRepository.deleteByComputerIn(removed);
    }

    @Override
    @Transactional
    @PermitAll
    public void processComputersMaintenanceWindowChange(List<PgComputer> changed) {
        for (PgComputer computer : changed) {
            // The change flag is removed after handling, so later checks of this computer's change
            // set no longer see the maintenance window change.
            if (computer.propertyChanged("maintenanceWindow")) {
                onSuspensionConditionChanged(computer);
                computer.getChanges().remove("maintenanceWindow");
            }
        }
    }

    @Override
    @Transactional
    @PermitAll
    public void processComputersGroupChange(List<PgComputer> changed) {
        // Unlike the maintenance window and force-calculation handlers, the group change flag is
        // left in the change set.
        changed.stream().filter(c -> c.propertyChanged("group")).forEach(this::calculateCompliance);
    }

    @Override
    @Transactional
    @PermitAll
    public void calculateCompliance(Long computerId) {
        // A null id only logs a warning; otherwise the id is passed to the compliance worker.
        if (computerId == null) {
            logger.warn("Computer id is NULL for compliance calculation");
            return;
        }

        complianceWorker.addAndProcess(computerId);
    }

    @Override
    @Transactional
    @PermitAll
    public void calculateCompliance(PgComputer computer) {
        // A null computer only logs a warning; otherwise its id is passed to the compliance
        // worker.
        if (computer == null) {
            logger.warn("Computer id is NULL for compliance calculation");
            return;
        }

        this.calculateCompliance(computer.getId());
    }

    @PermitAll
    @Transactional
    public void onComputerNew(PgComputer computer) {
        // Returns early if any compliance row exists, so each computer gets its default rows only
        // once. Otherwise it creates two rows without a remediation plan: RP_ALL_NOT_NEW and ALL.
        // Both share one suspension value and sync time and start with zeroed counters.
        if (!computerComplianceRepository.findByComputer(computer).isEmpty())
            return;

        Validate.notNull(computer, "Computer cannot be NULL");
        Date now = timeService.readCurrentDate();

        int suspension = computerComplianceCalculator.resolveSuspensionNum(computer);

        ComputerCompliance computerCompliance =
                new ComputerCompliance().setType(ComputerComplianceType.RP_ALL_NOT_NEW)
                        .setComputer(computer).setRemediationPlan(null).setSuspension(suspension)
                        .setLastSyncTime(now).initCountersWithZero();
        this.saveOrUpdate(computerCompliance);

        computerCompliance = new ComputerCompliance().setType(ComputerComplianceType.ALL)
                .setComputer(computer).setRemediationPlan(null).setSuspension(suspension)
                .setLastSyncTime(now).initCountersWithZero();
        this.saveOrUpdate(computerCompliance);

    }

    @PermitAll
    @Transactional
    public void onSuspensionConditionChanged(PgComputer computer) {
        // The suspension is resolved once and written, with a fresh sync time, onto every
        // compliance row of the computer.
        int suspension = computerComplianceCalculator.resolveSuspensionNum(computer);
        for (ComputerCompliance compliance : computerComplianceRepository
                .findByComputer(computer)) {
            compliance.setSuspension(suspension).setLastSyncTime(timeService.readCurrentDate());
        }
    }

    /**
     * Throws IllegalArgumentException when the computer has no endpoint server, so no
     * ComputerPatch is built for it.
     */
    private ComputerPatch createComputerPatch(Long serverId, String patchInstalledStatus) {

        ComputerPatch computerPatch = new ComputerPatch();
        PgComputer computer = computerService.readById(serverId);
        if (computer.getEndpointServer() == null)
            throw new IllegalArgumentException("The computer was deleted: " + computer);
        computerPatch.setComputer(computer);
        computerPatch.setInstalledStatus(patchInstalledStatus);
        return computerPatch;
    }

    @Override
    @PermitAll
    @Transactional
    public void deleteAllByComputerManagementAndEmptyParsers(ComputerManagement computerManagement) {
        // Null is a no-op; otherwise the repository receives the management value's toString form.
        if(computerManagement == null) {
            return;
        }

        computerComplianceRepository
                .deleteAllByComputerManagementAndEmptyParsers(computerManagement.toString());
    }

    @Override
    @PermitAll
    @Transactional
    public void forceComplianceCalcByProperty(List<PgComputer> changed) {
        for (PgComputer comp : changed) {
            // Each flagged computer is queued for recalculation, and the flag is removed so later
            // checks of its change set skip it.
            if (comp.propertyChanged("forceComplianceCalc")) {
                this.calculateCompliance(comp);
                comp.getChanges().remove("forceComplianceCalc");
            }
        }
    }
    
    /**
     * Returns null for any outcome other than the three installed ones. For those, every update of
     * this computer that ranks at or below the reported target id under TextNumberComparator is
     * counted as installed. Its stored status is set to INSTALLED here and the update is returned.
     */
    private List<UpdatePatch> setSolaris11Statuses(PatchInstallationDto installation, Map<UpdatePatch, ComputerUpdateStatus> updateToStatusInComp) {
        String status = installation.getStatus();
        if (!"installed".equals(status) && !"installed_pending_reboot".equals(status)
                && !"already_installed".equals(status)) {
            return null;
        }

        List<UpdatePatch> updates = new LinkedList<>();
        updateToStatusInComp.forEach((key, value) -> {
            final boolean installed =
                    new TextNumberComparator().compare(installation.getUpdateTargetId(), key.getUpdateUid()) >= 0;
            if (installed) {
                value.setStatus(EndpointUpdateStatus.INSTALLED);
                updates.add(key);
            }
        });

        return updates;
    }

    @Transactional
    @PermitAll
    public List<ComputerUpdateStatus> findByInstallIdLike(String installId) {
        return computerUpdateStatusRepository.findByInstallIdLike(installId);
    }
}
