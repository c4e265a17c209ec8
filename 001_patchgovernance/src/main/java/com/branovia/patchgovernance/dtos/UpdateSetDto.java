package com.branovia.patchgovernance.dtos;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// Changes to the updates of a plan; the response adds whether unapproved updates remain.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateSetDto {
    private Long remediationPlanId;
    private List<ChangesDto> changesDtoList;
    private boolean hasUnapprovedPatches;
}
