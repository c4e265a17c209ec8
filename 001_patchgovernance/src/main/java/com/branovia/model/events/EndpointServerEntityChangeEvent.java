package com.branovia.model.events;

import com.branovia.model.EndpointServer;

import org.springframework.context.ApplicationEvent;

/** One endpoint server was persisted, updated or removed; the entity carries its recorded changes. */
public class EndpointServerEntityChangeEvent extends ApplicationEvent {

    public enum Action { PERSIST, UPDATE, REMOVE }

    private final Action action;

    public EndpointServerEntityChangeEvent(EndpointServer entity, Action action) {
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
        return "EndpointServerEntityChangeEvent[" + action + " " + getSource() + "]";
    }
}
