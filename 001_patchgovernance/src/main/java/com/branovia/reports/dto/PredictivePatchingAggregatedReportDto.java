package com.branovia.reports.dto;

import lombok.Data;

/** A group or OS row of the predictive patching report; the success rate is a fraction. */
@Data
public class PredictivePatchingAggregatedReportDto {
    private String name;
    private Float successRate;
    private Integer applicableEps;
    private Integer requireAttentionEps;
}
