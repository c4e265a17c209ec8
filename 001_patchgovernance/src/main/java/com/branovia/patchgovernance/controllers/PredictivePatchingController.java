package com.branovia.patchgovernance.controllers;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.predictivepatching.PredictivePatchingDto;
import com.branovia.patchgovernance.services.PredictivePatchingService;
import com.branovia.reports.ReportUtil;
import com.branovia.reports.dto.PredictivePatchingAggregatedReportDto;
import com.branovia.reports.dto.PredictivePatchingExemptionsReportDto;
import com.branovia.reports.dto.PredictivePatchingGeneralReportDto;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * These are read-only endpoints for predictive patching. Each one runs the calculation fresh for
 * the given filters and returns it as JSON or as a zipped report.
 */
@RestController
@RequestMapping(value = "/experimental/patch-governance", produces = MediaType.APPLICATION_JSON_VALUE)
public final class PredictivePatchingController {

    final private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * All paths are relative to the shared "/experimental/patch-governance" base mapping. Other
     * controllers use that same base, so these names must not clash with theirs.
     */
    private static final String PREDICTIVE_PATCHING = "predictive_patching";

    private static final String PREDICTIVE_PATCHING_GENERAL_REPORT = "predictive_patching/general-report";
    private static final String PREDICTIVE_PATCHING_BY_OS_REPORT = "predictive_patching/by-os-report";
    private static final String PREDICTIVE_PATCHING_BY_GROUP_REPORT = "predictive_patching/by-group-report";
    private static final String PREDICTIVE_PATCHING_EXEMPTIONS_REPORT = "predictive_patching/exemptions-report";

    @Autowired
    private PredictivePatchingService predictivePatchingService;

    @Autowired
    private PredictivePatchingReportConverter reportConverter;

    @Autowired
    private ReportUtil reportUtil;

    /**
     * An endpoint that returns the predictive patching calculation
     *
     * @param os         the os of the endpoints
     * @param groupsIds  the list of endpoint group ids
     * @param startTime  the start time of the calculation
     * @param endTime    the end time of the calculation
     * @return the predictive patching calculation
     */
    @RequestMapping(value = PREDICTIVE_PATCHING, method = RequestMethod.GET)
    public PredictivePatchingDto readPredictivePatching(@RequestParam(required = false) String os,
                                                        @RequestParam(required = false) List<Long> groupsIds,
                                                        @RequestParam(required = false) List<Long> rpIds,
                                                        @RequestParam(required = false) Long startTime,
                                                        @RequestParam(required = false) Long endTime
                                                       )
            throws PermissionException {
        // This is wall-clock timing around the calculation only, logged at info level to track how
        // long calculations take.
        logger.info("Starting predictive patching calculation");
        long start = System.currentTimeMillis();
        // Every filter is optional and reaches the service as null when absent. rpIds is forwarded
        // unchanged alongside groupsIds, and no range check on startTime against endTime is done
        // here.
        PredictivePatchingDto predictivePatchingDto = predictivePatchingService.calculatePredictivePatching(os, groupsIds, rpIds, startTime, endTime);
        logger.info("Finished predictive patching calculation, took {} ms", System.currentTimeMillis() - start);
        return predictivePatchingDto;
    }

    /**
     * Builds the general predictive patching report and sends it zipped in the response.
     *
     * @param os             the os of the endpoints
     * @param groupsIds      the list of endpoint group ids
     * @param startTime      the start time of the calculation
     * @param endTime        the end time of the calculation
     * @throws IOException           when failed to read\write from stream
     */
    @RequestMapping(value = PREDICTIVE_PATCHING_GENERAL_REPORT, method = RequestMethod.GET)
    public void readPredictivePatchingGeneralReport(@RequestParam(required = false) String os,
                                                    @RequestParam(required = false) List<Long> groupsIds,
                                                    @RequestParam(required = false) List<Long> rpIds,
                                                    @RequestParam(required = false) Long startTime,
                                                    @RequestParam(required = false) Long endTime,
                                                    HttpServletResponse resp)
            throws IOException, PermissionException {
        // The general report is a single summary row, wrapped in a singleton list because the
        // report builder takes a list. This report takes no sort parameter.
        PredictivePatchingDto predictivePatchingDto = predictivePatchingService.calculatePredictivePatching(os, groupsIds, rpIds, startTime, endTime);
        PredictivePatchingGeneralReportDto dto = reportConverter.toGeneralReportDto(predictivePatchingDto);

        File reportFile = reportUtil.createPredictivePatchingGeneralReport(Collections.singletonList(dto));
        reportUtil.sendReportZip(reportFile, resp);
    }

    /**
     * Builds the predictive patching report by group and sends it zipped in the response.
     *
     * @param os             the os of the endpoints
     * @param groupsIds      the list of endpoint group ids
     * @param startTime      the start time of the calculation
     * @param endTime        the end time of the calculation
     * @throws IOException           when failed to read\write from stream
     */
    @RequestMapping(value = PREDICTIVE_PATCHING_BY_GROUP_REPORT, method = RequestMethod.GET)
    public void readPredictivePatchingByGroupReport(@RequestParam(required = false) String os,
                                                    @RequestParam(required = false) List<Long> groupsIds,
                                                    @RequestParam(required = false) List<Long> rpIds,
                                                    @RequestParam(required = false) Long startTime,
                                                    @RequestParam(required = false) Long endTime,
                                                    HttpServletResponse resp,
                                                    @RequestParam(required = false, defaultValue = "name:asc") String sort)
            throws IOException, PermissionException {
        // The calculation is recomputed on every report request. Nothing here reuses a result from
        // readPredictivePatching, so a report reflects the data at the moment it is requested.
        PredictivePatchingDto predictivePatchingDto = predictivePatchingService.calculatePredictivePatching(os, groupsIds, rpIds, startTime, endTime);
        List<PredictivePatchingAggregatedReportDto> dtos = reportConverter.toGroupReportDto(predictivePatchingDto);

        // The sort string defaults to "name:asc" and is passed straight to the report builder,
        // which applies it to the rows. The same default is used by the by-OS and exemptions
        // reports.
        File reportFile = reportUtil.createPredictivePatchingByGroupReport(dtos, sort);
        reportUtil.sendReportZip(reportFile, resp);
    }

    /**
     * Builds the predictive patching report by os and sends it zipped in the response.
     *
     * @param os             the os of the endpoints
     * @param groupsIds      the list of endpoint group ids
     * @param startTime      the start time of the calculation
     * @param endTime        the end time of the calculation
     * @throws IOException           when failed to read\write from stream
     */
    @RequestMapping(value = PREDICTIVE_PATCHING_BY_OS_REPORT, method = RequestMethod.GET)
    public void readPredictivePatchingByOSReport(@RequestParam(required = false) String os,
                                                    @RequestParam(required = false) List<Long> groupsIds,
                                                    @RequestParam(required = false) List<Long> rpIds,
                                                    @RequestParam(required = false) Long startTime,
                                                    @RequestParam(required = false) Long endTime,
                                                    HttpServletResponse resp,
                                                    @RequestParam(required = false, defaultValue = "name:asc") String sort)
            throws IOException, PermissionException {
        // The same inputs as the group report are aggregated by operating system instead of by
        // group.
        PredictivePatchingDto predictivePatchingDto = predictivePatchingService.calculatePredictivePatching(os, groupsIds, rpIds, startTime, endTime);
        List<PredictivePatchingAggregatedReportDto> dtos = reportConverter.toOSReportDto(predictivePatchingDto);

        File reportFile = reportUtil.createPredictivePatchingByOSReport(dtos, sort);
        reportUtil.sendReportZip(reportFile, resp);
    }

    /**
     * Builds the predictive patching exemptions report and sends it zipped in the response.
     *
     * @param os             the os of the endpoints
     * @param groupsIds      the list of endpoint group ids
     * @param startTime      the start time of the calculation
     * @param endTime        the end time of the calculation
     * @throws IOException           when failed to read\write from stream
     */
    @RequestMapping(value = PREDICTIVE_PATCHING_EXEMPTIONS_REPORT, method = RequestMethod.GET)
    public void readPredictivePatchingExemptionsReport(@RequestParam(required = false) String os,
                                                       @RequestParam(required = false) List<Long> groupsIds,
                                                       @RequestParam(required = false) List<Long> rpIds,
                                                       @RequestParam(required = false) Long startTime,
                                                       @RequestParam(required = false) Long endTime,
                                                       HttpServletResponse resp,
                                                       @RequestParam(required = false, defaultValue = "name:asc") String sort)
            throws IOException, PermissionException {
        // Exemption rows come from the same calculation result. Only the converter and the report
        // layout differ from the other reports.
        PredictivePatchingDto predictivePatchingDto = predictivePatchingService.calculatePredictivePatching(os, groupsIds, rpIds, startTime, endTime);
        List<PredictivePatchingExemptionsReportDto> dtos = reportConverter.toExemptionsReportDto(predictivePatchingDto);

        File reportFile = reportUtil.createPredictivePatchingExemptionsReport(dtos, sort);
        reportUtil.sendReportZip(reportFile, resp);
    }

}
