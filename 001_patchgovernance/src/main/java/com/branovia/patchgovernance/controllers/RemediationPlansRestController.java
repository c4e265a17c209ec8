/*
 * Serves the remediation-plan REST endpoints under /experimental/patch-governance: create, read,
 * update, duplicate, activate and delete plans, bulk delete, cancel or archive by JSON query, list
 * plans and their ids, export zipped and PDF reports, import or clear vulnerability provider data,
 * read and change a plan's update set, list plan activities and trigger an approval sync. Most
 * handlers follow one path: request parameters go through JsonQueryConverter into a JsonQuery,
 * extra sub-queries are merged into its filter, a service searches or acts, and the converters or
 * PageConverter turn the result into DTOs. Several handlers do their search and conversion inside
 * TransactionalExecutor. The controller keeps no per-request state of its own, though some
 * handlers change the incoming PageRequestDto's sort before using it.
 */
package com.branovia.patchgovernance.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.localization.services.Messages;
import com.branovia.dtos.PageDto;
import com.branovia.management.settings.services.CommonSettingsUtil;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.CanManageEntity;
import com.branovia.patchgovernance.RequireAttention;
import com.branovia.patchgovernance.dtos.PgComputerFilterDto;
import com.branovia.patchgovernance.dtos.PgUpdateDto;
import com.branovia.patchgovernance.dtos.RemediationPlanActionDto;
import com.branovia.patchgovernance.dtos.RemediationPlanActivityDto;
import com.branovia.patchgovernance.dtos.RemediationPlanDto;
import com.branovia.patchgovernance.dtos.RpCreateQueryDto;
import com.branovia.patchgovernance.dtos.UpdateSetDto;
import com.branovia.patchgovernance.dtos.VulnerabilityProviderDto;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanType;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.patchgovernance.services.ActivityReportCreator;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.patchgovernance.services.RemediationPlanExecutionContextService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.patchgovernance.services.RpComplianceBeanCollectionDs;
import com.branovia.patchgovernance.services.RpFullComplianceReportService;
import com.branovia.patchgovernance.services.VulnerabilitiesParsersService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.reports.ReportUtil;
import com.branovia.reports.dto.RemediationPlanReportDto;
import com.branovia.reports.pdf.ReportPdfBuilder;
import com.branovia.rest.RestUtils;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.utils.Pair;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = MediaType.APPLICATION_JSON_VALUE)
public final class RemediationPlansRestController
{
    /**
     * Paths are relative to the class-level mapping, so REMEDIATION_PLANS_WITH_ID resolves to
     * /experimental/patch-governance/remediation-plans/{id}. Literal segments such as get-ids, new
     * and report are more specific than {id}, so Spring routes them to their own handlers rather
     * than treating them as an id.
     */
    private static final String REMEDIATION_PLANS = "remediation-plans";
    private static final String REMEDIATION_PLANS_GET_IDS = "remediation-plans/get-ids";
    private static final String REMEDIATION_PLANS_REPORT = "remediation-plans/report";
    private static final String REMEDIATION_PLANS_DUPLICATION = "remediation-plans/duplicate/{id}";
    private static final String REMEDIATION_PLANS_WITH_ID = "remediation-plans/{id}";
    private static final String REMEDIATION_PLANS_NEW = "remediation-plans/new";
    private static final String REMEDIATION_PLANS_ARCHIVED = "remediation-plans/archived";
    private static final String REMEDIATION_PLANS_ARCHIVED_OR_COMPLETED = "remediation-plans/archived/completed";
    private static final String RP_UPDATE_SET = "remediation-plans/{id}/updates";
    private static final String RP_REPORT_PDF = "remediation-plans/{id}/report/pdf";
    /**
     * DEFAULT_UPDATE_SORT applies only when readUpdateSet receives an empty sort, and
     * DEFAULT_RP_SORT only when the plans report receives a null sort.
     */
    private static final String DEFAULT_UPDATE_SORT = "id:desc";
    private static final String DEFAULT_RP_SORT = "id:asc";
    private static final String UPDATES_URL = "updates";
    /**
     * Both templates are filled with String.format. For plan id 42 the first yields
     * {"remediationPlanId":{"$eq":42}}. For endpoint ids 3 and 7 joined with commas the second
     * yields {"endpointId":{"$in":[3,7]}}.
     */
    private static final String RP_PATCHES_QUERY = "{\"remediationPlanId\":{\"$eq\":%d}}";
    private static final String ENDPOINT_SCOPE_QUERY = "{\"endpointId\":{\"$in\":[%s]}}";
    private static final String REMEDIATION_PLANS_ACTIVITIES = "remediation-plans-activities";
    private static final String REMEDIATION_PLANS_ACTIVITIES_REPORT = "remediation-plans-activities/report";
    /**
     * Unlike the other paths, this one sits outside the remediation-plans prefix:
     * /experimental/patch-governance/jobs/sync-approval/{id}/run.
     */
    private static final String REMEDIATION_PLAN_JOB_SYNC = "jobs/sync-approval/{id}/run";

    /**
     * The logger is created per instance from getClass(), which is always this class because the
     * class is final.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    @Autowired
    private RestUtils restUtils;

    @Autowired
    private RemediationService remediationService;

    @Autowired
    private RemediationPlanConverter remediationPlanConverter;

    @Autowired
    private RemediationPlanExecutionContextService executionContextService;

    @Autowired
    private RemediationPlanExecutionContextConverter rpExecutionConverter;

    @Autowired
    private UpdatesConverter updatesConverter;

    @Autowired
    private PageConverter pageConverter;

    @Autowired
    private ComputerComplianceService computerComplianceService;

    @Autowired
    private VulnerabilitiesParsersService vulnerabilityParsersService;

    @Autowired
    private ReportUtil reportUtil;

    @Autowired
    private CommonSettingsUtil settingsUtil;

    @Autowired
    private TransactionalExecutor txExecutor;

    @Autowired
    private ScopeByServersUtil scopeByServersUtil;

    @Autowired
    private ActivityReportCreator reportCreator;

    @Autowired
    private RemediationPlanExecutionService remediationPlanExecutionService;

    @Autowired
    private PgComputerReadService pgComputerReadService;

    @Autowired
    private QueryEngineService queryEngineService;

    /**
     * These two collaborators are injected through setters rather than fields. Only the PDF
     * endpoint and its helper use them.
     */
    private ReportPdfBuilder reportPdfBuilder;

    private RpFullComplianceReportService complianceReportService;

    @Autowired
    public void setReportPdfBuilder(ReportPdfBuilder reportPdfBuilder) {
        this.reportPdfBuilder = reportPdfBuilder;
    }

    @Autowired
    public void setComplianceReportService(RpFullComplianceReportService complianceReportService) {
        this.complianceReportService = complianceReportService;
    }

    /**
     * The creation type is forced to MANUAL whatever the body says. The creation log entry and the
     * info log both use the entity returned by the service, not the converted input, so they see
     * the persisted plan. The response is 201 and is always marked MANAGE.
     */
    @RequestMapping(value = REMEDIATION_PLANS, method = RequestMethod.POST)
    public ResponseEntity<RemediationPlanDto> createRemediationPlan(@RequestBody RemediationPlanDto remediationPlanDto) throws PermissionException
    {
        RemediationPlan remediationPlan = remediationPlanConverter.toRemediationPlanEntity(remediationPlanDto);
        remediationPlan.setCreationType(RemediationPlanType.MANUAL);
        remediationPlan = remediationService.createRemediationPlan(remediationPlan);
        remediationService.logRPCreated(Messages.message("rp.created.user"), remediationPlan, true, 0, Collections.emptyList());
        logger.info("The remediation plan is created by {}", remediationPlan.getCreatedBy());
        return new ResponseEntity<>(remediationPlanConverter.convertToDto(remediationPlan, CanManageEntity.MANAGE), HttpStatus.CREATED);
    }

    /**
     * Moves the plan to PENDING through the service's status transitions, so its update rules
     * apply to activation too.
     */
    @PatchMapping("remediation-plans/{id}/activate")
    public void activateRemediationPlan(@PathVariable Long id) throws PermissionException {
        remediationService.changePlanStatusExternally(id, RemediationPlanStatus.PENDING);
    }

    /**
     * Returns 200 rather than 201 even though a new plan is produced, and the copy is always
     * marked MANAGE.
     */
    @RequestMapping(value = REMEDIATION_PLANS_DUPLICATION, method = RequestMethod.POST)
    public ResponseEntity<RemediationPlanDto> duplicateRemediationPlan(@PathVariable Long id) throws PermissionException {

        if (id == null) {
            throw new IllegalStateException("ID argument cannot be null");
        }
        RemediationPlan remediationPlan = remediationService.duplicate(id, true);

        return new ResponseEntity<>(remediationPlanConverter.convertToDto(remediationPlan, CanManageEntity.MANAGE), HttpStatus.OK);
    }

    /**
     * The manage level comes from the service alongside the plan, not from a fixed value. The
     * unapproved-patches check runs only when the caller asks for it and the plan is NEW or
     * REJECTED. For example, a PENDING plan with hasUnapprovedPatches=true still converts with the
     * check off. The converter receives the plan id rather than the entity.
     */
    @RequestMapping(value = REMEDIATION_PLANS_WITH_ID, method = RequestMethod.GET)
    public ResponseEntity<RemediationPlanDto> getRemediationPlan(@PathVariable Long id,
                                                                 @RequestParam(required = false) Boolean hasUnapprovedPatches) throws PermissionException
    {
        Pair<RemediationPlan, CanManageEntity> remediationPlanCanManageEntityPair = remediationService.readRpWithCanManage(id);
        RemediationPlan remediationPlan = remediationPlanCanManageEntityPair.getFirst();
        logger.info("Getting a single remediation plan request finished: {}", remediationPlan.toString());
        RemediationPlanStatus status = remediationPlan.getStatus();
        boolean checkHasUnapprovedPatches = (status == RemediationPlanStatus.NEW || status == RemediationPlanStatus.REJECTED) && Boolean.TRUE.equals(hasUnapprovedPatches);
        return new ResponseEntity<>(
            remediationPlanConverter.convertToDto(remediationPlan.getId(), false, checkHasUnapprovedPatches, remediationPlanCanManageEntityPair.getSec()),
            HttpStatus.OK);
    }

    /**
     * The path id and the converted body are passed separately, so any id inside the body does not
     * pick the target plan. Only IllegalStateException and PermissionException are logged here
     * before being rethrown unchanged. Other runtime failures propagate without this log line.
     */
    @RequestMapping(value = REMEDIATION_PLANS_WITH_ID, method = RequestMethod.PUT)
    public ResponseEntity<RemediationPlanDto> updateRemediationPlan(@PathVariable Long id,
                                                                    @RequestBody RemediationPlanDto remediationPlanDto) throws PermissionException
    {
        RemediationPlan updatedRemediationPlan = remediationPlanConverter.toRemediationPlanEntity(remediationPlanDto);
        try {
            updatedRemediationPlan = remediationService.updateRemediationPlan(id, updatedRemediationPlan);
        } catch (IllegalStateException | PermissionException e) {
            logger.error("Cannot update remediation plan id=" + id, e);
            throw e;
        }
        logger.info("The remediation plan is updated {}", updatedRemediationPlan.toString());

        return new ResponseEntity<>(remediationPlanConverter.convertToDto(updatedRemediationPlan, CanManageEntity.MANAGE), HttpStatus.OK);
    }

    /**
     * The plan is read first so that a missing id fails with a descriptive
     * IllegalArgumentException before any delete is attempted. The delete then uses the id of the
     * entity actually read.
     */
    @RequestMapping(value = REMEDIATION_PLANS_WITH_ID, method = RequestMethod.DELETE)
    public ResponseEntity<String> deleteRemediationPlan(@PathVariable Long id) throws PermissionException
    {
        RemediationPlan remediationPlan = remediationService.read(id);

        if (remediationPlan == null)
        {
            String responseMessage = String.format("Remediation plan with id %d does not exist ", id);
            logger.info(responseMessage);
            throw new IllegalArgumentException(responseMessage);
        }

        remediationService.deleteRemediationPlan(remediationPlan.getId(), true);

        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * An absent query defaults to "{}". The query runs against RemediationPlan, and only plans
     * outside a sequence reach the service. For example, 5 matches of which 2 belong to a sequence
     * pass 3 ids on.
     */
    @DeleteMapping(REMEDIATION_PLANS_NEW)
    public List<RemediationPlanActionDto> deleteNewRemediationPlans(@RequestParam(defaultValue = "{}", required = false) String query) throws PermissionException {
        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(query);
        List<Long> rpIds = queryEngineService.executeQuery(RemediationPlan.class, jsonQuery).getResults().stream()
                // Skip plans that belong to a sequence
                .filter(rp -> rp.getSequenceRemediationPlan() == null)
                .map(RemediationPlan::getId)
                .collect(Collectors.toList());

       return remediationService.deleteNewRemediationPlans(rpIds, true);
    }

    /**
     * No filtering happens in the controller: the whole parsed query is handed to the service,
     * which chooses what to delete and reports each action.
     */
    @DeleteMapping(REMEDIATION_PLANS_ARCHIVED)
    public List<RemediationPlanActionDto> deleteArchivedRemediationPlansWithStatusCompletedOrCancelled(
            @RequestParam(defaultValue = "{}", required = false) String query) throws PermissionException{
        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(query);
        return remediationService.deleteArchivedCompletedAndCancelledRemediationPlans(jsonQuery);
    }

    /**
     * Same pattern as the endpoint above: the parsed query goes unchanged to the service.
     */
    @DeleteMapping(REMEDIATION_PLANS_ARCHIVED_OR_COMPLETED)
    public List<RemediationPlanActionDto> deleteArchivedOrCompletedRemediationPlans(
            @RequestParam(defaultValue = "{}", required = false) String query) throws PermissionException{
        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(query);
        return remediationService.deleteArchivedOrCompletedRemediationPlans(jsonQuery);
    }

    /**
     * readAllPartitioned returns manageable plans first and view-only plans second. Appending the
     * second list to the LinkedList keeps manageable plans ahead of view-only ones in the
     * response. Any sparseHidden value other than TRUE, including a missing one, means a full
     * conversion.
     */
    @RequestMapping(value = REMEDIATION_PLANS, method = RequestMethod.GET)
    public ResponseEntity<List<RemediationPlanDto>> getRemediationPlans(@RequestParam(required = false) Boolean sparseHidden)
    {
        long start = System.currentTimeMillis();
        Pair<List<RemediationPlan>, List<RemediationPlan>> remediationPlansPair = remediationService.readAllPartitioned();
        boolean sparse = Boolean.TRUE.equals(sparseHidden);
        List<RemediationPlanDto> remediationPlanList = new LinkedList<>(convert(remediationPlansPair.getFirst(), sparse, CanManageEntity.MANAGE));
        remediationPlanList.addAll(convert(remediationPlansPair.getSec(), sparse, CanManageEntity.VIEW));
        logger.info("Getting remediation plans request finished: {} plans, took={}", remediationPlanList.size(), System.currentTimeMillis() - start);
        return new ResponseEntity<>(remediationPlanList, HttpStatus.OK);
    }

    /**
     * A null or empty list returns an immutable empty list and skips the service's parallel
     * conversion. This is harmless because the caller only copies or appends the result.
     */
    private List<RemediationPlanDto> convert(List<RemediationPlan> plans, boolean sparseHidden, CanManageEntity canManage)
    {
        if (CollectionUtils.isEmpty(plans))
        {
            return Collections.emptyList();
        }
        return remediationService.parallelConvertToDto(plans, sparseHidden, canManage);
    }

    /**
     * Without activeOnly=true every plan id is returned. With it, CANCELLED plans are dropped,
     * COMPLETED plans are kept only when the service says they are not waiting for execution, and
     * every other status is kept.
     */
    @RequestMapping(value = REMEDIATION_PLANS_GET_IDS, method = RequestMethod.GET)
    public ResponseEntity<List<Long>> getRemediationPlansIds(@RequestParam(required = false) Boolean activeOnly)
    {
        Stream<RemediationPlan> stream = remediationService.readAll().stream();
        if (Boolean.TRUE.equals(activeOnly))
        {
            stream = stream.filter(rp -> {
                RemediationPlanStatus status = rp.getStatus();
                if (status == RemediationPlanStatus.COMPLETED) {
                    return !remediationService.isWaitingForExecution(rp);
                } else {
                    return status != RemediationPlanStatus.CANCELLED;
                }
            });
        }
        List<Long> ids = stream.map(RemediationPlan::getId).collect(Collectors.toList());
        return new ResponseEntity<>(ids, HttpStatus.OK);
    }

    /**
     * A null sort is replaced with id:asc on the request object itself before the query is built
     * with paging. The subQuery is merged into the same filter, so both constraints must hold.
     */
    @RequestMapping(value = REMEDIATION_PLANS_REPORT, method = RequestMethod.GET)
    public void getRemediationPlansReport(HttpServletResponse resp,
                                          PageRequestDto pageRequest,
                                          @RequestParam(defaultValue = "{}", required = false) String query,
                                          @RequestParam(defaultValue = "{}", required = false) String subQuery) throws IOException {


        if (pageRequest.getSort() == null)
        {
            pageRequest.setSort(DEFAULT_RP_SORT);
        }

        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
        jsonQuery.getFilter().addSubQueries(subQuery);

        // The search and the DTO conversion share one read-only transaction, so the converter
        // works on entities while that transaction is still open.
        List<RemediationPlanReportDto> remediationPlansDtos = txExecutor.invokeReadOnly(() -> {

            Collection<RemediationPlan> rpsSearchResult = remediationService.searchRPs(jsonQuery);
            if (!rpsSearchResult.isEmpty()) {
                // Map each require-attention name to its position in sorted order

                List<RequireAttention> raList = Arrays.asList(RequireAttention.values());
                raList.sort(RequireAttention.createComparator());
                Map<String, Integer> requireAttentionIndexMap = new HashMap<>();
                // The loop runs from the last index down. If two entries share a pretty name, the
                // lower index overwrites and wins. With sorted values A, B, C the map becomes
                // {A:0, B:1, C:2}.
                for (int i = raList.size(); --i >= 0; ) {
                    requireAttentionIndexMap.put(raList.get(i).getPrettyName(), i);
                }

                List<RemediationPlanReportDto> list = new ArrayList<>();
                for (RemediationPlan rp : rpsSearchResult) {
                    RemediationPlanReportDto remediationPlanReportDto = remediationPlanConverter.convertToReportDto(rp, requireAttentionIndexMap);
                    list.add(remediationPlanReportDto);
                }

                return list;
            }

            return Collections.emptyList();
        });


        // The file is built and zipped after the transaction has closed. An empty search result
        // still produces and sends a report built from an empty list.
        File rpReport = reportUtil.createRemediationPlansReport(remediationPlansDtos);
        reportUtil.sendReportZip(rpReport, resp);
    }

    /**
     * The body's filter string becomes the filter of a compliance search. Each matching compliance
     * row contributes its computer, and the optional provider is passed through unchanged.
     */
    @RequestMapping(value = REMEDIATION_PLANS + "/action/create-from-csv", method = RequestMethod.POST)
    public ResponseEntity<RemediationPlanDto> createRemediationPlanFromCsv(@RequestBody PgComputerFilterDto pgComputerFilterDto,
                                                                           @RequestParam(required = false) String provider) throws PermissionException {
        List<PgComputer> computers = getPgComputers(pgComputerFilterDto);
        RemediationPlan remediationPlan = remediationService.createRemediationPlanBasedOnComputerToAdvisoryMapping(computers, provider);
        return new ResponseEntity<>(remediationPlanConverter.convertToDto(remediationPlan, CanManageEntity.MANAGE), HttpStatus.CREATED);
    }

    /**
     * The plan name, description and the computers and updates query strings go straight from the
     * body to the service. The response is 201 and marked MANAGE.
     */
    @RequestMapping(value = REMEDIATION_PLANS + "/action/create-from-query", method = RequestMethod.POST)
    public ResponseEntity<RemediationPlanDto> createRemediationPlanFromQuery(@RequestBody RpCreateQueryDto createQueryDto) throws IOException, PermissionException {
        RemediationPlan remediationPlan = remediationService.createRemediationPlanFromDataQueries(createQueryDto.getRpName(),
                createQueryDto.getDescription(),
                createQueryDto.getComputersQry(),
                createQueryDto.getUpdatesQry());
        return new ResponseEntity<>(remediationPlanConverter.convertToDto(remediationPlan, CanManageEntity.MANAGE), HttpStatus.CREATED);
    }

    @RequestMapping(value = REMEDIATION_PLANS + "/action/import", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> upload(@RequestParam("file") MultipartFile file,
                                         @RequestParam String provider,
                                         @RequestParam String type) throws PermissionException {
        try {
            // parseFile returns the parsed computers together with a possible exception.
            // postImportTasks runs on the computers before that exception is checked, so whatever
            // was parsed is processed even when parsing also reported an error.
            Pair<Collection<PgComputer>, Exception> res = vulnerabilityParsersService.parseFile(file, provider, type);
            vulnerabilityParsersService.postImportTasks(res.getFirst());
            if (res.getSec() != null) {
                throw new IllegalStateException(res.getSec());
            }
        } catch (IOException e) {
            // An IOException is rethrown as an IllegalStateException that carries only the message
            // text.
            throw new IllegalStateException(e.getMessage());
        }

        return new ResponseEntity<>(HttpStatus.OK);
    }

    @RequestMapping(value = REMEDIATION_PLANS + "/action/vulnerability-providers", method = RequestMethod.GET)
    public ResponseEntity<Collection<VulnerabilityProviderDto>> getVulnerabilityProviders() {
        Collection<VulnerabilityProviderDto> col = vulnerabilityParsersService.getVulnerabilityProviders();
        return new ResponseEntity<>(col, HttpStatus.OK);
    }

    /**
     * postImportTasks also runs on the computers returned by the clear, as after an import. The
     * finally block logs the elapsed time whether the clear succeeds or throws.
     */
    @RequestMapping(value = REMEDIATION_PLANS + "/action/vulnerability-providers", method = RequestMethod.DELETE)
    public ResponseEntity<?> clearVulnerabilityProviderData(@RequestParam String provider) throws PermissionException {
        logger.info("Clear data called for vulnerability provider " + provider);
        long start = System.currentTimeMillis();
        try {

            Collection<PgComputer> pgComputers = vulnerabilityParsersService.clearDataByProviderName(provider);
            vulnerabilityParsersService.postImportTasks(pgComputers);

        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage());
        } finally {

            logger.info("Clear data finished for vulnerability provider {}, took {} ms", provider, System.currentTimeMillis() - start);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * BranoviaException and JsonProcessingException from the change are wrapped in
     * IllegalArgumentException. On success the request DTO is echoed back with the path id and an
     * unapproved-patches flag computed after the change.
     */
    @RequestMapping(value = RP_UPDATE_SET, method = RequestMethod.PATCH)
    public ResponseEntity<UpdateSetDto> changeUpdateSet(@PathVariable Long id, @RequestBody UpdateSetDto updateSetDto) throws PermissionException
    {
        long start = System.currentTimeMillis();
        try {

            remediationService.changeUpdateSet(id, updateSetDto);

        } catch (BranoviaException | JsonProcessingException e) {

            throw new IllegalArgumentException(e);
        }
        logger.info("The remediation plan {} update is finalized, took={}", id, System.currentTimeMillis() - start);

        updateSetDto.setRemediationPlanId(id);
        updateSetDto.setHasUnapprovedPatches(remediationService.checkRPHasUnapprovedPatches(id));

        return new ResponseEntity<>(updateSetDto, HttpStatus.OK);
    }

    @RequestMapping(value = RP_UPDATE_SET, method = RequestMethod.GET)
    public PageDto<PgUpdateDto> readUpdateSet(@PathVariable Long id,
                                              PageRequestDto pageRequest,
                                              @RequestParam(required = false) String compliance,
                                              @RequestParam(required = false, defaultValue = "true") Boolean scope,
                                              @RequestParam(defaultValue = "{}", required = false) String query,
                                              @RequestParam(defaultValue = "{}", required = false) String subQuery)
    {

        // A null or missing compliance parameter is resolved through the settings, and only the
        // value overall switches to overall compliance.
        compliance = settingsUtil.getPreferredComplianceType(compliance);
        final boolean overallCompliance = "overall".equals(compliance);

        String sortAsString = pageRequest.getSortAsString();
        // An empty sort falls back to id:desc. Under overall compliance every occurrence of
        // notInstalledCountRP is renamed, so notInstalledCountRP:asc becomes
        // ignoredNotInstalledCountRP:asc.
        if (StringUtils.isEmpty(sortAsString))
        {
            pageRequest.setSort(DEFAULT_UPDATE_SORT);
        }
        else if (overallCompliance && sortAsString.contains("notInstalledCountRP"))
        {
            pageRequest.setSort(sortAsString.replace("notInstalledCountRP", "ignoredNotInstalledCountRP"));
        }

        // Unlike the plans report, this uses invoke rather than invokeReadOnly. The query
        // building, scope lookup, search and page conversion all happen inside it.
        return txExecutor.invoke(() -> {

            JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
            // The plan-id filter and the caller's subQuery are both added, so results never leave
            // this plan unless the query is replaced below.
            jsonQuery.getFilter().addSubQueries(String.format(RP_PATCHES_QUERY, id), subQuery);

            UserEndpointsScope userScope = scopeByServersUtil.getAllUserEndpointsScope();
            // scope defaults to true. Passing scope=false skips endpoint restriction of the query,
            // but the computer-id filter below is still computed.
            if (scope)
            {
                if (userScope.isForbidden())
                {
                    // If user can't see any endpoints
                    // Just return no results
                    jsonQuery = JsonQuery.none();
                }
                else if (!userScope.managesSmartGroups())
                {
                    // The endpoint restriction is added only for users who are neither forbidden
                    // nor managing smart groups.
                    jsonQuery.getFilter().addSubQueries(String.format(ENDPOINT_SCOPE_QUERY, StringUtils.join(userScope.getEpIds(), ',')));
                }
            }

            // Limit to the computers the user may view, unless all servers are visible
            final Set<Long> computerIdsToFilter = userScope.canViewAllServers() ? null : pgComputerReadService.readIdsByEndpointServerIds(userScope.getEpIds());

            // Search for the updates we are interested to find the patches for
            SearchResult<RemediationPlanUpdateStatus> rpUpdates = remediationService.searchRPUpdateStatus(jsonQuery);

            // Link of each update's resource
            Function<Long, String> linksSupplier = updateId -> restUtils.getExperimentalRestBasePath() + UPDATES_URL + "/" + updateId;

            // The parser map is fetched once per request and shared by each row's conversion.
            final Map<String, PgVulnerabilityParser> parsers = vulnerabilityParsersService.getPgVulnerabilityParsers();

            // Each RemediationPlanUpdateStatus row is converted from its update patch, using the
            // shared link builder, plan id, parsers, compliance mode and computer filter.
            return pageConverter.toDto(rpUpdates, from -> updatesConverter.toDto(from.getUpdatePatch(), linksSupplier, id, parsers, overallCompliance, computerIdsToFilter, false));
        });
    }

    @RequestMapping(value = RP_REPORT_PDF, method = RequestMethod.GET)
    public void readRpReportPdf(@PathVariable Long id, HttpServletResponse resp) {

        // Headers are set before anything is written. The file name carries the current time in
        // yyyy-MM-dd_HH-mm form.
        resp.setContentType("application/x-download");
        String date = FastDateFormat.getInstance("yyyy-MM-dd_HH-mm").format(new Date());
        resp.setHeader("Content-Disposition", "attachment; filename=Remediation_Plan_Compliance_Report_" + date + ".pdf");
        OutputStream out;
        try {
            out = resp.getOutputStream();

            // The report layout is loaded from the classpath resource jrxml/RP-compliance.jrxml.
            InputStream layoutFile = getClass().getClassLoader().getResourceAsStream("jrxml/RP-compliance.jrxml");
            Map<String, Object> parameters = new HashMap<>();
            // The parameters map is created here, passed to the data population step and then
            // handed to the PDF builder, so both steps use the same map.
            Collection<RpComplianceBeanCollectionDs.RpCompliance> inputBeanCollection = populateRpComplianceData(id, parameters);

            reportPdfBuilder.buildToOutputStream(inputBeanCollection, parameters, layoutFile, out);
            out.flush();

        } catch (Exception e) {
            logger.error("Failed on 'remediation-plans/{id}/report/pdf' request", e);
            if (!resp.isCommitted()) {
                resp.reset();
                resp.setStatus(e instanceof PermissionException ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Passing null asks the settings for the preferred compliance type, and overall mode is on
     * only when that type is overall.
     */
    private Collection<RpComplianceBeanCollectionDs.RpCompliance> populateRpComplianceData(Long id, Map<String, Object> parameters) throws IOException, PermissionException {

        String compliance = settingsUtil.getPreferredComplianceType(null);
        return complianceReportService.populateComplianceReport(id, parameters, "overall".equals(compliance));
    }

    /**
     * The user's endpoint scope is read once per request and applied to each activity row's
     * conversion.
     */
    @RequestMapping(value = REMEDIATION_PLANS_ACTIVITIES, method = RequestMethod.GET)
    public PageDto<RemediationPlanActivityDto> readActivitiesPage(PageRequestDto pageRequest,
                                                                  @RequestParam(defaultValue = "{}", required = false) String query,
                                                                  @RequestParam(defaultValue = "{}", required = false) String subQuery)
    {
        SearchResult<RemediationPlanExecutionContext> searchResult = getActivities(pageRequest, query, subQuery);
        UserEndpointsScope userEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();
        return pageConverter.toDto(searchResult, from -> rpExecutionConverter.convertToRemediationPlanActivityDto(from, false, userEndpointsScope));
    }

    /**
     * The CSV covers the results of the paged search built from pageRequest and is always written
     * as file number 1. withOutput is passed through to the report creator.
     */
    @RequestMapping(value = REMEDIATION_PLANS_ACTIVITIES_REPORT, method = RequestMethod.GET)
    public void readActivitiesReport(PageRequestDto pageRequest,
                                     @RequestParam(defaultValue = "{}", required = false) String query,
                                     @RequestParam(defaultValue = "{}", required = false) String subQuery,
                                     @RequestParam boolean withOutput,
                                     HttpServletResponse resp) throws IOException, CsvException {
        SearchResult<RemediationPlanExecutionContext> searchResult = getActivities(pageRequest, query, subQuery);
        int defaultFileNumber = 1;
        File csv = reportCreator.createActivityReportFile(searchResult.getResults(), defaultFileNumber, withOutput);
        reportUtil.sendReportZip(csv, resp);
    }

    @PostMapping("remediation-plans/cancel-completed-or-archived")
    public List<RemediationPlanActionDto> cancelCompletedOrArchived(@RequestBody String query){
        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(query);
        return remediationService.cancelCompletedOrArchivedRemediationPlans(jsonQuery);
    }

    @PostMapping( "remediation-plans/archive/canceled")
    public List<RemediationPlanActionDto> archiveCanceled(@RequestBody String query){
        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(query);
        return remediationService.archiveCanceled(jsonQuery);
    }

    /**
     * Shared by the activities page and the activities report, so both apply the same default sort
     * and filter rules. A null sort becomes startTime:desc on the caller's request object.
     */
    private SearchResult<RemediationPlanExecutionContext> getActivities(PageRequestDto pageRequest, String query, String subQuery) {
        if (pageRequest.getSort() == null)
        {
            pageRequest.setSort("startTime:desc");
        }

        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
        jsonQuery.getFilter().addSubQueries(subQuery);

        return executionContextService.search(jsonQuery);
    }

    /**
     * The filter string is wrapped directly into a Filter with no paging, and each matching
     * compliance row is mapped to its computer.
     */
    private List<PgComputer> getPgComputers(PgComputerFilterDto pgComputerFilterDto) {
        JsonQuery jsonQuery = new JsonQuery(new Filter(pgComputerFilterDto.getFilter()));
        return computerComplianceService.search(jsonQuery)
                .getResults()
                .stream()
                .map(ComputerCompliance::getComputer)
                .collect(Collectors.toList());
    }

    /**
     * Checks run in order: a missing plan and a CANCELLED plan are rejected before any sync is
     * attempted. A false result from the sync is also reported as IllegalArgumentException, so the
     * endpoint returns 200 only when the sync reports true.
     */
    @PostMapping(REMEDIATION_PLAN_JOB_SYNC)
    public ResponseEntity<String> syncRemediationPlan(@PathVariable Long id) throws PermissionException, JsonProcessingException {
        RemediationPlan plan = remediationService.read(id);
        if (plan == null) {
            String responseMessage = String.format("Cannot find RP for id %d", id);
            logger.error(responseMessage);
            throw new IllegalArgumentException(responseMessage);
        }
        if (RemediationPlanStatus.CANCELLED.equals(plan.getStatus())) {
            String responseMessage = String.format("Cannot sync CANCELLED RP with id %d", id);
            logger.error(responseMessage);
            throw new IllegalArgumentException(responseMessage);
        }
        boolean syncWsus = remediationPlanExecutionService.syncWsusByApprovedRemediationPlanChanges(plan);
        if (!syncWsus) {
            String responseMessage = String.format("RP with %d have no computers managed by WSUS", id);
            logger.error(responseMessage);
            throw new IllegalArgumentException(responseMessage);
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

}
