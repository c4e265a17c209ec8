package com.branovia.patchgovernance.events;

import com.branovia.event.EntityChangeEvent;
import com.branovia.patchgovernance.entities.PgComputer;

/** One pg computer was persisted, updated or removed; the computer jobs gather these into one PgComputerChangeEvent. */
public class PgComputerEntityChangeEvent extends EntityChangeEvent {

    public PgComputerEntityChangeEvent(PgComputer entity, Action action) {
        super(entity, action);
    }
}
