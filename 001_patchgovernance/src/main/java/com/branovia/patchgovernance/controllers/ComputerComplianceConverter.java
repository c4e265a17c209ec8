/*
 * Builds compliance DTOs for patch-governance views from compliance and patch entities. The first
 * convertToDto assembles one computer's row: endpoint connection and task counters, patch counts,
 * group names filtered by the caller's scope, tags, and vulnerability scan counters from
 * getScansCnt. When asked, it also adds the next maintenance-window slot. The second convertToDto
 * overload turns a ComputerPatch into a per-computer patch list, and toReportByOsDto reduces a
 * compliance record to an OS name and a compliance ratio. Collaborators arrive through the
 * constructor and sit in final fields, so instances hold no per-call state.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.commons.jpa.JpaUtil;
import com.branovia.core.tags.utils.TagConverter;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.model.ComputerGroup;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.SavedFilterType;
import com.branovia.model.shared.VLinkState;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.dtos.ComputerPatchDto;
import com.branovia.patchgovernance.dtos.ComputerPatchesDto;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.dtos.VulnerabilityScanDto;
import com.branovia.patchgovernance.dtos.compliance.ComputerComplianceDto;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerPatch;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.Product;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.repositories.PgVulnerabilityParserRepository;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.reports.dto.ComputerComplianceReportByOsDto;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComputerComplianceConverter {

    private final RequireAttentionHelper requireAttentionHelper;
    private final PgVulnerabilityParserRepository vulnerabilityParserRepository;
    private final MaintenanceWindowService maintenanceWindowService;
    private final PgComputerService computerService;
    private final TimeService timeService;
    private final TagConverter tagConverter;

    @Autowired
    public ComputerComplianceConverter(
            RequireAttentionHelper requireAttentionHelper,
            PgVulnerabilityParserRepository vulnerabilityParserRepository,
            MaintenanceWindowService maintenanceWindowService,
            PgComputerService computerService,
            final TimeService timeService,
            final TagConverter tagConverter) {
        this.requireAttentionHelper = requireAttentionHelper;
        this.vulnerabilityParserRepository = vulnerabilityParserRepository;
        this.maintenanceWindowService = maintenanceWindowService;
        this.timeService = timeService;
        this.computerService = computerService;
        this.tagConverter = tagConverter;
    }

    /**
     * Maps one ComputerCompliance to a ComputerComplianceDto; the computer, its OS name and the
     * last sync time must be non-null. countersSupplier is called only when the computer has an
     * endpoint server. pgVulnerabilityParsers limits which parsers appear in the scan counts.
     * remediationPlanId acts only as a switch: when null, the compliance's remediation plan is
     * ignored for attention flags and maintenance-window choice. endpointServerIds marks the
     * endpoint as WSUS or replica.
     */
    public ComputerComplianceDto convertToDto(ComputerCompliance computerCompliance,
                                              Function<Long, Map<AutomationTaskActivityState, Integer>> countersSupplier,
                                              Map<String, PgVulnerabilityParser> pgVulnerabilityParsers,
                                              Long remediationPlanId,
                                              final boolean getMaintenanceWindow,
                                              final boolean overallCompliance,
                                              UserEndpointsScope groupScope,
                                              Set<Long> endpointServerIds) {
        PgComputer computer = computerCompliance.getComputer();
        Map<AutomationTaskActivityState, Integer> counters;

        EndpointServer endpointServer = computer.getEndpointServer();
        ComputerComplianceDto computerComplianceDto = new ComputerComplianceDto();

        // Without an endpoint server, the endpoint id, connected flag, start time, task counters
        // and WSUS flag all stay unset.
        if (endpointServer != null) {
            computerComplianceDto.setEndpointServerId(endpointServer.getId());
            counters = countersSupplier.apply(endpointServer.getId());
            computerComplianceDto.setConnected(endpointServer.getVlinkState() == VLinkState.CONNECTED);
            if (endpointServer.getHardwareState() != null) {
                computerComplianceDto.setMachineStartTime(endpointServer.getHardwareState().getMachineStartTime());
            }
        } else {
            counters = null;
        }

        // The supplier may return null, which leaves the task counts unset; a state missing from
        // the map counts as 0.
        if (counters != null) {
            computerComplianceDto
                    .setNumPendingTasks(counters.getOrDefault(AutomationTaskActivityState.PENDING, 0))
                    .setNumRunningTasks(counters.getOrDefault(AutomationTaskActivityState.IN_PROGRESS, 0))
                    .setNumCompletedTasks(counters.getOrDefault(AutomationTaskActivityState.COMPLETED, 0));
        }
        // With overallCompliance the limited not-installed count is used, the same choice
        // toReportByOsDto makes, so list and report agree.
        computerComplianceDto.setNotInstalledCount(overallCompliance ?
                computerCompliance.getNotInstalledLimitedCount() : computerCompliance.getNotInstalledCount());
        computerComplianceDto.setInstalledCount(computerCompliance.getInstalledCount());
        computerComplianceDto.setGroupStatus(computer.getGroupStatus());
        computerComplianceDto.setName(computer.getEndpointName());
        computerComplianceDto
                .setId(computer.getId())
                .setIp(computer.getIpsFromEpOrOwn());
        // A group's saved filter is shown if the scope manages smart groups and the filter is
        // GLOBAL, or the user created it, or its id is among the scope's saved filters. Groups
        // without a saved filter are dropped, and a null group collection gives a null list rather
        // than an empty one.
        computerComplianceDto.setComputerGroups(computer.getGroups() == null ? null :
                computer.getGroups().stream()
                        .map(ComputerGroup::getSavedFilter)
                        .filter(Objects::nonNull)
                        .filter(sf -> (groupScope.managesSmartGroups() && sf.getType() == SavedFilterType.GLOBAL) ||
                                groupScope.getUserId() == sf.getCreator().getId() ||
                                groupScope.getSavedFilters().contains(sf.getId()))
                        .map(SavedFilter::getName)
                        .collect(Collectors.toList()));
        computerComplianceDto.setComputerOs(computer.getOsName().toString());
        computerComplianceDto.setRemediationPlanId(computerCompliance.getRemediationPlan() == null ? null : computerCompliance.getRemediationPlan().getId());
        computerComplianceDto
                .setLastScannedTime(computerCompliance.getLastSyncTime().getTime());
        computerComplianceDto.setFailedCount(computerCompliance.getFailedCount());
        computerComplianceDto.setNexposeCompliance(computer.getNexposeComputerCompliance());
        computerComplianceDto.setTenableScCompliance(computer.getTenableScComputerCompliance());
        computerComplianceDto.setHasSuspension(computerCompliance.getSuspension());

        computerComplianceDto.setManagedBy(computer.getComputerManagement());
        computerComplianceDto.setMaintenanceWindowId(computer.getMaintenanceWindow() == null ? null
                : computer.getMaintenanceWindow().getId());
        computerComplianceDto.setVulnerabilityScan(getScansCnt(computer, pgVulnerabilityParsers));

        RequireAttentionComplianceDto requireAttentionComplianceDto = new RequireAttentionComplianceDto();
        // The plan is passed on only when a remediationPlanId was given, so with a null id an
        // emergency plan never selects the emergency window below.
        RemediationPlan remediationPlan = remediationPlanId == null ? null : computerCompliance.getRemediationPlan();
        // Fills requireAttentionComplianceDto in place; the filled object is then attached to the
        // result.
        requireAttentionHelper.fillRequireAttentionDto(computer, requireAttentionComplianceDto, remediationPlan, true, null);
        computerComplianceDto.setRequireAttentionCompliance(requireAttentionComplianceDto)
                .setTags(computerService.getTags(computer).stream().map(t->tagConverter.apply(t)).collect(Collectors.toList()));
        if (endpointServer != null) {
            computerComplianceDto.setWsusOrReplica(endpointServerIds.contains(endpointServer.getId()));
        }
        if (getMaintenanceWindow) {
            // An emergency plan takes its window from requireAttentionHelper; otherwise the
            // computer's own maintenance window is used, which may be null and then skips this
            // block.
            MaintenanceWindow mw = remediationPlan != null && remediationPlan.isEmergencyPlan() ?
                    requireAttentionHelper.getEmergencyMaintenanceWindow(computer, remediationPlan)
                    : computer.getMaintenanceWindow();
            if (mw != null) {
                // Runs before the next-slot start and end are read, so those reads see any update
                // it makes.
                maintenanceWindowService.updateNextTimeSlotIfNeeded(mw);
                List<ScheduleTime> scheduleTimes = maintenanceWindowService.getScheduleTimes(mw);
                boolean hasAllTime = scheduleTimes.stream().anyMatch(t -> t.getScheduleEntry().getRepeatType() == RepeatTypeEnum.allTime);

                Date start = mw.getNextTimeSlotStart(), end = mw.getNextTimeSlotEnd();
                String timezone = mw.getTimeZone();
                String nextTimeSlotStart = start == null ? null : timeService.dateToStringWithTimeZone(start, timezone);
                // If any schedule entry repeats allTime, the end is the literal "Never" whatever
                // the stored end is. Both times are formatted in the window's own time zone, which
                // is also returned.
                String nextTimeSlotEnd = hasAllTime ? "Never" :
                        end == null ? null : timeService.dateToStringWithTimeZone(end, timezone);

                computerComplianceDto.setNextTimeSlotStart(nextTimeSlotStart);
                computerComplianceDto.setNextTimeSlotEnd(nextTimeSlotEnd);
                computerComplianceDto.setTimezone(timezone);
            }
        }
        return computerComplianceDto;
    }

    /**
     * Returns null when the computer has no parsers; otherwise returns one entry per parser whose
     * name is a key in pgVulnerabilityParsers. Total comes from the origins counters and needed
     * from the needed counters, and a parser with no counter row reports 0. Example: parsers A and
     * B, map holds only A, origin rows (A,12),(C,3), no needed rows gives one entry A with total
     * 12 and needed 0.
     */
    public VulnerabilityScanDto[] getScansCnt(final PgComputer computer, final Map<String, PgVulnerabilityParser> pgVulnerabilityParsers) {
        Set<PgVulnerabilityParser> parsers = computer.getParsers();
        if (parsers == null || parsers.isEmpty()) {
            return null;
        }

        // The set removes duplicate names, so two parsers with the same name give one entry.
        Set<String> parsersNames = new HashSet<>();
        parsers.forEach(p -> {
            if (pgVulnerabilityParsers.get(p.getName()) != null)
                parsersNames.add(p.getName());
        });

        Map<String, Pair<Integer, Integer>> scansMap = new HashMap<>();
        // Each pair holds first = needed count and sec = total count, both starting at 0.
        parsersNames.forEach(n -> scansMap.put(n, new Pair<>(0, 0)));

        // Each row is [parser name, count]; rows for names outside parsersNames are skipped so
        // scansMap.get never returns null here.
        List<Object[]> countersList = vulnerabilityParserRepository.getVulnerabilityOriginsCounters(computer.getId());
        for (Object[] counter : countersList) {
            String name = (String) counter[0];
            if (parsersNames.contains(name)) {
                Pair<Integer, Integer> pair = scansMap.get(name);
                pair.setSec(JpaUtil.castToInteger(counter[1]));
            }
        }

        countersList = vulnerabilityParserRepository.getVulnerabilityOriginsNeededCounters(computer.getId());
        for (Object[] counter : countersList) {
            String name = (String) counter[0];
            if (parsersNames.contains(name)) {
                Pair<Integer, Integer> pair = scansMap.get(name);
                pair.setFirst(JpaUtil.castToInteger(counter[1]));
            }
        }

        // Entry order follows HashMap iteration and is not stable between calls.
        VulnerabilityScanDto[] scans = new VulnerabilityScanDto[scansMap.size()];
        int cnt = 0;
        for (Map.Entry<String, Pair<Integer, Integer>> entry : scansMap.entrySet()) {
            Pair<Integer, Integer> pair = entry.getValue();
            scans[cnt++] = new VulnerabilityScanDto()
                    .setName(entry.getKey())
                    .setTotal(pair.getSec())
                    .setNeeded(pair.getFirst());
        }
        return scans;
    }

    /**
     * Builds a per-computer patch list; returns null when the patch has no computer. remediationId
     * is copied unchanged.
     */
    public ComputerPatchesDto convertToDto(ComputerPatch computerPatch, Long remediationId) {
        if (computerPatch.getComputer() == null) {
            return null;
        }
        PgComputer computer = computerPatch.getComputer();
        if (computer == null) return null;
        ComputerPatchesDto computerPatchesDto = new ComputerPatchesDto();
        computerPatchesDto.setId(computer.getId());
        computerPatchesDto.setRemediationPlanId(remediationId);
        EndpointServer endpointServer = computer.getEndpointServer();
        // Uses the endpoint server's name when there is one, falling back to the computer's full
        // domain name.
        computerPatchesDto.setName(endpointServer == null ? computer.getFullDomainName(): endpointServer.getName());
        computerPatchesDto.setPatchStatus(computerPatch.getInstalledStatus());
        List<ComputerPatchDto> computerPatchDtos = new ArrayList<>();
        for(UpdatePatch updatePatch : computerPatch.getUpdatePatches()){
            ComputerPatchDto computerPatchDto = new ComputerPatchDto();
            // Each update's approval status and severity must be non-null because name() is called
            // on them.
            computerPatchDto.setApprovalStatus(updatePatch.getApprovalStatus().name());
            computerPatchDto.setSeverity(updatePatch.getSeverity().name());
            // Every patch row gets the parent ComputerPatch's installed status, not a status of
            // its own.
            computerPatchDto.setStatus(computerPatch.getInstalledStatus());
            computerPatchDto.setUpdateId(updatePatch.getUpdateUid());
            computerPatchDto.setUpdateName(updatePatch.getTitle());
            // An update with no products leaves the product list unset instead of setting an empty
            // list.
            if(!updatePatch.getProducts().isEmpty()){
                List<String> products = new ArrayList<>();
                for (Product product : updatePatch.getProducts()){
                    products.add(product.getName());
                }
                computerPatchDto.setProduct(products);
            }
            computerPatchDtos.add(computerPatchDto);
        }
        computerPatchesDto.setPatchList(computerPatchDtos);
        return computerPatchesDto;
    }

    /**
     * Compliance is installed / (installed + notInstalled + failed), or -1 when all three are
     * zero, which avoids dividing by zero. Example: 8 installed, 1 missing, 1 failed gives 0.8.
     */
    public ComputerComplianceReportByOsDto toReportByOsDto(ComputerCompliance computerCompliance,
                                                           boolean overallCompliance) {
        int notInstalled = overallCompliance ?
                computerCompliance.getNotInstalledLimitedCount() : computerCompliance.getNotInstalledCount();
        int installed = computerCompliance.getInstalledCount();
        int failed = computerCompliance.getFailedCount();
        Float compliance = notInstalled == 0 && installed == 0 && failed == 0 ? -1 :
                new Float(installed) / (installed + notInstalled + failed);
        String osName = computerCompliance.getComputer().getOsName().getName();
        return new ComputerComplianceReportByOsDto()
                .setOs(osName)
                .setCompliance(compliance);
    }
}
