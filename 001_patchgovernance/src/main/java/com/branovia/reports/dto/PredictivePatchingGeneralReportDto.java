package com.branovia.reports.dto;

import java.util.List;

import lombok.Data;

/** The summary row of the predictive patching report; the success rate is a fraction. */
@Data
public class PredictivePatchingGeneralReportDto {
    private Float successRate;
    private Integer applicableEps;
    private Long applicablePatches;
    private Integer requreAttentionEps;
    private List<String> os;
    private List<String> groups;
}
