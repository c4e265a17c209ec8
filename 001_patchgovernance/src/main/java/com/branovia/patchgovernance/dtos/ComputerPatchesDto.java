/*
 * Pairs an endpoint's id and name with its plan id and overall patch status, then lists each
 * patch. Setters return this for chaining.
 */
package com.branovia.patchgovernance.dtos;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// The patches of one endpoint in a plan.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ComputerPatchesDto {
    private Long id;
    private String name;
    private Long remediationPlanId;
    private String patchStatus;
    private List<ComputerPatchDto> patchList;
}
