package com.branovia.patchgovernance.dtos;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// Request to (un)assign smart groups to the computers a query selects; the unassign response
// echoes it with the computers skipped for an active workflow and the number updated.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class UpdatePgComputerGroupDto {
    private String filter;
    private String subQuery;
    /** Which records the filter runs on. */
    private QueryEntity queryEntity;
    /** Smart group (saved filter) ids. */
    private Long[] groupId;
    private List<String> activeNames;
    private int updatedCnt;

    public enum QueryEntity {
        COMPUTER, COMPLIANCE
    }
}
