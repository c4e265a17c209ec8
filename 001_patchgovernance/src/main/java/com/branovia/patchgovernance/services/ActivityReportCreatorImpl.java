/*
 * Exports remediation-plan activity records to CSV files. It counts the activities that ended
 * after a cutoff, derives a file count from a configured chunk size, and then loads and converts
 * one page per file. Each page is mapped to DTOs with the user's endpoint scope and written as a
 * CSV through ReportUtil.
 */
package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.patchgovernance.controllers.RemediationPlanExecutionContextConverter;
import com.branovia.patchgovernance.dtos.RemediationPlanActivityDto;
import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.branovia.properties.BranoviaProperties;
import com.branovia.reports.ReportUtil;
import com.branovia.rest.converters.PageConverter;
import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityReportCreatorImpl implements ActivityReportCreator {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ScopeByServersUtil scopeByServersUtil;
    @Autowired
    private PageConverter pageConverter;
    @Autowired
    private RemediationPlanExecutionContextConverter rpExecutionConverter;
    @Autowired
    private ReportUtil reportUtil;
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private RemediationPlanExecutionContextService remediationPlanExecutionContextService;

    /**
     * Any exception, including division by a zero chunk size, is logged as a warning and ends the
     * loop. The caller then gets the files built so far, possibly none.
     */
    public List<File> createActivityReportFiles() {

        List<File> result = new ArrayList<>();
    	try {
            int numberActivitiesPerChunk = branoviaProperties.getDownloadActivitiesInLogsChunkSize();
            // The cutoff is now minus the configured number of days, and activities with an end
            // date later than it are exported.
            LocalDateTime endDateTime = LocalDateTime.now().minusDays(branoviaProperties.getDownloadActivitiesInLogsForPeriodInDays());
    		int fileNumbers = getFileNumbers(numberActivitiesPerChunk, endDateTime);

    		// Page index i is zero-based, while file numbers start at 1 for the CSV name.
    		for (int i = 0; i < fileNumbers; i++) {
                List<RemediationPlanExecutionContext> remediationPlanExecutionContexts = remediationPlanExecutionContextService.findByTaskTypeNotNullAndEndDateGreaterThan(endDateTime, i, numberActivitiesPerChunk);
                result.add(createActivityReportFile(remediationPlanExecutionContexts, i + 1, false));
            }
        } catch (Exception e) {
            logger.warn("Error during creating activities file", e);
        }
        
        return result;
    }

    @Override
    public File createActivityReportFile(List<RemediationPlanExecutionContext> entityList, int fileNumber, boolean withOutput) throws IOException, CsvException {
        // The scope is looked up once per file and shared by every row conversion in it.
        UserEndpointsScope userEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();
        List<RemediationPlanActivityDto> dtos = pageConverter.getContent(entityList,
        		from -> rpExecutionConverter.convertToRemediationPlanActivityDto(from, withOutput, userEndpointsScope));

        // The ternary covers only the file name. With output the name is "Full_Activities_Report"
        // without a number; otherwise "Activities_Report_Without_Details_" gets the file number.
        // The last argument is the inverse of withOutput.
        File csv = reportUtil.createCSV(dtos,
                withOutput ? "Full_Activities_Report" : "Activities_Report_Without_Details_" + fileNumber, RemediationPlanActivityDto.class,
                !withOutput);

        return csv;
    }

    /**
     * Integer division plus one. For example, 250 activities with a chunk of 100 give 3 files of
     * 100, 100 and 50. Exactly 200 also gives 3, and the third file is built from an empty page.
     */
    private int getFileNumbers(int numberActivitiesPerChunk, LocalDateTime endDateTime) {
        int activitiesCount = remediationPlanExecutionContextService.countTaskTypeNotNullAndEndDateGreaterThan(endDateTime);
        return activitiesCount / numberActivitiesPerChunk + 1;
    }

}
