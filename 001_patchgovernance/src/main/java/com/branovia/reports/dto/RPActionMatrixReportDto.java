package com.branovia.reports.dto;

import java.util.Date;

import lombok.Data;

/** One endpoint and patch of a remediation plan, with the plan's action and its outcome. */
@Data
public class RPActionMatrixReportDto {
    private String epName;
    /** Null when the endpoint's OS is unknown. */
    private Boolean windows;
    private String uid;
    private String patchTitle;
    private String patchAction;
    private String status;
    private Date installDate;
    private Date failureDate;
}
