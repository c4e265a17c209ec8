/*
 * Serves the patch governance computer endpoints: a paged list, a groups CSV report, group assign
 * and unassign actions, and suspension-window updates. The two read endpoints share getComputers
 * to build a JsonQuery from the paging parameters plus the query and subQuery strings. They run
 * that search and the per-row conversion inside one txExecutor.invoke call, and each row is
 * converted by PgComputerConverter against the user's endpoint scope. The group actions build
 * their query through normalizeJsonQuery and pass it to PgComputerService. The suspension endpoint
 * checks the user's scope before and after its compliance search, writes an audit log, and only
 * then updates the computers.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.dtos.PageDto;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.SuspensionConverter;
import com.branovia.patchgovernance.dtos.ComputerSuspensionDto;
import com.branovia.patchgovernance.dtos.PgComputerDto;
import com.branovia.patchgovernance.dtos.PgComputerReportDto;
import com.branovia.patchgovernance.dtos.ScopedComputerSuspensionsDto;
import com.branovia.patchgovernance.dtos.UpdatePgComputerGroupDto;
import com.branovia.patchgovernance.dtos.UpdatePgComputerGroupResultDto;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePgComputerGroupResult;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.reports.ReportUtil;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Provides front-end API for reading and updating the patch governance computers
 * The update methods perform a pre processing
 * of the json query, search the relevant computers
 * and then update them
 */

@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = MediaType.APPLICATION_JSON_VALUE)
public final class PgComputerController {

    /**
     * These paths are relative to the class mapping; for example, the assign action resolves to
     * /experimental/patch-governance/pg-computer/action/assign-group.
     */
    private static final String PG_COMPUTER_RESOURCE = "pg-computer";
    private static final String PG_COMPUTER_RESOURCE_REPORT = "pg-computer/report";
    private static final String SUSPENSION_RESOURCE = "pg-computer/suspension";
    /**
     * getComputers applies this when the request carries no sort, so unsorted lists and reports
     * come back ordered by name ascending.
     */
    private static final String DEFAULT_SORT = "name:asc";

    /**
     * Both read endpoints pass their search and DTO conversion to invoke as a single lambda and
     * return whatever that lambda returns.
     */
    @Autowired
    TransactionalExecutor txExecutor;

    @Autowired
    private PgComputerService pgComputerService;

    @Autowired
    private PgComputerConverter pgComputerConverter;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    @Autowired
    private PageConverter pageConverter;

    @Autowired
    private SuspensionConverter suspensionConverter;

    @Autowired
    private ComputerComplianceService computerComplianceService;

    @Autowired
    private RequireAttentionHelper requireAttentionHelper;

    @Autowired
    private ReportUtil reportUtil;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private LogService logService;

    /**
     * This is set through the setter below rather than by field injection, and every scope lookup
     * in this class goes through it.
     */
    private ScopeByServersUtil scopeByServersUtil;

    @Autowired
    public void setScopeByServersUtil(ScopeByServersUtil scopeByServersUtil){
        this.scopeByServersUtil = scopeByServersUtil;
    }

    @RequestMapping(value = PG_COMPUTER_RESOURCE, method = RequestMethod.GET)
    public PageDto<PgComputerDto> readPgComputerPage(PageRequestDto pageRequest,
                    @RequestParam(defaultValue="{}", required=false) String query,
                    @RequestParam(defaultValue="{}", required=false) String subQuery
    ) {
        // The query and subQuery parameters default to "{}" when they are absent, so getComputers
        // receives non-null strings from this endpoint.
        return txExecutor.invoke(() -> {
            try {
                SearchResult<PgComputer> searchResult = getComputers(pageRequest, query, subQuery);
                // The scope is fetched once per request and shared by every row conversion. It
                // decides which groups each PgComputerDto lists.
                UserEndpointsScope groupScope = scopeByServersUtil.getAllUserEndpointsScope(null, false);

                return pageConverter.toDto(searchResult, from -> pgComputerConverter.toDto(from, groupScope));
            } catch (IllegalArgumentException e) {
                String msg = e.getMessage();
                // Only errors whose message names an agent installation field are replaced with
                // the localized "agents-not-supported" message, and the original is kept as the
                // cause. For example, a filter on nativeAgentInstallations that the search rejects
                // produces the localized text, while any other IllegalArgumentException is
                // rethrown unchanged.
                if (msg.contains("agentInstallations") || msg.contains("nativeAgentInstallations"))
                    throw new IllegalArgumentException(Messages.message("pg-computer.filter.agents-not-supported"), e);

                throw e;
            }
        });
    }

    private SearchResult<PgComputer> getComputers(PageRequestDto pageRequest, String query, String subQuery) {
        // This writes the default sort onto the caller's PageRequestDto itself, so the change is
        // visible to anything that reads the request afterwards.
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_SORT);
        }
        JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
        // The subQuery string is added to the filter that was already built from query and paging,
        // rather than replacing it.
        if (subQuery != null) {
            jsonQuery.getFilter().addSubQueries(subQuery);
        }

        return pgComputerService.searchComputersByQueryOnly(jsonQuery);
    }

    /**
     * For some desired report type from list of supported report types
     * builds the specified report in Comma Separated Value
     * and sends it zipped in the response.
     * @param reportType the type of the report
     * @throws java.io.IOException when failed to read\write from stream
     * @throws com.opencsv.exceptions.CsvException when failed to build the csv
     */
    @RequestMapping(value = PG_COMPUTER_RESOURCE_REPORT, method = RequestMethod.GET)
    public void readPgComputerReport(PageRequestDto pageRequest,
                                     @RequestParam(defaultValue="{}", required=false) String query,
                                     @RequestParam(defaultValue="{}", required=false) String subQuery,
                                     @RequestParam String reportType,
                                     HttpServletResponse resp)
                    throws java.io.IOException, CsvException {
        // The check is an exact, case-sensitive match. A value such as "Groups" is rejected before
        // any search runs.
        if (!"groups".equals(reportType)) {
            throw new IllegalArgumentException("Report type '" + reportType + "' is not supported");
        }

        // This runs the same search as the page endpoint, with the same paging and sort
        // parameters, so the report holds exactly the rows that search returns. Each row is then
        // reshaped into a PgComputerReportDto.
        List<PgComputerReportDto> converted = txExecutor.invoke(() -> {
            SearchResult<PgComputer> searchResult = getComputers(pageRequest, query, subQuery);
            UserEndpointsScope groupScope = scopeByServersUtil.getAllUserEndpointsScope(null, false);
            List<PgComputerDto> content = pageConverter.getContent(searchResult.getResults(), from -> pgComputerConverter.toDto(from, groupScope));
            return content.stream().map(PgComputerReportDto::new).collect(Collectors.toList());
        });

        // The CSV is written only after invoke has returned. It is then zipped into the servlet
        // response, which is why this method returns void.
        File csv = reportUtil.createCSV(converted, "Endpoints_Groups_Report", PgComputerReportDto.class);
        reportUtil.sendReportZip(csv, resp);
    }

    /**
     * Given a json query in the form of filter and subQuery
     * adds the specified group to the computers which match this query
     *
     * @return the UpdatePgComputerGroupResultDto built from the update result
     * @throws PermissionException when the update is not permitted
     */
    @RequestMapping(value = PG_COMPUTER_RESOURCE + "/action/assign-group", method = RequestMethod.POST)
    public ResponseEntity<UpdatePgComputerGroupResultDto> assignGroup(@RequestBody UpdatePgComputerGroupDto updatePgComputerGroupDto)
                    throws PermissionException {

        JsonQuery jsonQuery = normalizeJsonQuery(updatePgComputerGroupDto);
        // This flag tells the service whether the query targets compliance records.
        // normalizeJsonQuery has already rewritten the filter for that case.
        boolean searchByCompliance = UpdatePgComputerGroupDto.QueryEntity.COMPLIANCE == updatePgComputerGroupDto.getQueryEntity();
        UpdatePgComputerGroupResult updatePgComputerGroupResult
                = pgComputerService.addGroupsToComputers(jsonQuery, searchByCompliance, updatePgComputerGroupDto.getGroupId(), computerComplianceService);
        // The response wraps the service's own result, unlike unassignGroup, which echoes its
        // request.
        return new ResponseEntity<>(new UpdatePgComputerGroupResultDto(updatePgComputerGroupResult), HttpStatus.OK);
    }


    /**
     * Given a json query in the form of filter and subQuery
     * removes groups from the computers which match this query
     *
     * @param updatePgComputerGroupDto the filtering criteria in the form of filter and subQuery
     * @return the given updatePgComputerGroupDto
     * @throws PermissionException when the update is not permitted
     */
    @RequestMapping(value = PG_COMPUTER_RESOURCE + "/action/unassign-group", method = RequestMethod.POST)
    public ResponseEntity<UpdatePgComputerGroupDto> unassignGroup(@RequestBody UpdatePgComputerGroupDto updatePgComputerGroupDto)
                    throws PermissionException {
        JsonQuery jsonQuery = normalizeJsonQuery(updatePgComputerGroupDto);
        boolean searchByCompliance = UpdatePgComputerGroupDto.QueryEntity.COMPLIANCE == updatePgComputerGroupDto.getQueryEntity();
        // The whole request DTO is passed to the service here, not just the group id as in
        // assignGroup.
        pgComputerService.removeGroupsFromComputers(jsonQuery, searchByCompliance, updatePgComputerGroupDto, computerComplianceService);
        // The body returned is the unchanged request, so the client gets no count of the computers
        // that were affected.
        return new ResponseEntity<>(updatePgComputerGroupDto , HttpStatus.OK);
    }

    /**
     * Given a json query which represents a filter for patch-governance/require-attention view
     * updates the suspension window of each computer that matches the query,
     * after checking that the computers are within the scope of the logged in user.
     *
     * @return a page of the suspensions of the updated computers
     */
    @RequestMapping(value = SUSPENSION_RESOURCE, method = RequestMethod.POST)
    public PageDto<ComputerSuspensionDto> updateSuspensionForComputers(@RequestBody ScopedComputerSuspensionsDto suspensionDto){
        // This uses the no-argument overload, unlike the read endpoints. A forbidden scope stops
        // the request before any query is parsed or run.
        UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();
        if(allUserEndpointsScope.isForbidden()){
            throw new IllegalArgumentException("RBAC: Access is denied. The scope of the user " + authorizationService.readLoggedInUser().getUsername() + " is not enough for operation '" + "runTaskActivity" + "'");
        }
        String         query  = suspensionDto.getQuery();
        // The client's query is rewritten through the same helper that normalizeJsonQuery uses for
        // compliance requests, and no subQuery is applied on this path.
        query = requireAttentionHelper.buildRequireAttentionQuery(query);

        JsonQuery      jsonQuery = new JsonQuery(new Filter(query));

        try {
            // Each matching compliance record is mapped to its computer without removing
            // duplicates. A computer linked to several matching records therefore appears once per
            // record in the update, the log text and the returned page.
            List<PgComputer> computers = computerComplianceService
                                            .search(jsonQuery)
                                            .getResults()
                                            .stream()
                                            .map(ComputerCompliance::getComputer)
                                            .collect(Collectors.toList());

            // An empty epIds set skips the check. Computers with no endpoint server are left out
            // of it. For example, with a scope of {1,2}, computers on servers 1 and 3 are
            // rejected, while computers on server 1 plus one with no server pass.
            if (!allUserEndpointsScope.getEpIds().isEmpty() && !allUserEndpointsScope.getEpIds().containsAll(computers.stream().map(c -> c.getEndpointServer() == null ? null : c.getEndpointServer().getId()).filter(Objects::nonNull).collect(Collectors.toList()))){
                throw new IllegalArgumentException("RBAC: Access is denied. The scope of the user " + authorizationService.readLoggedInUser().getUsername() + " is not enough for operation '" + "runTaskActivity" + "' on the requested endpoints");
            }
            // The endpoint names are joined with commas for the audit text only.
            String endpointNames = computers.stream().map(PgComputer::getEndpointName).collect(Collectors.joining(","));
            // The log is written before the update, so the entry exists even if the update then
            // throws.
            logSuspension(suspensionDto.getSuspension(), endpointNames);
            pgComputerService.updateSuspensionWindowToComputers(suspensionConverter.toEntity(suspensionDto.getSuspension()), computers);
            // The page is built from the full list, with the total set to the list size, so no
            // paging is applied to the reply.
            return pageConverter.toDto(new SearchResult<>(computers, computers.size()), (computer) -> suspensionConverter.toSuspensionDto(computer));
        } catch (ParseException e) {
            // A ParseException raised by the conversion or the search is reported to the client as
            // a date-format error.
            throw new IllegalArgumentException("Dates provided in wrong format. Expected format is 'yyyy/MM/dd'");
        }
    }

    private JsonQuery normalizeJsonQuery(UpdatePgComputerGroupDto computerGroupDto) {
        String query = computerGroupDto.getFilter();
        String subQuery = computerGroupDto.getSubQuery();
            // Both branches build the query the same way. The only difference is that COMPLIANCE
            // requests first have their filter wrapped by the require-attention helper, while any
            // other query entity uses the filter as sent.
            if (UpdatePgComputerGroupDto.QueryEntity.COMPLIANCE == computerGroupDto.getQueryEntity()) {
            query  = requireAttentionHelper.buildRequireAttentionQuery(query);
            return getJsonQuery(query, subQuery);
        }
        else
        {
            return getJsonQuery(query, subQuery);
        }
    }

    private JsonQuery getJsonQuery(String query, String subQuery) {
        // Unlike getComputers, no paging, sort or default sort is applied here. The query holds
        // only the filter, plus any sub-queries when subQuery is not null.
        Filter filter = new Filter(query);
        if (subQuery != null) {
            filter.addSubQueries(subQuery);
        }
        return new JsonQuery(filter);
    }

    private void logSuspension(ComputerSuspensionDto suspension, String endpointNames) {
        AppUser appUser = authorizationService.readLoggedInUser();
        // details stays empty for UNSUSPEND entries, which have only a description.
        String description, details = "";

        // The action is tested before the type, so an UNSUSPEND request is logged as a removal
        // whatever its type. Any type other than BETWEEN_DATES is logged as a skip, using
        // skipNextMaintenanceQty.
        if ("UNSUSPEND".equals(suspension.getAction())) {
            description = Messages.message("suspension.removed", endpointNames);
        } else if ("BETWEEN_DATES".equals(suspension.getType())) {
            description = Messages.message("suspension.between", endpointNames);
            details = Messages.message("suspension.between.details", suspension.getTimeZone(), suspension.getFromDate(), suspension.getToDate());
        } else {
            description = Messages.message("suspension.skip", endpointNames);
            details = Messages.message("suspension.skip.details", String.valueOf(suspension.getSkipNextMaintenanceQty()));
        }

        // The entry is recorded at INFO level against the logged-in user read at the start of this
        // method.
        logService.log(LogLevel.INFO, description, details, appUser);
    }

}
