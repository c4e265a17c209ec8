package com.branovia.patchgovernance.entities;

import com.branovia.model.ComputerGroup;

import lombok.Getter;
import lombok.Setter;

import java.util.Collection;

// Outcome of assigning smart groups to computers: the groups, the computers changed, and the
// computers skipped because a workflow runs on them.
@Getter
@Setter
public class UpdatePgComputerGroupResult {

    private Collection<ComputerGroup> computerGroup;

    private Collection<PgComputer> fromActiveWorkflow;

    private Collection<PgComputer> updated;
}
