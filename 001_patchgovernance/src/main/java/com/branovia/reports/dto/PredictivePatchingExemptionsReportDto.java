package com.branovia.reports.dto;

import java.util.List;

import lombok.Data;

/** An endpoint that needs attention before predictive patching, with the reasons. */
@Data
public class PredictivePatchingExemptionsReportDto {
    private String epName;
    private String os;
    private List<String> groups;
    private List<String> exemptions;
}
