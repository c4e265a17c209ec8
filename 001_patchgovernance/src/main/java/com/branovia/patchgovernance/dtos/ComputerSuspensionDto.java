package com.branovia.patchgovernance.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// A computer's suspension in REST form: enum names as text, dates as 'yyyy/MM/dd[ HH:mm]' in timeZone.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ComputerSuspensionDto {
    private Long computerId;
    private String endpointName;
    /** SuspensionAction name. */
    private String action;
    /** SuspensionType name. */
    private String type;
    /** SuspensionReason name. */
    private String reason;
    private String timeZone;
    private String fromDate;
    private String toDate;
    private Integer skipNextMaintenanceQty;
}
