/*
 * Holds a computer together with a workflow in final fields set by the package-private
 * constructor. Nothing here checks either value for null.
 */
package com.branovia.patchgovernance.execution.services;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.patchgovernance.entities.PgComputer;

final class PrePatchingCandidate {
    private final PgComputer computer;
    private final WorkFlow workFlow;


    PrePatchingCandidate(PgComputer computer, WorkFlow workFlow) {
        this.computer = computer;
        this.workFlow = workFlow;
    }

    PgComputer getComputer() {
        return computer;
    }

    WorkFlow getWorkFlow() {
        return workFlow;
    }
}
