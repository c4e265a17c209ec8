package com.branovia.event;

import org.springframework.context.ApplicationEvent;

/** One entity was persisted, updated or removed; each kind of entity has its own subclass for its listeners. */
public abstract class EntityChangeEvent extends ApplicationEvent {

    public enum Action { PERSIST, UPDATE, REMOVE }

    private final Action action;

    protected EntityChangeEvent(Object entity, Action action) {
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
        return getClass().getSimpleName() + "[" + action + " " + getSource() + "]";
    }
}
