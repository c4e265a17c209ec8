/*
 * Writes a list of execution contexts to a report File, given a file number and an output flag; it
 * may fail with IOException or CsvException.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.RemediationPlanExecutionContext;
import com.opencsv.exceptions.CsvException;
import java.io.File;
import java.io.IOException;
import java.util.List;

public interface ActivityReportCreator {

    File createActivityReportFile(List<RemediationPlanExecutionContext> entityList, int fileNumber, boolean withOutput) throws IOException, CsvException;
}
