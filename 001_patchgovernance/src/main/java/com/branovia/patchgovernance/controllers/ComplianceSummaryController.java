/*
 * Serves patch-governance compliance summaries over HTTP, either as JSON or as a downloadable CSV
 * file. Both endpoints parse the same optional comma-separated osFamily and groups query values
 * through getComplianceSummary and pass them to ComplianceSummaryService. The JSON path hands the
 * result to ComplianceSummaryConverter, while the CSV path writes one header line and one line per
 * server OS summary straight to the servlet response. The service and converter are set through
 * the autowired setters and must be present before any request is handled.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.annotations.performance.Measure;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsFamily;
import com.branovia.patchgovernance.dtos.compliance.ComplianceSummaryDto;
import com.branovia.patchgovernance.entities.compliance.ComplianceSummary;
import com.branovia.patchgovernance.entities.compliance.ServerOsComplianceSummary;
import com.branovia.patchgovernance.services.ComplianceSummaryService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = MediaType.APPLICATION_JSON_VALUE)
public class ComplianceSummaryController {
    /**
     * Paths are relative to the class-level mapping, so the JSON endpoint answers at
     * /experimental/patch-governance/compliance-summary and the CSV endpoint one segment deeper.
     */
    private static final String COMPLIANCE_SUMMARY = "compliance-summary";
    private static final String COMPLIANCE_SUMMARY_REPORT = "compliance-summary/report";
    private ComplianceSummaryService complianceSummaryService;
    private ComplianceSummaryConverter complianceSummaryConverter;

    @Autowired
    public ComplianceSummaryController setComplianceSummaryConverter(ComplianceSummaryConverter converter) {
        this.complianceSummaryConverter = converter;
        return this;
    }

    @Autowired
    public ComplianceSummaryController setComplianceSummaryService(ComplianceSummaryService complianceSummaryService) {
        this.complianceSummaryService = complianceSummaryService;
        return this;
    }

    @Measure
    @RequestMapping(value = COMPLIANCE_SUMMARY, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<ComplianceSummaryDto> readComplianceSummary(@RequestParam(required = false) String osFamily,
                                                                      @RequestParam(value = "groups", required = false) String groups) throws PermissionException {
        ComplianceSummary complianceSummary = getComplianceSummary(osFamily, groups);
        ComplianceSummaryDto complianceSummaryDto = complianceSummaryConverter.convertToDto(complianceSummary);
        return new ResponseEntity<>(complianceSummaryDto, HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.GET, value = COMPLIANCE_SUMMARY_REPORT)
    public void downloadReport(HttpServletResponse response,
                               @RequestParam(required = false) String osFamily,
                               @RequestParam(value = "groups", required = false) String groups) throws PermissionException {

        ComplianceSummary complianceSummary = getComplianceSummary(osFamily, groups);

        response.setContentType("text/csv");
        // The current epoch-millisecond time is appended so repeated downloads get different file
        // names.
        String fileName = "compliance-summary-report_" + System.currentTimeMillis() + ".csv";
        response.addHeader("Content-Disposition", "attachment;filename=" + fileName);

        // Headers are set before the writer is obtained. Try-with-resources closes the writer, and
        // an IOException is rethrown unchecked because the method only declares
        // PermissionException.
        try (Writer writer = response.getWriter()) {
            attachCsvReportToResponse(writer, complianceSummary.getServersCompliance());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Turns the optional comma-separated query values into filters; a null or empty parameter is
     * passed on to the service as null.
     */
    private ComplianceSummary getComplianceSummary(String osFamilies, String groups) throws PermissionException {
        List<Long> computerGroupList = null;
        if (groups != null && !groups.isEmpty()) {
            // String.split drops trailing empty segments, so "3,7," yields [3, 7], but "3,,7" or
            // "3, 7" hands Long.valueOf an empty or space-prefixed segment and throws
            // NumberFormatException. Duplicate ids stay in the list.
            computerGroupList = Arrays.stream(groups.split(",")).map(Long::valueOf).collect(Collectors.toList());
        }
        Set<OsFamily> osFamilyTypes = null;
        if (osFamilies != null && !osFamilies.isEmpty()) {
            // Each segment is upper-cased before being passed to OsFamily.valueOf, so the letter
            // case of the query value does not matter, and collecting into a Set removes repeated
            // families.
            osFamilyTypes = Arrays.stream(osFamilies.split(",")).map(s -> OsFamily.valueOf(s.toUpperCase())).collect(Collectors.toSet());
        }
        return complianceSummaryService.getComplianceSummary(osFamilyTypes, computerGroupList);
    }

    /**
     * Writes the header line first, then one line per entry in list order; flush pushes buffered
     * output before the caller's try-with-resources closes the writer.
     */
    private void attachCsvReportToResponse(Writer writer, List<ServerOsComplianceSummary> serversOsCompliance) throws IOException {
        writer.write(formatCsvHeaders());
        for (ServerOsComplianceSummary osCompliance : serversOsCompliance) {
            writer.write(formatCsvRow(osCompliance));
        }
        writer.flush();
    }

    private String formatCsvHeaders() {
        List<String> csvRow = new ArrayList<>();
        csvRow.add("OS Name");
        csvRow.add("Total Endpoints");
        csvRow.add("Failed Endpoints");
        csvRow.add("In Progress Endpoints");
        csvRow.add("Pending Endpoints");
        csvRow.add("Exempted Endpoints");
        csvRow.add("Compliant Endpoints");
        return StringUtils.join(csvRow.iterator(), ",") + "\n";
    }

    /**
     * Column order here must stay in step with formatCsvHeaders. For a summary with 10 total, 1
     * failed, 2 in progress, 3 pending, 0 exempted and 4 compliant servers, the line ends in
     * ",10,1,2,3,0,4" after the OS name.
     */
    private String formatCsvRow(ServerOsComplianceSummary osComplianceSummary) {
        List<String> csvRow = new ArrayList<>();
        csvRow.add(osComplianceSummary.getOs().getName());
        csvRow.add(String.valueOf(osComplianceSummary.getTotalServers()));
        csvRow.add(String.valueOf(osComplianceSummary.getFailedServers()));
        csvRow.add(String.valueOf(osComplianceSummary.getInProgress()));
        csvRow.add(String.valueOf(osComplianceSummary.getPendingServers()));
        csvRow.add(String.valueOf(osComplianceSummary.getExemptedServers()));
        csvRow.add(String.valueOf(osComplianceSummary.getCompliantServers()));
        return StringUtils.join(csvRow.iterator(), ",") + "\n";
    }
}
