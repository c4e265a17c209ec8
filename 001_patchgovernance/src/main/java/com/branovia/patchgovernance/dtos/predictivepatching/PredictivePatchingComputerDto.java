package com.branovia.patchgovernance.dtos.predictivepatching;

import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// An applicable endpoint of the forecast; sorted by name.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PredictivePatchingComputerDto implements Comparable<PredictivePatchingComputerDto> {
    private String name;
    private String ip;
    /** Ordinal of the endpoint's OsName, the id of its PredictivePatchingOsDto. */
    private int osId;
    /** Ids of the smart groups (saved filters) the endpoint counts in. */
    private Set<Long> smartGroupIds = new LinkedHashSet<>();
    private boolean lowDiskSpace;
    private boolean updatingEndpointGroup;
    private RequireAttentionComplianceDto requireAttention;

    @Override
    public int compareTo(PredictivePatchingComputerDto o) {
        return Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER).compare(name, o.name);
    }
}
