package com.branovia.patchgovernance.dtos;

import com.branovia.patchgovernance.entities.RemediationAction;

import lombok.Data;
import lombok.NoArgsConstructor;

// One change to a plan's updates: add, remove, or set a property of the updates a filter selects.
@Data
@NoArgsConstructor
public class ChangesDto {
    private RemediationAction action;
    /** JSON query over the updates. */
    private String filter;
    /** For CHANGE only. */
    private Change change;

    @Data
    @NoArgsConstructor
    public static class Change {
        private String property;
        private String value;
    }
}
