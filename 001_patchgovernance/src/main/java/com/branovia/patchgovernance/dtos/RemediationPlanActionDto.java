package com.branovia.patchgovernance.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// Outcome of a bulk action (delete, cancel, archive) on one plan; errorMessage is null on success.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RemediationPlanActionDto {
    private int id;
    private String name;
    private String status;
    private String errorMessage;
}
