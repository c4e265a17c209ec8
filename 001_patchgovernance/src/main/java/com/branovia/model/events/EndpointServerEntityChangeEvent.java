package com.branovia.model.events;

import com.branovia.event.EntityChangeEvent;
import com.branovia.model.EndpointServer;

/** One endpoint server was persisted, updated or removed; the entity carries its recorded changes. */
public class EndpointServerEntityChangeEvent extends EntityChangeEvent {

    public EndpointServerEntityChangeEvent(EndpointServer entity, Action action) {
        super(entity, action);
    }
}
