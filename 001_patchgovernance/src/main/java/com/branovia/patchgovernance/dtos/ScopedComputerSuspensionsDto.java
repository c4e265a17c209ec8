package com.branovia.patchgovernance.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;

// Request body: a suspension to apply to every require-attention computer the query selects.
@Data
@NoArgsConstructor
public class ScopedComputerSuspensionsDto {
    /** JSON query over the require-attention view. */
    private String query;
    private ComputerSuspensionDto suspension;
}
