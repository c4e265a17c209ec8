/*
 * Spring application event naming the two endpoint servers of a merge, in which the from server is
 * merged into the to server. Both references are set once in the constructor, and the source is
 * whatever published the event.
 */
package com.branovia.event;

import com.branovia.model.EndpointServer;

import org.springframework.context.ApplicationEvent;

/** Two endpoint servers turned out to be one machine: the first is merged into the second. */
public class EndpointServerMergeEvent extends ApplicationEvent {

    private final EndpointServer fromEndpointServer;

    private final EndpointServer toEndpointServer;

    public EndpointServerMergeEvent(Object source, EndpointServer fromEndpointServer, EndpointServer toEndpointServer) {
        super(source);
        this.fromEndpointServer = fromEndpointServer;
        this.toEndpointServer = toEndpointServer;
    }

    public EndpointServer getFromEndpointServer() {
        return fromEndpointServer;
    }

    public EndpointServer getToEndpointServer() {
        return toEndpointServer;
    }

    @Override
    public String toString() {
        // Uses EndpointServer's own toString for both sides, giving for example
        // "EndpointServerMergeEvent[A -> B]".
        return "EndpointServerMergeEvent[" + fromEndpointServer + " -> " + toEndpointServer + "]";
    }
}
