package com.branovia.patchgovernance.dtos;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// A sequence of remediation plans run one after another.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SequencePlanDto {
    private Long id;
    private String name;
    private String description;
    private List<SequenceRemediationPlanDto> sequence;
    private boolean canManage;
    private String sequenceStatus;
    private String createdBy;
    private Long currentRpId;
    /** Status name of the current plan, or SLA_EXPIRED / WAITING_FOR_EXECUTION. */
    private String currentRpStatus;
    private String currentRpCancelledBy;
    private Long nextRpId;
}
