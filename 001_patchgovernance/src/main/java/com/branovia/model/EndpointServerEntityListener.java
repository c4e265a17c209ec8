package com.branovia.model;

import com.branovia.event.EndpointCreateEvent;
import com.branovia.model.events.EndpointServerEntityChangeEvent;
import com.branovia.model.events.EndpointServerEntityChangeEvent.Action;

import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

// Publishes the endpoint server's creation and changes once the writing transaction has committed
// (never from inside the flush), so listeners see the committed state.
@Component
public class EndpointServerEntityListener {

    private final ApplicationEventPublisher publisher;

    public EndpointServerEntityListener(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @PostPersist
    public void onPersist(EndpointServer endpointServer) {
        afterCommit(new EndpointCreateEvent(this).setObject(endpointServer));
        afterCommit(new EndpointServerEntityChangeEvent(endpointServer, Action.PERSIST));
    }

    @PostUpdate
    public void onUpdate(EndpointServer endpointServer) {
        afterCommit(new EndpointServerEntityChangeEvent(endpointServer, Action.UPDATE));
    }

    @PostRemove
    public void onRemove(EndpointServer endpointServer) {
        afterCommit(new EndpointServerEntityChangeEvent(endpointServer, Action.REMOVE));
    }

    private void afterCommit(Object event) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    publisher.publishEvent(event);
                }
            });
        } else {
            publisher.publishEvent(event);
        }
    }
}
