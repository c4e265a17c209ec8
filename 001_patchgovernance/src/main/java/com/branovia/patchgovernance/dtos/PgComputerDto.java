package com.branovia.patchgovernance.dtos;

import com.branovia.model.GroupStatus;
import com.branovia.utils.ComputerManagement;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// An endpoint as the endpoints page lists it, with the groups visible to the user.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PgComputerDto {
    private Long id;
    private String name;
    private String hostname;
    private String ip;
    private String os;
    private ComputerManagement managedBy;
    private List<String> tagNames;
    private GroupStatus groupStatus;
    private List<GroupDto> groups;

    @Data
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class GroupDto {
        private Long id;
        private String name;
        /** True for groups that WSUS manages. */
        private boolean managed;
        private String origin;
        private GroupStatus status;
    }
}
