package com.branovia.patchgovernance.entities;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** The patches of one computer that are in a given install status. */
@Getter
@Setter
public class ComputerPatch {

    private PgComputer computer;

    private String installedStatus;

    private List<UpdatePatch> updatePatches;
}
