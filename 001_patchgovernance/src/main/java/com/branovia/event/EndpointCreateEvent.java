package com.branovia.event;

/** An endpoint server was created (the object is the EndpointServer). */
public class EndpointCreateEvent extends ObjectEvent {

    public EndpointCreateEvent(Object source) {
        super(source);
    }
}
