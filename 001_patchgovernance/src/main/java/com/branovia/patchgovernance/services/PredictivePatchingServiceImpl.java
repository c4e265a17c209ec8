/*
 * Builds the predictive patching summary for the logged-in user. calculatePredictivePatching
 * narrows the computer groups to the user's scope, and optionally to the remediation plans the
 * user may read. It then obtains three things: the relevant computers, the ids of computers still
 * applicable (not compliant), and a patch count. fillApplicableComputers turns these into one DTO
 * per computer, flags computers that require attention inside the maintenance window, and tallies
 * counts per saved-filter group and per OS name. Success rates are derived from those tallies at
 * the end. Dependencies arrive through Spring setter injection; most setters return this for
 * chaining.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.management.maintenancewindow.DateRangeMwCalculator;
import com.branovia.management.maintenancewindow.MaintenanceWindowCalculator;
import com.branovia.management.maintenancewindow.StartNowMwCalculator;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.ConcurrentRpAccess;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.dtos.predictivepatching.PredictivePatchingComputerDto;
import com.branovia.patchgovernance.dtos.predictivepatching.PredictivePatchingDto;
import com.branovia.patchgovernance.dtos.predictivepatching.PredictivePatchingGroupDto;
import com.branovia.patchgovernance.dtos.predictivepatching.PredictivePatchingOsDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class PredictivePatchingServiceImpl implements PredictivePatchingService {

    private ComputerUpdateStatusRepository ppRepo;
    private RequireAttentionHelper requireAttentionHelper;
    private PgComputerService computerService;
    private RemediationService remediationService;
    private ConcurrentRpAccess rpAccess;
    private ComputerGroupsService computerGroupsService;
    private AuthorizationService authorizationService;


    @Autowired
    public PredictivePatchingServiceImpl setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
        return this;
    }

    @Autowired
    public PredictivePatchingServiceImpl setComputerGroupsService(ComputerGroupsService computerGroupsService) {
        this.computerGroupsService = computerGroupsService;
        return this;
    }

    @Autowired
    public void setRpAccess(ConcurrentRpAccess rpAccess) {
        this.rpAccess = rpAccess;
    }

    @Autowired
    public PredictivePatchingServiceImpl setComputerService(PgComputerService computerService) {
        this.computerService = computerService;
        return this;
    }

    @Autowired
    public PredictivePatchingServiceImpl setRequireAttentionHelper(RequireAttentionHelper requireAttentionHelper) {
        this.requireAttentionHelper = requireAttentionHelper;
        return this;
    }

    @Autowired
    public PredictivePatchingServiceImpl setRemediationService(RemediationService remediationService) {
        this.remediationService = remediationService;
        return this;
    }

    @Autowired
    public PredictivePatchingServiceImpl setPpRepo(ComputerUpdateStatusRepository ppRepo) {
        this.ppRepo = ppRepo;
        return this;
    }

    @Override
    @PermitAll
    @Transactional(readOnly = true)
    public PredictivePatchingDto calculatePredictivePatching(String os, List<Long> groupsIdsParam, List<Long> rpIdsParam, Long startTime, Long endTime) throws PermissionException {

        // Null or empty os means no OS filter and is passed on as null; an unknown name makes
        // OsFamily.valueOf throw IllegalArgumentException.
        final OsFamily osFamily = StringUtils.isEmpty(os) ? null : OsFamily.valueOf(os.toUpperCase());

        PredictivePatchingDto dto = new PredictivePatchingDto();
        Set<ComputerGroup> groupsByUserScope = computerGroupsService.readGroupsByUserScope();

        // With no groups in the user's scope, the DTO is returned with its default values.
        if (groupsByUserScope == null || groupsByUserScope.isEmpty()) return dto;

        final Set<Long> groupsIdsByUserScope = groupsByUserScope.stream().map(ComputerGroup::getId)
                .collect(Collectors.toSet());

        Collection<Long> groupsIds;
        // Requested groups are intersected with the scope, e.g. request {1, 5} with scope {1, 2}
        // gives {1}. If nothing survives, the empty DTO is returned; an absent or empty request
        // uses the whole scope.
        if (groupsIdsParam != null && !groupsIdsParam.isEmpty()) {
            groupsIds = groupsIdsParam.stream().filter(groupsIdsByUserScope::contains).collect(Collectors.toSet());
            if (groupsIds.isEmpty()) {
                return dto;
            }
        } else {
            groupsIds = groupsIdsByUserScope;
        }

        List<PgComputer> relevantComps;
        Set<Long> applicableComps;
        long patchesCnt;

        if (rpIdsParam != null && !rpIdsParam.isEmpty()) {
            // Plan ids are de-duplicated and kept only if reading the plan does not throw
            // PermissionException. Other exceptions still propagate.
            Set<Long> rpIds = new HashSet<>(rpIdsParam).stream().filter(rpId -> {
                try {
                    this.remediationService.getRemediationPlanById(rpId);
                    return true;
                } catch (PermissionException ignored) {
                    return false;
                }
            }).collect(Collectors.toSet());
            // If the user may read none of the requested plans, the empty DTO is returned.
            if (rpIds.isEmpty()) {
                return dto;
            }

            // With plans given, the group set becomes the union of all the plans' groups,
            // replacing the scope-filtered set built above.
            Set<Long> uniqueValues = new HashSet<>();
            for (Long rpId : rpIds) {
                List<ComputerGroup> computerGroups = this.remediationService.getComputerGroups(rpId);
                for (ComputerGroup computerGroup : computerGroups) {
                    uniqueValues.add(computerGroup.getId());
                }
            }
            groupsIds = uniqueValues;

            boolean hasRpWithoutRemediationCycle = false;

            List<UpdatePatch> relevantPatches = new LinkedList<>();

            for (Long rpId : rpIds) {
                this.rpAccess.waitAndClearRp(rpId);
                RemediationPlan plan = this.remediationService.getRemediationPlanById(rpId);
                // A plan that reads back as null contributes no patches and does not set the flag.
                if (plan == null) continue;

                RemediationCycle cycle = plan.getRemediationCycle();
                // One plan lacking a cycle, or whose cycle has no steps, switches the whole
                // calculation to the group-based branch below.
                if (cycle == null || !this.remediationService.hasRemediationCycleSteps(cycle.getId())) {
                    hasRpWithoutRemediationCycle = true;
                }

                // Statuses are split into approved for install or remove (TRUE) and everything
                // else (FALSE).
                Map<Boolean, List<RemediationPlanUpdateStatus>> activeStatusesMap = this.remediationService.getRemediationPlanUpdates(rpId).stream()
                        .collect(Collectors.partitioningBy(rpus -> rpus.getApprovalStatus() == ApprovalStatus.APPROVED_INSTALL || rpus.getApprovalStatus() == ApprovalStatus.APPROVED_REMOVE));
                // If a plan has any approved status, only the approved patches count. Otherwise
                // all its non-declined patches count. For example, {A approved, B declined, C
                // other} yields A only, while {B declined, C other} yields C.
                if (activeStatusesMap.get(Boolean.TRUE).isEmpty()) {
                    relevantPatches.addAll(activeStatusesMap.get(Boolean.FALSE).stream()
                            .filter(rpus -> rpus.getApprovalStatus() != ApprovalStatus.DECLINED)
                            .map(RemediationPlanUpdateStatus::getUpdatePatch)
                            .collect(Collectors.toList()));
                } else {
                    relevantPatches.addAll(activeStatusesMap.get(Boolean.TRUE).stream().map(RemediationPlanUpdateStatus::getUpdatePatch).collect(Collectors.toList()));
                }
            }

            if (hasRpWithoutRemediationCycle) {//it indicates that the computers to attach to computerUpdates are by a group and not by RPs
                // The count is the size of the collected list, so a patch listed by two plans is
                // counted twice.
                patchesCnt = relevantPatches.size();
                relevantComps = this.computerService.readManagedRelevantByGroupsAndPatches(groupsIds, relevantPatches);
                applicableComps = this.computerService.readManagedApplicableByRpsGroupsAndPatches(rpIds, groupsIds, relevantPatches);
            } else {
                // When every plan has a stepped cycle, computers come straight from the plans.
                // Patches are counted in the repository for MISSING or INSTALLED endpoint
                // statuses, filtered by OS family, groups and plans.
                relevantComps = this.computerService.readAllManagedRelevantByRpIds(rpIds);
                applicableComps = this.computerService.readAllManagedApplicableByRpIds(rpIds);
                patchesCnt = ppRepo.countManagedPatchesByOsFamilyGroupsAndEndpointUpdateStatuses(osFamily, groupsIds, rpIds,
                        new EndpointUpdateStatus[]{EndpointUpdateStatus.MISSING, EndpointUpdateStatus.INSTALLED});
            }
        } else {
            // Without plans, computers and the patch count depend only on OS family and groups;
            // null is passed for the plan ids.
            relevantComps = this.computerService.readManagedRelevantByOsFamilyAndGroupsIds(osFamily, groupsIds);
            applicableComps = this.computerService.readManagedApplicableByOsFamilyAndGroupsIds(osFamily, groupsIds);
            patchesCnt = ppRepo.countManagedPatchesByOsFamilyGroupsAndEndpointUpdateStatuses(osFamily, groupsIds, null,
                    new EndpointUpdateStatus[]{EndpointUpdateStatus.MISSING, EndpointUpdateStatus.INSTALLED});
        }

        dto.setApplicablePatchesNum(patchesCnt);
        // The patch count is set before this call, so it is kept even when there are no relevant
        // computers.
        fillApplicableComputers(relevantComps, applicableComps, dto, groupsIds, startTime, endTime);

        return dto;
    }

    private void fillApplicableComputers(List<PgComputer> relevantComps, Set<Long> applicableComps, PredictivePatchingDto dto,
                                         Collection<Long> groupsIds, Long startTime, Long endTime) {
        // A null or empty computer list leaves computers, groups, OS entries and rates at their
        // defaults.
        final int relevantCompsNum = relevantComps == null ? 0 : relevantComps.size();
        if (relevantCompsNum == 0) return;

        dto.setApplicableComputersNum(relevantCompsNum);
        Map<Long, PredictivePatchingGroupDto> groups = new HashMap<>();
        // The logged-in user's id decides which private saved filters are counted in fillGroup.
        final AppUser appUser = this.authorizationService.readLoggedInUser();

        Map<OsName, PredictivePatchingOsDto> osNames = new HashMap<>();
        List<PredictivePatchingComputerDto> computerDtos = new ArrayList<>();
        dto.setComputers(computerDtos);
        int requireAttentionNum = 0;

        for (PgComputer comp : relevantComps) {
            RequireAttentionComplianceDto requireAttentionComplianceDto = new RequireAttentionComplianceDto();
            // The window runs from startTime to endTime only when both are given; otherwise it
            // starts now.
            MaintenanceWindowCalculator mwCalculator = startTime != null && endTime != null
                    ? new DateRangeMwCalculator(new Date(startTime), new Date(endTime))
                    : new StartNowMwCalculator();

            // A computer counts as compliant when its id is not in the applicable set.
            boolean isCompliant = !applicableComps.contains(comp.getId());
            // Short-circuiting means compliant computers are never checked, so their attention DTO
            // stays empty and they never count as requiring attention.
            boolean isRequireAttention = !isCompliant && this.requireAttentionHelper.fillRequireAttentionDto(comp, requireAttentionComplianceDto, null, false, mwCalculator);

            if (isRequireAttention) {
                requireAttentionNum++;
            }

            PredictivePatchingComputerDto cdto = new PredictivePatchingComputerDto();
            computerDtos.add(cdto);

            cdto.setName(comp.getEndpointName());
            cdto.setIp(comp.getIpAddress());
            cdto.setRequireAttention(requireAttentionComplianceDto);

            // Group and OS tallies are updated before the flags below are moved out of the
            // attention DTO.
            fillGroup(groups, comp, isRequireAttention, cdto, appUser.getId(), groupsIds);
            fillOs(osNames, comp, isRequireAttention, cdto);

            // The low disk space and updating-group counts are turned into booleans on the
            // computer DTO and zeroed in the attention DTO.
            if (requireAttentionComplianceDto.getLowDiskSpace() > 0) {
                cdto.setLowDiskSpace(true);
                requireAttentionComplianceDto.setLowDiskSpace(0);
            }

            if (requireAttentionComplianceDto.getUpdatingEndpointGroup() > 0) {
                cdto.setUpdatingEndpointGroup(true);
                requireAttentionComplianceDto.setUpdatingEndpointGroup(0);
            }
        }

        // A null comparator sorts by the DTO's natural ordering.
        computerDtos.sort(null);

        dto.setRequireAttentionNum(requireAttentionNum);
        // The float cast avoids integer division: with 10 computers and 3 requiring attention, the
        // rate is 1 - 0.3 = 0.7. With none requiring attention, it is exactly 1.
        dto.setSuccessRate(requireAttentionNum == 0 ? 1f : 1 - ((float) requireAttentionNum / relevantCompsNum));
        fillGroups(dto, groups);
        fillOss(dto, osNames);
    }

    /**
     * Computers without an OS name are left out of the OS tallies, and their DTO keeps its default
     * OS id.
     */
    private void fillOs(Map<OsName, PredictivePatchingOsDto> osNames, PgComputer comp, boolean isRequireAttention, PredictivePatchingComputerDto cdto) {
        OsName osName = comp.getOsName();
        if (osName != null) {
            // The OS id is the enum ordinal, so reordering OsName changes the ids the client sees.
            cdto.setOsId(osName.ordinal());

            PredictivePatchingOsDto osDto = osNames.get(osName);
            if (osDto == null) {
                osDto = new PredictivePatchingOsDto();
                osDto.setName(osName.getName());
                osDto.setId(osName.ordinal());
                osNames.put(osName, osDto);
            }
            if (isRequireAttention) {
                osDto.requireAttentionNum++;
            }
            // Every entry is created here and incremented at once, so applicableNum is at least 1
            // when fillOss divides by it.
            osDto.applicableNum++;
        }
    }

    /**
     * Tallies are keyed by saved-filter id, not group id. A computer adds the filter id to its DTO
     * and counts once for each qualifying group.
     */
    private void fillGroup(Map<Long, PredictivePatchingGroupDto> groups, PgComputer comp,
                           boolean isRequireAttention, PredictivePatchingComputerDto cdto,
                           Long userID, Collection<Long> relevantGlobalGroupsIds) {
        comp.getGroups().stream().forEach(group -> {
            SavedFilter savedFilter = group.getSavedFilter();
            // A group without a saved filter has no smart group to count under.
            if (savedFilter == null) {
                return;
            }

            // Private filters count only for their creator, and global filters only when the group
            // is in the selected group set. Filters of any other type always count.
            boolean notRelevantPrivateGroup = SavedFilterType.PRIVATE.equals(savedFilter.getType()) && !userID.equals(savedFilter.getCreator().getId());
            boolean notRelevantGlobalGroup = SavedFilterType.GLOBAL.equals(savedFilter.getType()) && !relevantGlobalGroupsIds.contains(group.getId());
            if (notRelevantPrivateGroup || notRelevantGlobalGroup) {
                return;
            }

            cdto.getSmartGroupIds().add(savedFilter.getId());
            addGroupToMap(groups, isRequireAttention, savedFilter);
        });
    }

    private void addGroupToMap(Map<Long, PredictivePatchingGroupDto> groups, boolean isRequireAttention, SavedFilter savedFilter) {
        // The map entry is created on the first computer seen with this filter; later computers
        // only increment its counters.
        PredictivePatchingGroupDto groupDto = groups.computeIfAbsent(savedFilter.getId(),
                id -> new PredictivePatchingGroupDto()
                        .setName(savedFilter.getName())
                        .setId(savedFilter.getId()));
        if (isRequireAttention) {
            groupDto.requireAttentionNum++;
        }
        // applicableNum is incremented on every call, so it is at least 1 and the rate division in
        // fillGroups never divides by zero.
        groupDto.applicableNum++;
    }

    private void fillGroups(PredictivePatchingDto dto, Map<Long, PredictivePatchingGroupDto> groups) {
        List<PredictivePatchingGroupDto> groupsList = new ArrayList<>(groups.values());
        groupsList.sort(null);
        dto.setGroups(groupsList);
        groupsList.forEach(d -> {
            // Rates are set after the list is attached to the DTO; this works because the list
            // holds the same objects being updated.
            d.successRate = d.requireAttentionNum == 0 ? 1f : 1 - ((float) d.requireAttentionNum / d.applicableNum);
        });
    }

    private void fillOss(PredictivePatchingDto dto, Map<OsName, PredictivePatchingOsDto> osNames) {
        List<PredictivePatchingOsDto> oss = new ArrayList<>(osNames.values());
        oss.sort(null);
        dto.setOss(oss);
        oss.forEach(d -> {
            d.successRate = d.requireAttentionNum == 0 ? 1f : 1 - ((float) d.requireAttentionNum / d.applicableNum);
        });
    }
}
