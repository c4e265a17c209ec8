package com.branovia.reports.dto;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

/** One patch of the patches catalog report. */
@Data
public class PatchesCatalogReportDto {
    private String name;
    private String advisory;
    private List<String> os;
    private List<String> product;
    private String category;
    private String severity;
    private List<String> cve;
    private Date releaseDate;
    private List<Long> remediationPlans;
    /** Vulnerability scan name to the date of its last import (null when unknown). */
    private Map<String, Date> vulnerabilityScans;
    private boolean managed;
    private String approvalStatus;
    /** Endpoints missing the patch. */
    private List<String> eps;
}
