package com.branovia.patchgovernance.dtos.predictivepatching;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// Forecast of a patching run: applicable endpoints and patches, those needing attention, per group and OS.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PredictivePatchingDto {
    private int applicableComputersNum;
    private long applicablePatchesNum;
    private int requireAttentionNum;
    /** Share of applicable endpoints not needing attention, 0 to 1. */
    private float successRate;
    private List<PredictivePatchingComputerDto> computers;
    private List<PredictivePatchingGroupDto> groups;
    private List<PredictivePatchingOsDto> oss;
}
