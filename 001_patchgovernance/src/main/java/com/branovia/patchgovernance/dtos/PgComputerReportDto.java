/*
 * Copies one PgComputerDto into flat string columns for a CSV export. The management enum becomes
 * its constant name, and tag and group names are joined with ", ", so each cell holds a single
 * string.
 */
package com.branovia.patchgovernance.dtos;

import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;

// One CSV row of the endpoints' groups report; the columns are the fields in this order.
@Getter
@NoArgsConstructor
public class PgComputerReportDto {
    private String name;
    private String hostname;
    private String ip;
    private String os;
    private String managedBy;
    private String tags;
    private String groups;

    public PgComputerReportDto(PgComputerDto computer) {
        this.name = computer.getName();
        this.hostname = computer.getHostname();
        this.ip = computer.getIp();
        this.os = computer.getOs();
        // A null managedBy stays null; otherwise the column holds the enum constant's name()
        // string.
        this.managedBy = computer.getManagedBy() == null ? null : computer.getManagedBy().name();
        // Tags ["a", "b"] become "a, b"; a null list stays null and an empty list gives "".
        this.tags = computer.getTagNames() == null ? null : String.join(", ", computer.getTagNames());
        // Groups with a null name are dropped before joining, so groups named "x" and null give
        // "x"; a null groups list stays null.
        this.groups = computer.getGroups() == null ? null : computer.getGroups().stream()
                .map(PgComputerDto.GroupDto::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(", "));
    }
}
