/*
 * REST endpoints under /experimental/patch-governance list per-computer compliance, build
 * downloadable compliance reports, return one computer's patches, trigger a compliance
 * recalculation and add or remove tags on the endpoint servers picked out by a compliance query.
 * Most read endpoints take the same path: the requested compliance type is resolved through
 * settingsUtil, and a new OverallComplianceConverter rewrites the query and subquery and reports
 * whether overall compliance applies. Then, inside txExecutor.invoke, getComputersCompliance runs
 * the search and each ComputerCompliance is converted to a DTO. getQuery and getSubQuery are read
 * only after convert has run on the same converter instance, so each request builds its own.
 * Report endpoints build their file only after the transactional block has returned its DTOs, then
 * stream it with reportUtil.sendReportZip.
 */
package com.branovia.patchgovernance.controllers;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.automation.tasks.services.AutomationTaskActivityService;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.dtos.PageDto;
import com.branovia.management.settings.services.CommonSettingsUtil;
import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.PgComputerComplianceSearchDefinition;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.dtos.ComputerPatchesDto;
import com.branovia.patchgovernance.dtos.ComputerTagActionDto;
import com.branovia.patchgovernance.dtos.compliance.ComputerComplianceDto;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerPatch;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.services.ComplianceExecutor;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.PgWsusServerService;
import com.branovia.patchgovernance.services.VulnerabilitiesParsersService;
import com.branovia.pg.patchlimit.OverallComplianceConverter;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.reports.ReportUtil;
import com.branovia.reports.dto.ComputerComplianceReportByOsDto;
import com.branovia.reports.dto.ComputerComplianceReportDto;
import com.branovia.reports.dto.ComputerMissingUpdatesReportDto;
import com.branovia.reports.dto.RPActionMatrixReportDto;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = APPLICATION_JSON_VALUE)
public final class ComputerComplianceController {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Paths are relative to the class-level mapping, so this one serves
	 * /experimental/patch-governance/servers-compliance.
	 */
	private static final String SERVERS_COMPLIANCE = "servers-compliance";
	private static final String SERVERS_COMPLIANCE_GENERAL_REPORT = "servers-compliance/report";
	private static final String SERVERS_COMPLIANCE_REPORT_BY_OS = "servers-compliance/report/os";
	private static final String SERVERS_COMPLIANCE_RP_REPORT = "servers-compliance/rp-actions-report";
	private static final String SERVERS_COMPLIANCE_MISSING_UPDATES_REPORT = "servers-compliance/missing-updates-report";
	/**
	 * Sort in "field:direction" form, applied when the caller sends no sort: most recently scanned
	 * computers come first.
	 */
	private static final String DEFAULT_UPDATE_SORT = "lastScannedTime:desc";
	private static final String JOBS_RECALC_COMPLIANCE = "jobs/computer-compliance-calc/run";
	
	private static final String SERVERS_COMPLIANCE_PATCH = "servers-compliance/patches";

	@Autowired
	private ComputerComplianceService complianceService;

	@Autowired
	private ComputerComplianceConverter computerComplianceConverter;
	
	@Autowired
	private JsonQueryConverter jsonQueryConverter;
	
	@Autowired
	private PageConverter pageConverter;

	@Autowired
	private AutomationTaskActivityService automationTaskActivityService;

	@Autowired
	private VulnerabilitiesParsersService vulnerabilityParsersService;

	@Autowired
	private ComplianceExecutor complianceExecutor;
	
	@Autowired
	private PgComputerComplianceSearchDefinition pgComputerComplianceSearchDefinition;

	@Autowired
	private RequireAttentionHelper requireAttentionHelper;
	
	@Autowired
	private ComputerComplianceReportConverter reportConverter;
	
	@Autowired
	private ReportUtil reportUtil;
	
	@Autowired
	private CommonSettingsUtil settingsUtil;
	
	@Autowired
	private TransactionalExecutor txExecutor;
	
	/**
	 * These three are injected through the setters below, not by field injection, so they stay
	 * null until Spring has called each setter.
	 */
	private EndpointServerService endpointServerService;
	
	private ScopeByServersUtil scopeByServersUtil;
	
	private PgWsusServerService pgWsusServerService;

	@Autowired
	public void setEndpointServerService(EndpointServerService endpointServerService) {
		this.endpointServerService = endpointServerService;
	}
	
	@Autowired
	public void setScopeByServersUtil(ScopeByServersUtil scopeByServersUtil) {
		this.scopeByServersUtil = scopeByServersUtil;
	}
	
	@Autowired
	public void setPgWsusServerService(PgWsusServerService pgWsusServerService) {
		this.pgWsusServerService = pgWsusServerService;
	}
	
	/**
	 * Shared search step for the list and report endpoints; the search includes unmanaged
	 * computers and also applies savedFilterQry.
	 */
	private SearchResult<ComputerCompliance> getComputersCompliance(PageRequestDto pageRequest, String query, String subQuery, String savedFilterQry) {
		// Writes the default into the caller's PageRequestDto, so the object passed in is changed
		// as well as used.
		if (pageRequest.getSort() == null) {
			pageRequest.setSort(DEFAULT_UPDATE_SORT);
		}
		
		// The query passes through requireAttentionHelper before it is turned into a JsonQuery, so
		// any rewriting that helper does ends up in the filter.
		query = requireAttentionHelper.buildRequireAttentionQuery(query);
		JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
		
		// A null subQuery leaves the filter exactly as built from the page request and query.
		if (subQuery != null) {
			jsonQuery.getFilter().addSubQueries(subQuery);
		}
		
		return complianceService.searchInclUnmanaged(jsonQuery, savedFilterQry);
	}
	
	/**
	 * Missing query parameters default to "{}", an empty JSON object, while compliance and getMW
	 * may arrive as null and are resolved further down.
	 */
	@RequestMapping(value = SERVERS_COMPLIANCE, method = RequestMethod.GET)
	public PageDto<ComputerComplianceDto> readServersCompliancePageGet(PageRequestDto pageRequest,
			@RequestParam(defaultValue = "{}", required = false) String query,
			@RequestParam(defaultValue = "{}", required = false) String subQuery,
			@RequestParam(defaultValue = "{}", required = false) String savedFilterQry,
			@RequestParam(required = false) String compliance,
			@RequestParam(required = false) Boolean getMW) {
		return getComputerCompliance(pageRequest, query, subQuery, savedFilterQry, compliance, getMW);
	}
	
	/**
	 * Same result as the GET variant, but the query strings come from a JSON body; pageRequest
	 * still binds from request parameters, because it carries no annotation.
	 */
	@RequestMapping(value = SERVERS_COMPLIANCE, method = RequestMethod.POST)
	public PageDto<ComputerComplianceDto> readServersCompliancePagePost(PageRequestDto pageRequest,
			@RequestBody Map<String, Object> request) {

		// The casts require each present value to be a JSON string, or a boolean for getMW; any
		// other type makes the cast throw ClassCastException. Missing keys fall back to "{}", as
		// the GET defaults do.
		String query = (String) request.get("query");
		if (query == null) {
			query = "{}";
		}
		String subQuery = (String) request.get("subQuery");
		if (subQuery == null) {
			subQuery = "{}";
		}
		String savedFilterQry = (String) request.get("savedFilterQry");
		if (savedFilterQry == null) {
			savedFilterQry = "{}";
		}
		String compliance = (String) request.get("compliance");
		Boolean getMW = (Boolean) request.get("getMW");
		return getComputerCompliance(pageRequest, query, subQuery, savedFilterQry, compliance, getMW);
	}
	
	/**
	 * Shared body of both list endpoints. The preferred compliance type is resolved first, because
	 * OverallComplianceConverter needs it to decide whether overall compliance applies and how the
	 * query and subquery are rewritten.
	 */
	private PageDto<ComputerComplianceDto> getComputerCompliance(PageRequestDto pageRequest, String query,
            String subQuery, String savedFilterQry, String compliance, Boolean getMW) {
            
            compliance = settingsUtil.getPreferredComplianceType(compliance);

        OverallComplianceConverter overallComplianceConverter = new OverallComplianceConverter();
        boolean overallCompliance = overallComplianceConverter.convert(compliance, pageRequest, query, subQuery);
        
        // Copied into final locals so the lambda below can capture them.
        final String overallQuery = overallComplianceConverter.getQuery();
        final String overallSubQuery = overallComplianceConverter.getSubQuery();
        
        
        // The search, the lookups and every per-row conversion run in one transaction, so lazy
        // data reached during conversion is still readable.
        return txExecutor.invoke(() -> {
            SearchResult<ComputerCompliance> searchResult = getComputersCompliance(pageRequest, overallQuery, overallSubQuery, savedFilterQry);
            // Counters, parsers, remediation plan id, user scope and WSUS endpoint server ids are
            // fetched once per request and handed to each row's conversion, not looked up again
            // per row.
            Map<Long, Map<AutomationTaskActivityState, Integer>> counters = automationTaskActivityService.getCounters(7);
            Map<String, PgVulnerabilityParser> pgVulnerabilityParsers = vulnerabilityParsersService.getPgVulnerabilityParsers();
            logger.info("The servers compliance responded");
            Long remediationPlanId = pgComputerComplianceSearchDefinition.getRemediationPlanId(overallQuery);
            // A null getMW counts as false, so maintenance windows are loaded only on an explicit
            // true.
            boolean getMaintenanceWindow  = Boolean.TRUE.equals(getMW);
            
            UserEndpointsScope groupScope = scopeByServersUtil.getAllUserEndpointsScope(null, false);
            Set<Long> endpointServerIds = pgWsusServerService.getAllEndpointServerIds();
            
            // counters::get passes the map lookup as a function, so a computer with no entry in
            // the counters map gets null from it.
            return pageConverter.toDto(searchResult, computerCompliance -> computerComplianceConverter.convertToDto(computerCompliance, counters::get, pgVulnerabilityParsers, remediationPlanId, getMaintenanceWindow, overallCompliance, groupScope, endpointServerIds));
            });
	}
	
	/**
	 * The OS report merges computers into one row per OS, sorted by OS name, then adds an empty
	 * row and a "Grand Total" row at the end.
	 */
	@RequestMapping(value = SERVERS_COMPLIANCE_REPORT_BY_OS, method = RequestMethod.GET)
	public void getServersComplianceReportByOs(PageRequestDto pageRequest, HttpServletResponse resp,
			@RequestParam(defaultValue = "{}", required = false) String query,
			@RequestParam(required = false) String savedFilterQry,
			@RequestParam(required = false) String compliance,
			@RequestParam(defaultValue = "{}", required = false) String subQuery)
					throws IOException {
		 compliance = settingsUtil.getPreferredComplianceType(compliance);

        OverallComplianceConverter overallComplianceConverter = new OverallComplianceConverter();
        boolean overallCompliance = overallComplianceConverter.convert(compliance, pageRequest, query, subQuery);
        
        final String overallQuery = overallComplianceConverter.getQuery();
        final String overallSubQuery = overallComplianceConverter.getSubQuery();
        
        
		 List<ComputerComplianceReportByOsDto> ccrDtos = txExecutor.invoke(() -> {
			 SearchResult<ComputerCompliance> searchResult = getComputersCompliance(pageRequest, overallQuery, overallSubQuery, savedFilterQry);
			 List<ComputerComplianceReportByOsDto> reportResult = new LinkedList<>();
			 // Collectors.groupingBy throws if getOs returns null for any row, so every converted
			 // row needs an OS.
			 Map<String, List<ComputerComplianceReportByOsDto>> groups = searchResult.getResults().stream()
					 .map(cc -> computerComplianceConverter.toReportByOsDto(cc, overallCompliance))
					 .collect(Collectors.groupingBy(ComputerComplianceReportByOsDto::getOs));
			 // Each group is collapsed by reduceList into one row whose compliance is the mean of
			 // its non-negative values, and the rows are collected into reportResult in OS order.
			 groups.values().stream()
			 .map(this::reduceList)
			 .sorted(Comparator.comparing(ComputerComplianceReportByOsDto::getOs))
			 .collect(Collectors.toCollection(() -> reportResult));
			 
			 // This empty row comes before the totals; its compliance is null, so the filter below
			 // leaves it out of the grand total.
			 reportResult.add(new ComputerComplianceReportByOsDto());
			 // A one-element array acts as a counter that the lambda below can change, since a
			 // lambda cannot assign a local variable.
			 int[] numItems = new int[] {0};
			 // The grand total is the mean of the per-OS means, not weighted by how many computers
			 // each OS has: groups averaging 80 over three computers and 40 over one give 60.
			 float grandTotalCompliance = reportResult.stream()
					 .filter(cc -> cc.getCompliance() != null && cc.getCompliance() >= 0)
					 .map(ComputerComplianceReportByOsDto::getCompliance)
					 .peek(cc -> {numItems[0]++;})
					 .reduce(0f, (a, b) -> a + b);
			 // With no usable value the total stays 0 instead of dividing by zero.
			 if (numItems[0] > 0) {
				 grandTotalCompliance = grandTotalCompliance / numItems[0];
			 }
			 reportResult.add(new ComputerComplianceReportByOsDto()
					 .setOs("Grand Total")
					 .setCompliance(grandTotalCompliance));
			 
			 return reportResult;
		 });

		 File computerComplianceReport = reportUtil.createComputerComplianceReportByOs(ccrDtos);
		 reportUtil.sendReportZip(computerComplianceReport, resp);
	}

	/**
	 * Returns one row whose compliance is the mean of the non-negative values in the list.
	 * Negative values are never summed, and a null compliance gives way to the other operand.
	 */
	private ComputerComplianceReportByOsDto reduceList(List<ComputerComplianceReportByOsDto> ccList) {
		int[] numItems = new int[] {0};
		// The identity row starts with null compliance, so the first step returns the first list
		// element; later steps write the running value through a's setter, which changes that
		// element. For 80, 60 and -1: 80, then 80+60=140, then max(140,-1)=140.
		BinaryOperator<ComputerComplianceReportByOsDto> cmp = (a, b) -> {
			Float complianceA = a.getCompliance();
			Float complianceB = b.getCompliance();			
			if (complianceA == null) {
				return b;
			}
			if (complianceB == null) {
				return a;
			}
			if (complianceA >= 0 && complianceB >= 0) {
				return a.setCompliance(complianceA + complianceB);
			}
			return a.setCompliance(Math.max(complianceA, complianceB));
        };
        // peek counts only the non-negative values, so the sum of 140 above is divided by 2,
        // giving 70.
        ComputerComplianceReportByOsDto result = ccList.stream()
        		.peek(cc -> {
        			if (cc.getCompliance() != null && cc.getCompliance() >= 0) {
        				numItems[0]++;
        			}
        		})
        		.reduce(new ComputerComplianceReportByOsDto(), cmp);
        // When every value is negative or null the count is 0 and the result is left undivided;
        // for -1 and -2 the row keeps max(-1,-2)=-1.
        if (numItems[0] > 0) {
        	result.setCompliance(result.getCompliance() / numItems[0]); 
        }
        return result;
	}
	
	/**
	 * The general report has one row per matching computer, built from the same
	 * ComputerComplianceDto the list endpoint produces.
	 */
	@RequestMapping(value = SERVERS_COMPLIANCE_GENERAL_REPORT, method = RequestMethod.GET)
	public void getGeneralServersComplianceReport(PageRequestDto pageRequest, HttpServletResponse resp,
			@RequestParam(defaultValue = "{}", required = false) String query,
			@RequestParam(required = false) String savedFilterQry,
			@RequestParam(required = false) String compliance,
			@RequestParam(defaultValue = "{}", required = false) String subQuery)
					throws IOException {
		 compliance = settingsUtil.getPreferredComplianceType(compliance);

        OverallComplianceConverter overallComplianceConverter = new OverallComplianceConverter();
        boolean overallCompliance = overallComplianceConverter.convert(compliance, pageRequest, query, subQuery);
        
        final String overallQuery = overallComplianceConverter.getQuery();
        final String overallSubQuery = overallComplianceConverter.getSubQuery();
        
		List<ComputerComplianceReportDto> ccrDtos = txExecutor.invoke(() -> {
			SearchResult<ComputerCompliance> searchResult = getComputersCompliance(pageRequest, overallQuery, overallSubQuery, savedFilterQry);
			Map<Long, Map<AutomationTaskActivityState, Integer>> counters = automationTaskActivityService.getCounters(7);
			Map<String, PgVulnerabilityParser> pgVulnerabilityParsers = vulnerabilityParsersService.getPgVulnerabilityParsers();
			Long remediationPlanId = pgComputerComplianceSearchDefinition.getRemediationPlanId(overallQuery);
			
			List<ComputerCompliance> results = searchResult.getResults();
			List<ComputerComplianceReportDto> dtos = new ArrayList<>(results.size());
			
			UserEndpointsScope groupScope = scopeByServersUtil.getAllUserEndpointsScope(null, false);
            Set<Long> endpointServerIds = pgWsusServerService.getAllEndpointServerIds();

			for (ComputerCompliance cc : results) {
				// Maintenance window loading is switched off here (false) whatever the caller
				// sends, as this endpoint takes no getMW parameter.
				ComputerComplianceDto ccdto = computerComplianceConverter.convertToDto(cc, counters::get, pgVulnerabilityParsers, remediationPlanId, false, overallCompliance, groupScope, endpointServerIds);
				dtos.add(reportConverter.convertToGeneralComplianceReport(cc.getComputer(), ccdto));
			}
			
			return dtos;
		});
		
		File computerComplianceReport = reportUtil.createComputerComplianceReport(ccrDtos);
		reportUtil.sendReportZip(computerComplianceReport, resp);
	}
	
	/**
	 * Unlike the other reports, this one skips the compliance-type conversion and passes query and
	 * subQuery straight to the search.
	 */
	@RequestMapping(value = SERVERS_COMPLIANCE_RP_REPORT, method = RequestMethod.GET)
	public void getRPServersComplianceReport(PageRequestDto pageRequest, HttpServletResponse resp,
			@RequestParam(defaultValue = "{}", required = false) String query,
			@RequestParam(required = false) String savedFilterQry,
			@RequestParam(defaultValue = "{}", required = false) String subQuery)
					throws IOException {
		// The remediation plan id must be readable from the query; if it is not, the request fails
		// before any search or transaction starts.
		Long remediationPlanId = pgComputerComplianceSearchDefinition.getRemediationPlanId(query);
		if (remediationPlanId == null) {
			throw new IllegalArgumentException("Remediation Plan's ID cannot be parsed");
		}
		
		List<RPActionMatrixReportDto> actionDtos = txExecutor.invoke(() -> {
			SearchResult<ComputerCompliance> searchResult = getComputersCompliance(pageRequest, query, subQuery, savedFilterQry);
			
			List<RPActionMatrixReportDto> dtos = new LinkedList<>();
			// Each computer can add several action rows or none; a null list from the converter
			// adds nothing.
			searchResult.getResults().forEach(cc -> {
				List<RPActionMatrixReportDto> rpActionMatrixReportDtos = reportConverter.convertToRpReportDtos(cc, remediationPlanId);
				if (rpActionMatrixReportDtos != null) {
					dtos.addAll(rpActionMatrixReportDtos);
				}
			});
			
			return dtos;
		});
		
		File rpActionMatrixReport = reportUtil.createRPActionMatrixReport(actionDtos, remediationPlanId);
		reportUtil.sendReportZip(rpActionMatrixReport, resp);
	}
	
	/**
	 * security has no default, so a request without it is rejected by Spring's parameter binding;
	 * the same flag chooses how rows are converted and how the file is built.
	 */
	@RequestMapping(value = SERVERS_COMPLIANCE_MISSING_UPDATES_REPORT, method = RequestMethod.GET)
	public void getMissingUpdatesReport(PageRequestDto pageRequest, HttpServletResponse resp,
			@RequestParam(defaultValue = "{}", required = false) String query,
			@RequestParam(defaultValue = "{}", required = false) String subQuery,
			@RequestParam(required = false) String savedFilterQry,
			@RequestParam(required = false) String compliance,
			@RequestParam boolean security)
					throws IOException {
		 compliance = settingsUtil.getPreferredComplianceType(compliance);

        OverallComplianceConverter overallComplianceConverter = new OverallComplianceConverter();
        boolean overallCompliance = overallComplianceConverter.convert(compliance, pageRequest, query, subQuery);
		
		List<ComputerMissingUpdatesReportDto> missingUpdDtos = txExecutor.invoke(() -> {
			// The converter is read directly inside the lambda, which works because the local is
			// never reassigned and so is effectively final.
			SearchResult<ComputerCompliance> searchResult = getComputersCompliance(pageRequest, overallComplianceConverter.getQuery(), overallComplianceConverter.getSubQuery(), savedFilterQry);
			List<ComputerCompliance> results = searchResult.getResults();
			List<ComputerMissingUpdatesReportDto> dtos = new LinkedList<>();
			for (ComputerCompliance cc : results) {
				ComputerMissingUpdatesReportDto res = reportConverter.convertToMissingUpdatesReportDto(cc, security, overallCompliance);
				// Computers for which the converter returns null are left out of the report.
				if (res != null) {
					dtos.add(res);
				}
			}
			return dtos;
		});
				
		File computerComplianceReport = reportUtil.createComputerMissingUpdatesReport(missingUpdDtos, security);
		reportUtil.sendReportZip(computerComplianceReport, resp);
	}
	
	
	

	/**
	 * remediationPlanId is optional and is passed on as null when absent, both to the lookup and
	 * to the conversion.
	 */
	@RequestMapping(value = SERVERS_COMPLIANCE_PATCH, method = RequestMethod.GET, produces = APPLICATION_JSON_VALUE)
	public ResponseEntity<ComputerPatchesDto> readServerPatches(@RequestParam Long computerId,
			@RequestParam(required = false) Long remediationPlanId, @RequestParam String patchStatus) {
		
		return txExecutor.invoke(() -> {
			ComputerPatch computerPatch = complianceService.findPatchByComputerIdAndRemediationPlan(computerId,
					remediationPlanId, patchStatus);
			logger.info("The patches of the computer {} responded", computerId);
			ComputerPatchesDto computerPatchesDto = computerComplianceConverter.convertToDto(computerPatch, remediationPlanId);

			// The status depends only on whether the converted DTO is null: null gives 404 with an
			// empty body, anything else 200.
			return new ResponseEntity<>(computerPatchesDto, computerPatchesDto == null ? HttpStatus.NOT_FOUND : HttpStatus.OK);
		});
	}

	/**
	 * Runs complianceExecutor.calculateCompliance on a GET request and returns a bare Object as
	 * the response body.
	 */
	@RequestMapping(value = JOBS_RECALC_COMPLIANCE, method = RequestMethod.GET)
	public Object recalculateComputerCompliance() {
		complianceExecutor.calculateCompliance();
		
		return new Object(); 
	}

	/**
	 * Tags in the request body are added to every endpoint server matched by its query; the empty
	 * array means nothing is removed, and the request body is echoed back.
	 */
	@RequestMapping(value = "tags/add", method = RequestMethod.POST)
	public ComputerTagActionDto assignTags(@RequestBody ComputerTagActionDto actionData) {

		Set<Long> endpointIds = getEndpointIdList(actionData.getQuery());
		endpointServerService.updateTags(getFilter(endpointIds), false, actionData.getTags(), new Long[]{});
		return actionData;
	}

	/**
	 * Mirror of assignTags: the empty array means nothing is added, and the request's tags are
	 * passed as the ones to remove.
	 */
	@RequestMapping(value = "tags/remove", method = RequestMethod.POST)
	public ComputerTagActionDto removeTags(@RequestBody ComputerTagActionDto actionData) {
		Set<Long> endpointIds = getEndpointIdList(actionData.getQuery());
		endpointServerService.updateTags(getFilter(endpointIds), false, new Long[]{}, actionData.getTags());
		return actionData;
	}

	/**
	 * Turns a compliance query into the distinct ids of the endpoint servers behind the matching
	 * computers, using the preferred compliance type from settings.
	 */
	private Set<Long> getEndpointIdList(String query) {
		
		String compliance = settingsUtil.getPreferredComplianceType(null);
        OverallComplianceConverter overallComplianceConverter = new OverallComplianceConverter();
        // No page request or subquery is given, so only the rewritten query is used and the
        // subquery the converter produces is ignored.
        overallComplianceConverter.convert(compliance, null, query, null);
        // The search has no saved filter and no paging from the client; computers without an
        // endpoint server are dropped, and the Set removes duplicate ids.
        return complianceService.searchInclUnmanaged(new JsonQuery(new Filter(overallComplianceConverter.getQuery())), null)
                .getResults().stream()
                .map(cc -> cc.getComputer().getEndpointServer())
                .filter(Objects::nonNull)
                .map(EndpointServer::getId)
                .collect(Collectors.toSet()); 
	}
	
	/**
	 * Builds an id-membership filter: ids 3 and 7 give {"id":{"$in":[3,7]}}, and an empty
	 * collection gives an empty $in array.
	 */
	private Filter getFilter(Collection<Long> endpointIds) {
		return new Filter(String.format("{\"id\":{\"$in\":[%s]}}", StringUtils.join(endpointIds, ',')));
	}

}
