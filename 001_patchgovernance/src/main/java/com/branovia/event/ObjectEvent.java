package com.branovia.event;

import org.springframework.context.ApplicationEvent;

/** An event about one object (an endpoint, a discovery source, a patch filter...) and the kind of change. */
public abstract class ObjectEvent extends ApplicationEvent {

    private Object object;

    private EventType type;

    protected ObjectEvent(Object source) {
        super(source);
    }

    public Object getObject() {
        return object;
    }

    public ObjectEvent setObject(Object object) {
        this.object = object;
        return this;
    }

    public EventType getType() {
        return type;
    }

    public ObjectEvent setType(EventType type) {
        this.type = type;
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + type + " " + object + "]";
    }
}
