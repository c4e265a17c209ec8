/*
 * Holds a plan's remediation cycle as a list of CycleStepDto steps.
 */
package com.branovia.patchgovernance.dtos;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RemediationCycleDto {
    private List<CycleStepDto> cycleSteps;
}
