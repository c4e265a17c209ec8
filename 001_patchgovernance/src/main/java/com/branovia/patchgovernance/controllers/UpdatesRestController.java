/*
 * Serves the patch-governance REST endpoints under /experimental/patch-governance: paged update
 * lists, two zipped reports, product names and a WSUS fetch trigger. The list and report endpoints
 * all prepare the query the same way. The compliance parameter is resolved through the settings,
 * OverallComplianceConverter rewrites query and subQuery and reports whether overall compliance
 * applies, and the query is extended with parent OS filters. getJsonQuery then expands the
 * remediation-plan type placeholder into plan IDs and builds the JsonQuery. Results come from
 * UpdatesService and are turned into DTOs or report rows by UpdatesConverter.
 */
package com.branovia.patchgovernance.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.dtos.PageDto;
import com.branovia.management.settings.services.CommonSettingsUtil;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.patchgovernance.PgUpdateSearchDefinition;
import com.branovia.patchgovernance.RemediationPlanComputerComplianceDataDto;
import com.branovia.patchgovernance.dtos.PgUpdateDto;
import com.branovia.patchgovernance.dtos.PgUpdateIntermediateDto;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerComplianceType;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.PgComputerReadService;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.patchgovernance.services.VulnerabilitiesParsersService;
import com.branovia.patchgovernance.services.WsusUpdateJob;
import com.branovia.patchgovernance.utils.PatchFilterOsToParentExtender;
import com.branovia.pg.patchlimit.OverallComplianceConverter;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.reports.ReportUtil;
import com.branovia.reports.dto.PatchesCatalogComplianceReportDto;
import com.branovia.reports.dto.PatchesCatalogReportDto;
import com.branovia.rest.RestUtils;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.rest.dtos.PostRequestDto;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = "application/json")
public class UpdatesRestController {
	/**
	 * Applied by getJsonQuery only when the page request has no sort, so lists and reports default
	 * to newest arrival first.
	 */
	private static final String DEFAULT_UPDATE_SORT = "arrivalDate:desc";

	private static final String UPDATES_URL = "updates";
	private static final String UPDATES_REPORT_URL = "updates/report";
	private static final String UPDATES_COMPLIANCE_REPORT_URL = "updates/report-compl";
	private static final String PRODUCTS_URL = "products";
	private static final String JOBS_FETCH_WSUS = "jobs/fetch-wsus/run";
	private static final String JOBS_CALC_UPDATE_COUNTERS = "jobs/updates-calc-counters/run";
	/**
	 * Matches the self links built in getUpdates, which join UPDATES_URL, '/' and the ID.
	 */
	private static final String UPDATES_WITH_ID_URL = UPDATES_URL + "/{id}";

	/**
	 * %s takes comma-joined endpoint IDs; for IDs 3 and 7 the filter becomes
	 * {"endpointId":{"$in":[3,7]}}.
	 */
	private static final String FILTER_BY_EP_ID = "{\"endpointId\":{\"$in\":[%s]}}";

	@Autowired
	private RestUtils restUtils;
	@Autowired
	private JsonQueryConverter jsonQueryConverter;
	@Autowired
	private PageConverter pageConverter;
	@Autowired
	private UpdatesConverter converter;
	@Autowired
	private UpdatesService updatesService;
	@Autowired
	private WsusUpdateJob wsusUpdateJob;
	@Autowired
	private VulnerabilitiesParsersService vulnerabilityParsersService;
	@Autowired
	private ComputerComplianceService complianceService;
	@Autowired
	private ReportUtil reportUtil;
	@Autowired
	private CommonSettingsUtil settingsUtil;
	@Autowired
	private PgUpdateSearchDefinition pgUpdateSearchDefinition;
	@Autowired
	private RemediationService remediationService;
	@Autowired
	private PgComputerService pgComputerService;
	@Autowired
	private TransactionalExecutor txExecutor;
	@Autowired
	private ScopeByServersUtil scopeByServersUtil;
	@Autowired
	private PgComputerReadService pgComputerReadService;
	@Autowired
	private PatchFilterOsToParentExtender osToParentFilterExtender;

	@Measure
	@RequestMapping(value = UPDATES_URL, method = RequestMethod.GET)
	public PageDto<PgUpdateDto> readUpdatePage(PageRequestDto pageRequest,
											   @RequestParam(defaultValue = "{}", required = false) String query,
											   @RequestParam(defaultValue = "{}", required = false) String subQuery,
											   @RequestParam(defaultValue = "false", required = false) Boolean light,
											   @RequestParam(required = false) String compliance) {
		// Whatever settingsUtil returns here is the value the converter works with, even when the
		// request gave none.
		compliance = settingsUtil.getPreferredComplianceType(compliance);
		OverallComplianceConverter overallComplianceConverter = new OverallComplianceConverter();
		// The converter holds the rewritten query and subQuery as state, read back on the next two
		// lines. That is why a new instance is made per request rather than shared.
		boolean overallCompliance = overallComplianceConverter.convert(compliance, pageRequest, query, subQuery);
		query = overallComplianceConverter.getQuery();
		subQuery = overallComplianceConverter.getSubQuery();
		// Runs after the converter, so the parent OS extension applies to the already rewritten
		// query.
		query = osToParentFilterExtender.extendWithParent(query);

		JsonQuery jsonQuery = getJsonQuery(pageRequest, query, subQuery);
		return getUpdates(jsonQuery, overallCompliance, light);
	}

	/**
	 * Mutates the caller's pageRequest by filling in the default sort, and returns a query built
	 * from the expanded query string with subQuery added as sub-queries.
	 */
	private JsonQuery getJsonQuery(PageRequestDto pageRequest, String query, String subQuery) {
		if (pageRequest.getSort() == null) pageRequest.setSort(DEFAULT_UPDATE_SORT);

		// Detection is an exact substring match, so the placeholder must appear in the query text
		// exactly as RP_TYPE_ALL_NOT_NEW spells it.
		if (query.contains(RP_TYPE_ALL_NOT_NEW)) {
			// Only the first computerId filter in the query is used to find remediation plans.
			int ind = query.indexOf(compIdsPattern);
			String replacement = "{}";
			// Replace the type filter with the remediation plans of the queried computers
			if (ind > -1) {
				// Copies the computerId clause up to and including its closing "}}". For
				// {"computerId":{"$in":[5]}} this gives
				// {"$and":[{"computerId":{"$in":[5]}},{"remediationPlanId":{"$ne":null}}]}, which
				// selects compliance records of those computers that have a plan.
				String complQuery = "{\"$and\":[" + query.substring(ind, query.indexOf("}}", ind) + 2)
						+ ",{\"remediationPlanId\":{\"$ne\":null}}]}";
				PageRequestDto page = new PageRequestDto().setPage(0).setSize(-1);
				SearchResult<ComputerCompliance> rps = complianceService
						.search(jsonQueryConverter.toJsonQuery(page, complQuery));
				List<ComputerCompliance> results = rps.getResults();
				if (!results.isEmpty()) {
					// Plan IDs are joined as they come from the compliance records, so records for
					// 4 and 9 give the replacement {"planId":{"$in":[4,9]}}.
					String rpIds = results.stream().map(cc -> cc.getRemediationPlan().getId().toString())
							.collect(Collectors.joining(","));
					replacement = "{\"planId\":{\"$in\":[" + rpIds + "]}}";
				}
			}

			// When there is no computerId clause or no matching record, the placeholder becomes
			// {}. String.replace substitutes every occurrence.
			query = query.replace(RP_TYPE_ALL_NOT_NEW, replacement);
		}
		JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
		// subQuery is attached after conversion, so the placeholder expansion above never touches
		// it.
		jsonQuery.getFilter().addSubQueries(subQuery);
		return jsonQuery;
	}

	@RequestMapping(value = UPDATES_REPORT_URL, method = RequestMethod.GET)
	public void getUpdatesReport(PageRequestDto pageRequest,
								 HttpServletResponse resp,
								 @RequestParam(defaultValue = "{}", required = false) String query,
								 @RequestParam(defaultValue = "{}", required = false) String subQuery,
								 @RequestParam(required = false) String compliance) throws IOException {
		compliance = settingsUtil.getPreferredComplianceType(compliance);
		OverallComplianceConverter overallComplianceConverter = new OverallComplianceConverter();
		boolean overallCompliance = overallComplianceConverter.convert(compliance, pageRequest, query, subQuery);
		query = overallComplianceConverter.getQuery();
		subQuery = overallComplianceConverter.getSubQuery();
		query = osToParentFilterExtender.extendWithParent(query);

		JsonQuery jsonQuery = getJsonQuery(pageRequest, query, subQuery);
		// Search, parser lookup and file creation run inside one read-only transaction, which may
		// be needed for converting the results.
		File patchesCatalogReport = txExecutor.invokeReadOnly(() -> {
			SearchResult<PgUpdateIntermediateDto> searchResult;
			try {
				searchResult = updatesService.searchGetDto(jsonQuery);
			} catch (BranoviaException | JsonProcessingException e) {
				// Search failures reach the caller as IllegalArgumentException carrying the query
				// text.
				throw new IllegalArgumentException("JSON query is invalid: " + jsonQuery, e);
			}
			Map<String, PgVulnerabilityParser> parsers = vulnerabilityParsersService.getPgVulnerabilityParsers();
			List<PatchesCatalogReportDto> dtos = new ArrayList<>(searchResult.getResults().size());
			searchResult.getResults().forEach(u -> dtos.add(converter.toReportDto(u, parsers, overallCompliance)));
			return reportUtil.createPatchesCatalogReport(dtos);
		});
		// The zip is written to the response only after the transaction has returned the finished
		// file.
		reportUtil.sendReportZip(patchesCatalogReport, resp);
	}

	/**
	 * Builds compliance report rows, which the converter may expand to several per update,
	 * restricted to remediation plans named in the query.
	 */
	@RequestMapping(value = UPDATES_COMPLIANCE_REPORT_URL, method = RequestMethod.GET)
	public void getUpdatesComplianceReport(PageRequestDto pageRequest,
										   HttpServletResponse resp,
										   @RequestParam(defaultValue = "{}", required = false) String query,
										   @RequestParam(defaultValue = "{}", required = false) String subQuery,
										   @RequestParam(required = false) String compliance) throws IOException {
		compliance = settingsUtil.getPreferredComplianceType(compliance);
		OverallComplianceConverter overallComplianceConverter = new OverallComplianceConverter();
		boolean overallCompliance = overallComplianceConverter.convert(compliance, pageRequest, query, subQuery);
		query = overallComplianceConverter.getQuery();
		subQuery = overallComplianceConverter.getSubQuery();
		query = osToParentFilterExtender.extendWithParent(query);

		JsonQuery jsonQuery = getJsonQuery(pageRequest, query, subQuery);
		SearchResult<PgUpdateIntermediateDto> searchResult;
		try {
			searchResult = updatesService.searchGetDto(jsonQuery);
		} catch (BranoviaException | JsonProcessingException e) {
			throw new IllegalArgumentException("JSON query is invalid: " + jsonQuery, e);
		}
		List<PatchesCatalogComplianceReportDto> dtos = new ArrayList<>(searchResult.getResults().size());

		// Plan IDs are read from the processed query string, so they reflect the converter's and
		// extender's rewrites.
		List<Long> rpIds = pgUpdateSearchDefinition.getRemediationPlanIds(query);
		List<Long> computerIdsL = null;
		if (rpIds != null && !rpIds.isEmpty()) {
			// A set merges groups shared by several plans before computers are looked up once for
			// all of them.
			Set<ComputerGroup> groups = new HashSet<>();
			for (Long rp : rpIds) {
				groups.addAll(remediationService.getComputerGroups(rp));
			}
			if (!groups.isEmpty()) {
				List<RemediationPlanComputerComplianceDataDto> holders = pgComputerService
						.getRemediationPlanComputerComplianceDataHolders(groups);
				computerIdsL = holders.stream().map(RemediationPlanComputerComplianceDataDto::getComputerId)
						.collect(Collectors.toList());
			}
		}
		// Null rather than an empty set is passed when no computers were found, including when the
		// query names no plans.
		Set<Long> computerIds = (computerIdsL == null || computerIdsL.isEmpty()) ? null : new HashSet<>(computerIdsL);
		searchResult.getResults().forEach(u -> {
			List<PatchesCatalogComplianceReportDto> patchesCatalogComplianceReportDtos = converter
					.toComplianceReportDto(u, overallCompliance, rpIds == null ? Collections.emptyList() : rpIds,
							computerIds);
			// Updates for which the converter yields null or no rows add nothing to the report.
			if (patchesCatalogComplianceReportDtos != null && !patchesCatalogComplianceReportDtos.isEmpty())
				dtos.addAll(patchesCatalogComplianceReportDtos);
		});
		File patchesCatalogComplianceReport = reportUtil.createPatchesCatalogComplianceReport(dtos);
		reportUtil.sendReportZip(patchesCatalogComplianceReport, resp);
	}

	@RequestMapping(value = UPDATES_URL, method = RequestMethod.POST)
	public PageDto<PgUpdateDto> readUpdatePage(@RequestBody PostRequestDto postRequestDto) {
		// Light mode is off and compliance is null, so the settings decide the compliance type for
		// POST requests.
		return readUpdatePage(postRequestDto.getPageRequest(), postRequestDto.getQuery(), postRequestDto.getSubQuery(),
				false, null);
	}

	private PageDto<PgUpdateDto> getUpdates(final JsonQuery jsonQuery, boolean overallCompliance, Boolean light) {
		// Tries the DTO search first. If that throws, it searches UpdatePatch entities instead,
		// restricted by the current user's endpoint scope.
		return txExecutor.invokeReadOnly(() -> {
			// Each DTO gets a link of the form base path + "updates/" + id.
			Function<Long, String> linksSupplier = id -> restUtils.getExperimentalRestBasePath() + UPDATES_URL + '/' + id;
			Map<String, PgVulnerabilityParser> parsers = vulnerabilityParsersService.getPgVulnerabilityParsers();
			try {
				SearchResult<PgUpdateIntermediateDto> searchResult = updatesService.searchGetDto(jsonQuery);
				return pageConverter.toDto(searchResult,
						from -> converter.toDto(from, linksSupplier, null, parsers, overallCompliance, light));
			} catch (BranoviaException | JsonProcessingException e) {
				// query and jsonQuery are the same object, so the sub-query added below also
				// changes the caller's JsonQuery.
				JsonQuery query = jsonQuery;
				UserEndpointsScope scope = scopeByServersUtil.getAllUserEndpointsScope();
				if (scope.isForbidden()) {
					// A forbidden scope replaces the query with JsonQuery.none().
					query = JsonQuery.none();
				} else {
					// Users who manage smart groups are not restricted to their endpoint IDs here.
					if (!scope.managesSmartGroups()) {
						query.getFilter().addSubQueries(String.format(FILTER_BY_EP_ID, StringUtils.join(scope.getEpIds(), ',')));
					}
				}
				// Null means no computer filtering when the user can view all servers; otherwise
				// the converter gets the computer IDs read for the scope's endpoint server IDs.
				Set<Long> computerIdsToFilter = scope.canViewAllServers() ? null : pgComputerReadService.readIdsByEndpointServerIds(scope.getEpIds());
				SearchResult<UpdatePatch> searchResult = updatesService.search(query, null);
				return pageConverter.toDto(searchResult,
						from -> converter.toDto(from, linksSupplier, null, parsers, overallCompliance, computerIdsToFilter, light));
			}
		});
	}

	@RequestMapping(value = UPDATES_WITH_ID_URL, method = RequestMethod.GET)
	public PageDto<PgUpdateDto> readUpdate(@PathVariable Long id,
										   @RequestParam(required = false) String compliance) {
		compliance = settingsUtil.getPreferredComplianceType(compliance);
		// Builds the ID filter directly, skipping getJsonQuery, the OS extension and the
		// compliance converter, so no default sort is applied.
		JsonQuery jsonQuery = new JsonQuery(new Filter("{\"id\":{\"$eq\":" + id + "}}"));
		// Overall compliance is used only when the resolved compliance equals "overall".
		return getUpdates(jsonQuery, "overall".equals(compliance), false);
	}

	@RequestMapping(value = PRODUCTS_URL, method = RequestMethod.GET)
	public List<String> readProducts() {
		return updatesService.getProductNames();
	}

	@RequestMapping(value = JOBS_FETCH_WSUS, method = RequestMethod.GET)
	public ResponseEntity<String> fetchWsusPatches(
			@RequestParam(required = false, defaultValue = "false") Boolean fullScan) {
		// A full scan first resets the job's state, then the same fetch call runs as for an
		// incremental scan.
		if (fullScan) {
			wsusUpdateJob.resetForFullScan();
		}
		wsusUpdateJob.fetchWsusUpdates();
		// The response is a redirect to the webapp's activities page.
		return RestUtils.redirectToAbsolutePathWithinWebapp("/patch-governance/#/endpoints/activities");
	}


	/**
	 * Placeholder searched for and replaced by getJsonQuery.
	 */
	private static final String RP_TYPE_ALL_NOT_NEW = "{\"type\":{\"$in\":\"" + ComputerComplianceType.RP_ALL_NOT_NEW + "\"}}";
	/**
	 * Prefix whose first position marks the computerId clause that getJsonQuery copies.
	 */
	private static final String compIdsPattern = "{\"computerId\":";
}
