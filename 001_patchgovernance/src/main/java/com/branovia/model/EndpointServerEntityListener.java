package com.branovia.model;

import com.branovia.event.EndpointCreateEvent;
import com.branovia.event.EntityChangeEvent.Action;
import com.branovia.model.events.EndpointServerEntityChangeEvent;

import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

// Publishes the endpoint server's creation and changes once the writing transaction has committed
// (never from inside the flush), so listeners see the committed state; listeners that write do so
// in a transaction of their own (the committed one can no longer write).
@Component
public class EndpointServerEntityListener {

    private final ApplicationEventPublisher publisher;

    // Looked up when used: the transaction manager needs the persistence unit that creates this listener.
    private final ObjectProvider<PlatformTransactionManager> transactionManager;

    public EndpointServerEntityListener(ApplicationEventPublisher publisher,
                                        ObjectProvider<PlatformTransactionManager> transactionManager) {
        this.publisher = publisher;
        this.transactionManager = transactionManager;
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
                    TransactionTemplate newTransaction = new TransactionTemplate(transactionManager.getObject());
                    newTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                    newTransaction.executeWithoutResult(status -> publisher.publishEvent(event));
                }
            });
        } else {
            publisher.publishEvent(event);
        }
    }
}
