package com.branovia.patchgovernance.dtos.predictivepatching;

import java.util.Comparator;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// A smart group of the forecast (id of its saved filter) with its endpoint counts; sorted by name. The counters are public: the service counts on them.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PredictivePatchingGroupDto implements Comparable<PredictivePatchingGroupDto> {
    private Long id;
    private String name;
    public int applicableNum;
    public int requireAttentionNum;
    /** Share of applicableNum not needing attention, 0 to 1. */
    public float successRate;

    @Override
    public int compareTo(PredictivePatchingGroupDto o) {
        return Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER).compare(name, o.name);
    }
}
