/*
 * Turns patch records, either an intermediate DTO or a persisted UpdatePatch entity, into the
 * API's PgUpdateDto and into rows for the patch catalog and compliance reports. Each toDto tallies
 * per-computer statuses into installed, missing, failed and in-progress counts. It also folds
 * origins into a sorted source string, per-parser import dates and a managed flag, and builds an
 * advisory link from the first OS entry and the update uid. For an entity, statuses can be
 * narrowed to a remediation plan's computers, loaded through the injected RemediationService, and
 * to a caller-supplied computer set. The report methods flatten OS and architecture into strings,
 * and the compliance report emits one row per reported computer, sorted by computer name.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.core.agents.dtos.OsAndArchitecture;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.PgUpdateDto;
import com.branovia.patchgovernance.dtos.PgUpdateIntermediateDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.CVE;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.KbArticle;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.Product;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.reports.dto.PatchesCatalogComplianceReportDto;
import com.branovia.reports.dto.PatchesCatalogReportDto;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean with field injection, so plan-based filtering in readPgComputersByRP works only on
 * container-created instances where remediationService has been set.
 */
@Component
public class UpdatesConverter {

    /**
     * Used only by readPgComputersByRP to load a plan and the ids of its computers.
     */
    @Autowired
    RemediationService remediationService;
    private static final Logger log = LoggerFactory.getLogger(UpdatesConverter.class);

    /**
     * Converts PgUpdateIntermediateDto to PgUpdateDto
     *
     * @param updatePatch   intermediate update DTO
     * @param rpId optional remediationPlanId, when specified the counts are taken from the status of the specified RP
     */
    public PgUpdateDto toDto(PgUpdateIntermediateDto updatePatch, Function<Long, String> linksSupplier, Long rpId, Map<String, PgVulnerabilityParser> parsers, boolean overallCompliance, Boolean light) {
        // Plan ids come from every plan status on the patch, cancelled plans included; only
        // toReportDto drops cancelled plans.
        List<PgUpdateIntermediateDto.RPStatus> remediationPlanStatuses = updatePatch.getRemediationPlanStatuses();
        List<Long> planIds = getRPsIDsFromDto(remediationPlanStatuses);
        ApprovalStatus requestedStatus = null;

        long installedCount = 0;
        long notInstalledCount = 0;
        long failedCount= 0;
        long inProgressCount = 0;
        // Without a plan id and outside light mode, counts come from the DTO's computer statuses.
        // Only INSTALLED, MISSING and IGNORED_MISSING are read, so failed and in-progress stay 0
        // here. Example: INSTALLED, MISSING, MISSING, IGNORED_MISSING gives installed 1 and
        // not-installed 2, or 3 with overallCompliance.
        if (rpId == null && !light) {
                Map<EndpointUpdateStatus, Long> cnts = updatePatch.getComputerStatuses().stream().collect(Collectors.groupingBy(PgUpdateIntermediateDto.CompStatus::getStatus, Collectors.counting()));
                installedCount = zeroIfNull(cnts.get(EndpointUpdateStatus.INSTALLED));
                notInstalledCount = zeroIfNull(cnts.get(EndpointUpdateStatus.MISSING));
                if (overallCompliance) {
                    notInstalledCount = notInstalledCount + zeroIfNull(cnts.get(EndpointUpdateStatus.IGNORED_MISSING));
                }
        } else if (rpId != null) {
            PgUpdateIntermediateDto.RPStatus remediationPlanUpdateStatus = updatePatch.getRemediationPlanStatuses().stream().filter(status -> rpId.equals(status.getRpId())).findFirst().orElse(null);

            if(remediationPlanUpdateStatus != null){
                requestedStatus = remediationPlanUpdateStatus.getApprovalStatus();
                installedCount = remediationPlanUpdateStatus.getInstalledCount();
                notInstalledCount = remediationPlanUpdateStatus.getNotInstalledCount() + (overallCompliance ? remediationPlanUpdateStatus.getIgnoredNotInstalledCount() : 0);
                failedCount = remediationPlanUpdateStatus.getFailedCount();
                inProgressCount = remediationPlanUpdateStatus.getInProgressCount();
            } else {
                log.error("Missing status for remediation plan and patch, rpId: {}, patch: {}", rpId, updatePatch);
            }
        }
        boolean managed = false;
        String vulnerabilitySource = null;
        List<PgUpdateIntermediateDto.Origin> origins = updatePatch.getOrigins();
        // A TreeMap keeps the parser names sorted. Only parsers found in the map and having a
        // non-null last import date get an entry, and an empty map is sent as null.
        Map<String, Long> importDates = new TreeMap<>();
        if(origins != null && !origins.isEmpty()){
            List<String> sources = new ArrayList<>(origins.size());
            // Any origin that is not a vulnerability parser marks the patch as managed. A parser
            // origin contributes the parser's own name when it is found in parsers, and otherwise
            // the raw origin name with no import date.
            for(PgUpdateIntermediateDto.Origin origin: origins){
                if(OriginType.VULNERABILITY_PARSER.name().equals(origin.getType())) {
                    String originName = origin.getName();
                    if (parsers == null) {
                        sources.add(originName);
                        continue;
                    }
                    PgVulnerabilityParser parser = parsers.get(originName);
                    if (parser == null) {
                        sources.add(originName);
                        continue;
                    }
                    sources.add(parser.getName());
                    Timestamp lastImportDate = parser.getLastImportDate();
                    if (lastImportDate != null) {
                        importDates.put(parser.getName(), lastImportDate.getTime());
                    }
                } else {
                    managed = true;
                }
            }
            // Names are sorted and comma-joined with duplicates kept. For example, unresolved
            // origins "b" and "a" give "a,b".
            vulnerabilitySource = sources.stream().sorted().collect(Collectors.joining(","));
        }

        OsName osName = null;
        // Only the first OS entry decides the patch link; its name string is resolved to an
        // OsName, and with no OS entries the link is null.
        if (updatePatch.getOs() != null && !updatePatch.getOs().isEmpty()) {
            osName = OsName.resolveByName(updatePatch.getOs().get(0).getOs());
        }

        // Release date is sent as epoch milliseconds. The unknown, not-applicable, pending-reboot
        // and downloaded counts are always null in this mapping.
        PgUpdateDto dto = new PgUpdateDto()
                .setId(updatePatch.getId())
                .setTitle(updatePatch.getTitle())
                .setUpdateUid(updatePatch.getUpdateUid())
                .setViewTitle(updatePatch.getViewTitle())
                .setCategory(updatePatch.getCategory())
                .setSeverity(updatePatch.getSeverity())
                .setReleaseDate(updatePatch.getReleaseDate() == null ? null : updatePatch.getReleaseDate().getTime())
                .setCvss(updatePatch.getScore())
                .setProducts(updatePatch.getProducts())
                .setKbArticles(updatePatch.getKbArticles())
                .setOs(updatePatch.getOs())
                .setSupportedInstallation(updatePatch.getSupportedInstallation())
                .setSupportedRemoval(updatePatch.getSupportedRemoval())
                .setNotInstalledCount(notInstalledCount)
                .setInstalledCount(installedCount)
                .setFailedCount(failedCount)
                .setInProgressCount(inProgressCount)
                .setPatchUrl(osName == null ? null : getPatchLink(osName, updatePatch.getUpdateUid(), updatePatch.getReleaseDate()))
                .setUnknownCount(null)
                .setNotApplicableCount(null)
                .setInstalledPendingRebootCount(null)
                .setDownloadedCount(null)
                .setApprovalStatus(updatePatch.getApprovalStatus() == null ? null : updatePatch.getApprovalStatus().name())
                .setRequestedAction(requestedStatus == null ? null : requestedStatus.name())
                .setPlanIds(planIds)
                .setCve(updatePatch.getCve() == null ? null : updatePatch.getCve().stream().sorted().collect(Collectors.joining(",")))
                .setVulnerabilitySource(vulnerabilitySource)
                .setVulnerabilityImportDates(importDates.isEmpty() ? null : importDates)
                .setManaged(managed)
                .setVisible(updatePatch.isVisible());

        // The URL is built by the caller's function from the update id, so link format stays
        // outside this converter.
        dto.setUrl(linksSupplier.apply(updatePatch.getId()));
        return dto;
    }
    /**
     * Converts native UpdatePatch to PgUpdateDto
     *
     * @param updatePatch   native UpdatePatch
     * @param rpId optional remediationPlanId, when specified only statuses for specified RP will be included
     * @param userComputers optional computer ids, when specified only statuses of these computers will be included
     */
    public PgUpdateDto toDto(UpdatePatch updatePatch, Function<Long, String> linksSupplier, Long rpId, Map<String, PgVulnerabilityParser> parsers, boolean overallCompliance, Set<Long> userComputers, Boolean light) {
        // Here plan ids are read from the plan entity on each status, so each status needs a
        // non-null remediation plan.
        List<RemediationPlanUpdateStatus> remediationPlanStatuses = updatePatch.getRemediationPlanStatuses();
        List<Long> planIds = getRPsIDs(remediationPlanStatuses);
        ApprovalStatus requestedStatus = null;

        long installedCount = 0;
        long notInstalledCount = 0;
        long failedCount= 0;
        long inProgressCount = 0;

        // In non-light mode the statuses are first narrowed by plan and user computers, then
        // counted. A status carrying a failure reason is counted as FAILED whatever its own status
        // is, so it leaves the installed or missing tally. Example: three MISSING, one with a
        // failure reason, gives missing 2 and failed 1.
        if (!light) {
            List<ComputerUpdateStatus> computerStatuses = getComputerUpdateStatuses(updatePatch, rpId, userComputers);

            Map<EndpointUpdateStatus, Long> cnts = computerStatuses.stream().map(cus -> {
                if (cus.getFailureReason() != null) {
                    return EndpointUpdateStatus.FAILED;
                }
                return cus.getStatus();
            }).collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
            installedCount = zeroIfNull(cnts.get(EndpointUpdateStatus.INSTALLED));
            notInstalledCount = zeroIfNull(cnts.get(EndpointUpdateStatus.MISSING));
            failedCount = zeroIfNull(cnts.get(EndpointUpdateStatus.FAILED));
            inProgressCount = zeroIfNull(cnts.get(EndpointUpdateStatus.IN_PROGRESS));
            if (overallCompliance) {
                notInstalledCount = notInstalledCount + zeroIfNull(cnts.get(EndpointUpdateStatus.IGNORED_MISSING));
            }
        }

        // Unlike the DTO overload, the plan id here only supplies the requested action; the counts
        // come from the plan-filtered computer statuses above.
        if (rpId != null) {
            RemediationPlanUpdateStatus remediationPlanUpdateStatus = updatePatch.getRemediationPlanStatuses().stream().filter(status -> rpId.equals(status.getRemediationPlan().getId())).findFirst().orElse(null);

            if(remediationPlanUpdateStatus != null){
                requestedStatus = remediationPlanUpdateStatus.getApprovalStatus();
            } else {
                log.error("Missing status for remediation plan and patch, rpId: {}, patch: {}", rpId, updatePatch);
            }
        }

        boolean managed = false;
        String vulnerabilitySource = null;
        List<UpdateOrigin> origins = updatePatch.getOrigins();
        Map<String, Long> importDates = new TreeMap<>();
        if(origins != null && !origins.isEmpty()){
            List<String> sources = new ArrayList<>(origins.size());
            for(UpdateOrigin origin: origins){
                // The entity keeps the origin type as an enum, compared by identity, whereas the
                // DTO overload compares the type's name string.
                if(origin.getType() == OriginType.VULNERABILITY_PARSER) {
                    String originName = origin.getName();
                    if (parsers == null) {
                        sources.add(originName);
                        continue;
                    }
                    PgVulnerabilityParser parser = parsers.get(originName);
                    if (parser == null) {
                        sources.add(originName);
                        continue;
                    }
                    sources.add(parser.getName());
                    Timestamp lastImportDate = parser.getLastImportDate();
                    if (lastImportDate != null) {
                        importDates.put(parser.getName(), lastImportDate.getTime());
                    }
                } else {
                    managed = true;
                }
            }
            vulnerabilitySource = sources.stream().sorted().collect(Collectors.joining(","));
        }

        OsName osName = null;
        // The entity's first OS already holds an OsName, so no name resolution is needed before
        // building the link.
        if (updatePatch.getOsList() != null && !updatePatch.getOsList().isEmpty()) {
            osName = updatePatch.getOsList().get(0).getName();
        }

        // Severity is sent via name(), so the entity's severity must be non-null. A null visible
        // flag is sent as false.
        PgUpdateDto dto = new PgUpdateDto()
                .setId(updatePatch.getId())
                .setTitle(updatePatch.getTitle())
                .setUpdateUid(updatePatch.getUpdateUid())
                .setViewTitle(updatePatch.getViewTitle())
                .setCategory(updatePatch.getCategory())
                .setSeverity(updatePatch.getSeverity().name())
                .setReleaseDate(updatePatch.getCreationTime()== null ? null : updatePatch.getCreationTime().getTime())
                .setCvss(updatePatch.getScore())
                .setProducts(getProductNames(updatePatch.getProducts()))
                .setKbArticles(getKbArticles(updatePatch))
                .setOs(getOsList(updatePatch))
                .setSupportedInstallation(updatePatch.getSupportedInstallation())
                .setSupportedRemoval(updatePatch.getSupportedRemoval())
                .setNotInstalledCount(notInstalledCount)
                .setInstalledCount(installedCount)
                .setFailedCount(failedCount)
                .setInProgressCount(inProgressCount)
                .setPatchUrl(osName == null ? null : getPatchLink(osName, updatePatch.getUpdateUid(), updatePatch.getCreationTime()))
                .setUnknownCount(null)
                .setNotApplicableCount(null)
                .setInstalledPendingRebootCount(null)
                .setDownloadedCount(null)
                .setApprovalStatus(updatePatch.getApprovalStatus() == null ? null : updatePatch.getApprovalStatus().name())
                .setRequestedAction(requestedStatus == null ? null : requestedStatus.name())
                .setPlanIds(planIds)
                .setCve(getCVEs(updatePatch))
                .setVulnerabilitySource(vulnerabilitySource)
                .setVulnerabilityImportDates(importDates.isEmpty() ? null : importDates)
                .setManaged(managed)
                .setVisible(Boolean.TRUE.equals(updatePatch.getVisible()));

        dto.setUrl(linksSupplier.apply(updatePatch.getId()));
        return dto;
    }

    /**
     * Returns the entity's own list untouched when neither filter applies. Otherwise a status must
     * pass both predicates, and a filter that is not requested stays always-true. The plan's
     * computer ids are loaded once per call, not once per status.
     */
    private List<ComputerUpdateStatus> getComputerUpdateStatuses(UpdatePatch updatePatch, Long rpId, Set<Long> userComputers) {
        List<ComputerUpdateStatus> computerStatuses = updatePatch.getComputerStatuses();
        if (rpId == null && (userComputers == null || userComputers.isEmpty())) {
            return computerStatuses;
        }
        Predicate<ComputerUpdateStatus> computerUpdatesByUserEndpointPredicate = cus -> true;
        Predicate<ComputerUpdateStatus> computerUpdatesByRpPredicate = cus -> true;
        if (rpId != null) {
            // If loading the plan fails on permission, this set is empty and the filter drops
            // every status, so all counts become 0.
            Set<Long> computersFromRp = readPgComputersByRP(rpId);
            computerUpdatesByRpPredicate = cus -> computersFromRp.contains(cus.getComputer().getId());
        }
        if (userComputers != null && !userComputers.isEmpty()) {
            computerUpdatesByUserEndpointPredicate = s -> userComputers.contains(s.getComputer().getId());
        }

        return computerStatuses.stream()
                .filter(computerUpdatesByUserEndpointPredicate)
                .filter(computerUpdatesByRpPredicate)
                .collect(Collectors.toList());
    }

    /**
     * Loads the plan and copies its computer ids into a HashSet for constant-time lookups in the
     * filter predicate; a PermissionException is logged and turned into an empty set instead of
     * being thrown.
     */
    private Set<Long> readPgComputersByRP(Long rpId) {
        RemediationPlan plan;
        try {
            plan = remediationService.getRemediationPlanById(rpId);
        } catch (PermissionException e) {
            log.error("Permission exception", e);
            return Collections.emptySet();
        }

        return new HashSet<>(remediationService.getRemediationPlanComputerIds(plan));
    }

    private boolean statusRelatedToEndpoints(ComputerUpdateStatus s, Set<Long> userEndpoints) {
        EndpointServer endpointServer = s.getComputer().getEndpointServer();
        return endpointServer != null && userEndpoints.contains(endpointServer.getId());
    }

    /**
     * Returns null when the patch has no CVEs, otherwise the CVE names sorted and comma-joined,
     * matching the format the DTO overload produces.
     */
    private String getCVEs(UpdatePatch updatePatch) {
        String cve = null;
        Set<CVE> cves = updatePatch.getCves();
        if(cves != null && !cves.isEmpty()){
            cve = cves.stream().map(CVE::getName).sorted().collect(Collectors.joining(","));
        }
        return cve;
    }

    /**
     * Ids keep the order of the status list; duplicates are not removed.
     */
    private List<Long> getRPsIDs(List<RemediationPlanUpdateStatus> remediationPlanStatuses) {
        return remediationPlanStatuses.stream().map(status -> status.getRemediationPlan().getId()).collect(Collectors.toList());
    }

    private List<Long> getRPsIDsFromDto(List<PgUpdateIntermediateDto.RPStatus> remediationPlanStatuses) {
        return remediationPlanStatuses.stream().map(PgUpdateIntermediateDto.RPStatus::getRpId).collect(Collectors.toList());
    }
    /**
     * The plan status is held as a string in the DTO, so it is compared against the enum
     * constant's name.
     */
    private List<PgUpdateIntermediateDto.RPStatus> getNotCancelledRPs(PgUpdateIntermediateDto updatePatch) {
        return updatePatch.getRemediationPlanStatuses().stream().filter(rps -> !(RemediationPlanStatus.CANCELLED.name().equals(rps.getRpStatus()))).collect(Collectors.toList());
    }

    /**
     * groupingBy only creates keys for statuses that actually occur, so an absent status yields
     * null here and becomes a count of 0.
     */
    private long zeroIfNull(Long counter) {
        //noinspection AutoUnboxing
        return counter == null ? 0 : counter;
    }

    /**
     * A null product list stays null, while blank names are dropped; a list of only blank names
     * gives an empty list.
     */
    private List<String> getProductNames(List<Product> products) {
        if (products == null) {
            return null;
        }

        List<String> names = new ArrayList<>(products.size());
        for (Product product : products) {
            String name = product.getName();
            if (StringUtils.isBlank(name)) {
                continue;
            }
            names.add(product.getName());
        }
        return names;
    }

    /**
     * The stored name string is turned back into the enum with valueOf to get its display name,
     * which throws IllegalArgumentException for a name that is not a constant. Unlike the report
     * form, the architecture is read with name() and must be non-null.
     */
    private List<OsAndArchitecture> getOsList(UpdatePatch updatePatch) {
        List<PgOs> osList = updatePatch.getOsList();
        if (osList == null) {
            return null;
        }

        List<OsAndArchitecture> osNames = new ArrayList<>(osList.size());
        for (PgOs os : osList) {
            String osUpdate = OsName.valueOf(os.getNameAsString()).getName();
            osNames.add(new OsAndArchitecture().setOs(osUpdate).setArchitecture(os.getArchitecture().name()));
        }
        return osNames;
    }

    /**
     * A null list stays null; otherwise article strings keep the entity's order.
     */
    private List<String> getKbArticles(UpdatePatch updatePatch) {
        List<KbArticle> kbArticleList = updatePatch.getKbArticles();
        if (kbArticleList == null) {
            return null;
        }

        return kbArticleList.stream().map(KbArticle::getKbArticle).collect(Collectors.toList());
    }
    /**
     * Builds one catalog report row per patch. Cancelled plans are left out, and vulnerability
     * scans map each parser to its last import date. The endpoint list names the computers still
     * missing the patch, plus ignored-missing ones under overallCompliance.
     */
    public PatchesCatalogReportDto toReportDto(PgUpdateIntermediateDto updatePatch, Map<String, PgVulnerabilityParser> parsers, boolean overallCompliance) {
        PatchesCatalogReportDto dto = new PatchesCatalogReportDto();
        dto.setName(updatePatch.getTitle());
        dto.setAdvisory(updatePatch.getUpdateUid());
        dto.setOs(getOsListForReport(updatePatch));
        dto.setProduct(updatePatch.getProducts());
        dto.setCategory(updatePatch.getCategory());
        dto.setSeverity(updatePatch.getSeverity());

        // The CVE collection is copied into a new list so the report holds its own list.
        dto.setCve(updatePatch.getCve() == null ? null : new ArrayList<>(updatePatch.getCve()));
        dto.setReleaseDate(updatePatch.getReleaseDate());

        List<PgUpdateIntermediateDto.RPStatus> remediationPlanStatuses = getNotCancelledRPs(updatePatch);
        dto.setRemediationPlans(getRPsIDsFromDto(remediationPlanStatuses));

        List<PgUpdateIntermediateDto.Origin> origins = updatePatch.getOrigins();
        if(origins != null && !origins.isEmpty()){
            // A HashMap gives no ordering of scan entries. An origin whose parser is not found
            // keeps its raw name with a null date, so the key is present but the date is absent.
            Map<String, Date> res = new HashMap<>();
            for(PgUpdateIntermediateDto.Origin origin: origins){
                if(OriginType.VULNERABILITY_PARSER.name().equals(origin.getType())) {
                    String originName = origin.getName();
                    if (parsers == null) {
                        res.put(originName, null);
                        continue;
                    }
                    PgVulnerabilityParser parser = parsers.get(originName);
                    if (parser == null) {
                        res.put(originName, null);
                        continue;
                    }

                    res.put(parser.getName(), parser.getLastImportDate());
                } else {
                    // managed is only ever set to true here; a patch with just parser origins
                    // leaves the report's default untouched.
                    dto.setManaged(true);
                }
            }
            dto.setVulnerabilityScans(res);
        }


        // The report shows the approval status's pretty name, not the enum name the API DTO uses.
        if (updatePatch.getApprovalStatus() != null) {
            dto.setApprovalStatus(updatePatch.getApprovalStatus().getPrettyName());
        }

        List<PgUpdateIntermediateDto.CompStatus> computerStatuses = updatePatch.getComputerStatuses();
        if(computerStatuses != null && !computerStatuses.isEmpty()) {
            // Endpoint names keep the order of the computer statuses; no sorting or de-duplication
            // is done.
            List<String> eps = new LinkedList<>();
            computerStatuses.forEach(c -> {
                if(c.getStatus() == EndpointUpdateStatus.MISSING || (overallCompliance && c.getStatus() == EndpointUpdateStatus.IGNORED_MISSING)){
                    eps.add(c.getCompName());
                }
            });
            dto.setEps(eps);
        }

        return dto;
    }

    /**
     * The architecture is appended only when it is specific; null, UNKNOWN and ALL give the bare
     * OS display name. Example: an OS with architecture ALL yields just its name, while a specific
     * one yields the name, a space, then the architecture constant.
     */
    public List<String> getOsListForReport(UpdatePatch updatePatch) {
        List<PgOs> osList = updatePatch.getOsList();
        if (osList == null) {
            return null;
        }

        List<String> osNames = new ArrayList<>(osList.size());
        for (PgOs os : osList) {
            String osUpdate = OsName.valueOf(os.getNameAsString()).getName();
            OsArchitecture architecture = os.getArchitecture();
            if(architecture == null || architecture == OsArchitecture.UNKNOWN || architecture == OsArchitecture.ALL){
                osNames.add(osUpdate);
            } else {
                osNames.add(osUpdate + " " + architecture.name());
            }

        }
        return osNames;
    }
    /**
     * Same rule as the entity form, but the DTO holds the architecture as a string, so it is
     * compared with the constants' names.
     */
    public List<String> getOsListForReport(PgUpdateIntermediateDto updatePatch) {
        List<OsAndArchitecture> osList = updatePatch.getOs();
        if (osList == null) {
            return null;
        }

        List<String> osNames = new ArrayList<>(osList.size());
        for (OsAndArchitecture os : osList) {
            String architecture = os.getArchitecture();
            if(architecture == null || OsArchitecture.UNKNOWN.name().equals(architecture) || OsArchitecture.ALL.name().equals(architecture)){
                osNames.add(os.getOs());
            } else {
                osNames.add(os.getOs() + " " + architecture);
            }
        }
        return osNames;
    }

    /**
     * Returns null for an unmanaged or invisible patch and for one without computer statuses.
     * Otherwise it returns a list, empty when no computer qualifies. The rpIds argument must be
     * non-null; an empty list means no plan filter.
     */
    public List<PatchesCatalogComplianceReportDto> toComplianceReportDto(PgUpdateIntermediateDto updatePatch, boolean overallCompliance, List<Long> rpIds, Set<Long> computerIds) {
        if(!updatePatch.isManaged() || !updatePatch.isVisible()){
            return null;
        }

        List<PgUpdateIntermediateDto.CompStatus> computerStatuses = updatePatch.getComputerStatuses();
        if(computerStatuses != null && !computerStatuses.isEmpty()) {
            boolean inited = false;
            List<String> os = null;
            List<String> products = null;
            List<String> cve = null;
            List<Long> rps = null;

            List<PatchesCatalogComplianceReportDto> list = new LinkedList<>();

            for (PgUpdateIntermediateDto.CompStatus status : computerStatuses) {
                // A null computerIds means every computer is reported.
                if(computerIds != null && !computerIds.contains(status.getCompId())){
                    continue;
                }

                String patchStatus = null;
                String failure = null;

                // Statuses outside these cases leave patchStatus null and are skipped.
                // IGNORED_MISSING is reported as missing only under overallCompliance. A failure
                // reason on an installed patch is labelled a removal failure, and on a missing one
                // an install failure.
                switch (status.getStatus()){
                    case INSTALLED:
                    case SUPERSEDING_INSTALLED:
                        patchStatus = "Installed";
                        if(status.getFailureReason() != null){
                            failure = "Remove fail";
                        }
                        break;
                    case MISSING:
                        patchStatus = "Missing";
                        if(status.getFailureReason() != null){
                            failure = "Install fail";
                        }
                        break;
                    case IGNORED_MISSING:
                        if(overallCompliance){
                            patchStatus = "Missing";
                            if(status.getFailureReason() != null){
                                failure = "Install fail";
                            }
                        }
                        break;
                }

                if(patchStatus == null){
                    continue;
                }

                // list fields shared by all rows are computed once, on the first reported computer
                if(!inited){
                    inited = true;
                    os = getOsListForReport(updatePatch);
                    products = updatePatch.getProducts();
                    cve = updatePatch.getCve() == null ? null : new ArrayList<>(updatePatch.getCve());
                    rps = getRPsIDsFromDto(updatePatch.getRemediationPlanStatuses());
                    // retainAll keeps only the requested plans while preserving the patch's plan
                    // order. Because rps is built from a fresh list, the patch's own statuses are
                    // not changed.
                    if(!rpIds.isEmpty()){
                        rps.retainAll(rpIds);
                    }
                }

                PatchesCatalogComplianceReportDto dto = new PatchesCatalogComplianceReportDto();
                // Rows share the same os, products, cve and rps list instances, so changing one
                // row's list changes them all.
                list.add(dto);
                dto.setName(updatePatch.getTitle());
                dto.setAdvisory(updatePatch.getUpdateUid());
                dto.setOs(os);
                dto.setProduct(products);
                dto.setCategory(updatePatch.getCategory());
                dto.setSeverity(updatePatch.getSeverity());

                dto.setCve(cve);
                dto.setReleaseDate(updatePatch.getReleaseDate());

                dto.setRemediationPlans(rps);
                dto.setEpName(status.getCompName());
                dto.setPatchStatus(patchStatus);
                dto.setFailure(failure);
                dto.setInstallDate(status.getLastTimeInstallChanged());
                dto.setFailureDate(status.getLastTimeFailureChanged());
            }

            // Rows are sorted by endpoint name with natural string order; a null computer name
            // would make this sort throw.
            list.sort(Comparator.comparing(PatchesCatalogComplianceReportDto::getEpName));

            return list;
        }

        return null;
    }

    /**
     * OS families are tested in this fixed order and the first match decides. A family whose uid
     * does not match its expected shape returns no link, as does an OS outside every family.
     */
    private String getPatchLink(OsName osName, String updateUid, Date releaseDate) {

        // Windows, and the LINUX_ORACLE, LINUX_RED_HAT_ENTERPRISE, ALL_AIX and LINUX_ROCKY
        // families further down, link for any uid without checking its shape.
        if (osName.isOfOsType(OsName.ALL_WINDOWS)) {
            return "https://www.catalog.update.microsoft.com/ScopedViewInline.aspx?updateid=" + updateUid;
        } else if (osName.isOfOsType(OsName.LINUX_UBUNTU)) {
            if (updateUid.startsWith("USN")) {
                return "https://ubuntu.com/security/notices/" + updateUid;
            }
        } else if (osName.isOfOsType(OsName.LINUX_DEBIAN)) {
            // The four characters after a "DSA-" prefix form the advisory code, and the year comes
            // from the release date; for example "DSA-1234-1" released in 2022 uses year 2022 and
            // code "1234". Without a release date no link is made.
            if (updateUid.startsWith("DSA") && releaseDate != null) {
                String updateCode = updateUid.substring(4, 8).toLowerCase();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(releaseDate);
                int year = calendar.get(Calendar.YEAR);
                return String.format("https://www.debian.org/security/%d/dsa-%s", year, updateCode);
            }
        } else if (osName.isOfOsType(OsName.LINUX_CENTOS)) {
            if (updateUid.startsWith("CESA") || updateUid.startsWith("CEEA") || updateUid.startsWith("CEBA")) {
                // Dropping the first two characters and prefixing "RH" maps "CESA-2020:1234" to
                // "RHSA-2020:1234".
                String updateCode = updateUid.substring(2);
                return "https://access.redhat.com/errata/RH" + updateCode;
            }
        } else if (osName.isOfOsType(OsName.LINUX_ALMA)) {
            if (updateUid.startsWith("FEDORA")) {
                return "https://bodhi.fedoraproject.org/updates/" + updateUid;
            } else if (updateUid.startsWith("ALSA-") || updateUid.startsWith("ALBA-") || updateUid.startsWith("ALEA-")) {
                // Colons become dashes, so "ALSA-2023:1234" turns into "ALSA-2023-1234".
                String updateCode = updateUid.replace(":", "-");
                // the major version is the last character of the OS name
                String version = Character.toString(osName.getName().charAt(osName.getName().length() - 1));
                return String.format("https://errata.almalinux.org/%s/%s.html", version, updateCode);
            }
        } else if (osName.isOfOsType(OsName.LINUX_AMAZON)) {
            // The uid must split into exactly three dash-separated parts. For example
            // "ALAS-2023-123" gives year "2023" and number "123". LINUX_AMAZON_2 and
            // LINUX_AMAZON_2023 get their own path segment and other versions use the root path.
            String[] code = updateUid.split("-");
            if (code.length == 3) {
                String year = code[1];
                String number = code[2];
                if (OsName.LINUX_AMAZON_2 == osName) {
                    return String.format("https://alas.aws.amazon.com/AL2/ALAS-%s-%s.html", year, number);
                }
                if (OsName.LINUX_AMAZON_2023 == osName) {
                    return String.format("https://alas.aws.amazon.com/AL2023/ALAS-%s-%s.html", year, number);
                }
                return String.format("https://alas.aws.amazon.com/ALAS-%s-%s.html", year, number);
            }
        } else if (osName.isOfOsType(OsName.LINUX_ORACLE)) {
            return String.format("https://linux.oracle.com/errata/%s.html", updateUid);
        } else if (osName.isOfOsType(OsName.LINUX_RED_HAT_ENTERPRISE)) {
            return "https://access.redhat.com/errata/" + updateUid;
        } else if (osName.isOfOsType(OsName.ALL_AIX)) {
            return "https://www.ibm.com/search?lang=en&cc=us&q=%20" + updateUid;
        } else if (osName.isOfOsType(OsName.LINUX_SUSE)) {
            // The uid must contain exactly one colon. The year is the last four characters before
            // it, and the path slug is the lowercased uid with the colon removed; for example
            // "XX-SU-2023:1234" gives year "2023" and slug "xx-su-20231234".
            String[] code = updateUid.split(":");
            if (code.length == 2) {
                String year = code[0].substring(code[0].length() - 4);
                return String.format("https://www.suse.com/support/update/announcement/%s/%s/", year, updateUid.toLowerCase().replace(":", ""));
            }
        } else if (osName.isOfOsType(OsName.LINUX_ROCKY)) {
            return "https://errata.rockylinux.org/" + updateUid;
        }

        return null;
    }
}
