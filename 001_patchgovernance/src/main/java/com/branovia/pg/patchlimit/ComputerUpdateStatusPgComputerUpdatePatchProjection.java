package com.branovia.pg.patchlimit;

import com.branovia.patchgovernance.entities.EndpointUpdateStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The status of one patch on one computer, read for the computers of computer groups. */
@Getter
@AllArgsConstructor
public class ComputerUpdateStatusPgComputerUpdatePatchProjection {

    private final EndpointUpdateStatus status;

    private final Long computerId;

    private final Long updatePatchId;
}
