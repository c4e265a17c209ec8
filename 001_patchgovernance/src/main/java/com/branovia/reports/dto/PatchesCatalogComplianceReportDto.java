/*
 * Holds one patch as seen on one endpoint; ReportUtil joins each list field into one cell with
 * commas, formats the dates, and writes a null field as an empty cell.
 */
package com.branovia.reports.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/** One patch on one endpoint in the patches compliance report. */
@Data
public class PatchesCatalogComplianceReportDto {
    private String name;
    private String advisory;
    private List<String> os;
    private List<String> product;
    private String category;
    private String severity;
    private List<String> cve;
    private Date releaseDate;
    private List<Long> remediationPlans;
    private String epName;
    private String patchStatus;
    private String failure;
    private Date installDate;
    private Date failureDate;
}
