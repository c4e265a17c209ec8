package com.branovia.patchgovernance.dtos;

import com.branovia.patchgovernance.entities.SequencePlanApprovalMethod;
import com.branovia.patchgovernance.entities.SequencePlanCriteriaType;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// A plan's place in a sequence and the success criteria that move the sequence on.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SequenceRemediationPlanDto {
    private Long rpId;
    private Integer order;
    private SequencePlanApprovalMethod approval;
    private SequencePlanCriteriaType criteriaType;
    /** Success threshold on actions or devices. */
    private Integer actionsOrDevices;
    /** Success threshold on compliance. */
    private Integer compliance;
}
