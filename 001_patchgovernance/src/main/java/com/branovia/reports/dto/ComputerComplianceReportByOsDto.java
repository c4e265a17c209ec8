package com.branovia.reports.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/** One row of the compliance-by-OS report: compliance is a fraction, -1 when nothing applies. */
@Data
@Accessors(chain = true)
public class ComputerComplianceReportByOsDto {
    private String os;
    private Float compliance;
}
