package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.PgComputer;

/** Pg computers added, changed or removed, published in one batch. */
public class PgComputerChangeEvent extends BatchChangeEvent<PgComputer, PgComputerChangeEvent> {

    public PgComputerChangeEvent(Object source) {
        super(source);
    }
}
