/*
 * Hooks into Hibernate's event system so that each insert, update or delete of a PgComputer
 * becomes a Spring application event only after its transaction commits. register runs once the
 * fields are injected, fetches Hibernate's listener registry from the entity manager factory and
 * appends this bean for the three post-commit event types. requiresPostCommitHanding limits
 * Hibernate's calls to PgComputer persisters, and publish checks the type again before casting.
 * Failed commits are only logged at debug level.
 */
package com.branovia.patchgovernance.events;

import com.branovia.patchgovernance.entities.PgComputer;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostCommitDeleteEventListener;
import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Publishes a PgComputerEntityChangeEvent for every pg computer that a committed transaction
 * inserted, updated or deleted; PgComputerEventsAggregateJob collects them.
 */
@Component
public class PgComputerEntityEventPublisher
        implements PostCommitInsertEventListener, PostCommitUpdateEventListener, PostCommitDeleteEventListener {

    private static final Logger logger = LoggerFactory.getLogger(PgComputerEntityEventPublisher.class);

    @Autowired
    private EntityManagerFactory entityManagerFactory;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @PostConstruct
    void register() {
        EventListenerRegistry registry = entityManagerFactory.unwrap(SessionFactoryImplementor.class)
                .getServiceRegistry().getService(EventListenerRegistry.class);
        registry.appendListeners(EventType.POST_COMMIT_INSERT, this);
        registry.appendListeners(EventType.POST_COMMIT_UPDATE, this);
        registry.appendListeners(EventType.POST_COMMIT_DELETE, this);
    }

    /**
     * Called after the commit, so listeners see only inserts that were kept.
     */
    @Override
    public void onPostInsert(PostInsertEvent event) {
        publish(event.getEntity(), PgComputerEntityChangeEvent.Action.PERSIST);
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        publish(event.getEntity(), PgComputerEntityChangeEvent.Action.UPDATE);
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        publish(event.getEntity(), PgComputerEntityChangeEvent.Action.REMOVE);
    }

    /**
     * Hibernate calls this instead of onPostInsert when the commit fails, so no event goes out.
     */
    @Override
    public void onPostInsertCommitFailed(PostInsertEvent event) {
        logger.debug("Not reported, the transaction failed: insert of {}", event.getEntity());
    }

    @Override
    public void onPostUpdateCommitFailed(PostUpdateEvent event) {
        logger.debug("Not reported, the transaction failed: update of {}", event.getEntity());
    }

    @Override
    public void onPostDeleteCommitFailed(PostDeleteEvent event) {
        logger.debug("Not reported, the transaction failed: delete of {}", event.getEntity());
    }

    /**
     * Hibernate asks this per entity persister; returning false for every other class keeps their
     * rows out of the callbacks.
     */
    @Override
    public boolean requiresPostCommitHanding(EntityPersister persister) {
        return PgComputer.class.isAssignableFrom(persister.getMappedClass());
    }

    /**
     * Spring's default multicaster delivers the event synchronously on the committing thread
     * unless it is configured otherwise.
     */
    private void publish(Object entity, PgComputerEntityChangeEvent.Action action) {
        if (entity instanceof PgComputer) {
            eventPublisher.publishEvent(new PgComputerEntityChangeEvent((PgComputer) entity, action));
        }
    }
}
