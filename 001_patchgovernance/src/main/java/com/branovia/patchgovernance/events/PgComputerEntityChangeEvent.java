package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.PgComputer;

import org.springframework.context.ApplicationEvent;

/** One pg computer was persisted, updated or removed; the computer jobs gather these into one PgComputerChangeEvent. */
public class PgComputerEntityChangeEvent extends ApplicationEvent {

    public enum Action { PERSIST, UPDATE, REMOVE }

    private final Action action;

    public PgComputerEntityChangeEvent(PgComputer entity, Action action) {
        super(entity);
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public Object getEntity() {
        return getSource();
    }

    @Override
    public String toString() {
        return "PgComputerEntityChangeEvent[" + action + " " + getSource() + "]";
    }
}
