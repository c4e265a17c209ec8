/*
 * Implements TransactionalExecutor with two TransactionTemplates on one transaction manager, one
 * plain and one read-only. Every method goes through run(), which lets runtime exceptions pass
 * unchanged and wraps checked ones, so the template always sees an unchecked exception and rolls
 * back.
 */
package com.branovia.commons.jpa;

import java.util.concurrent.Callable;

import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** TransactionalExecutor on Spring's transaction manager. */
@Component
public class TransactionalExecutorImpl implements TransactionalExecutor {

    private final TransactionTemplate template;

    private final TransactionTemplate readOnlyTemplate;

    public TransactionalExecutorImpl(PlatformTransactionManager transactionManager) {
        this.template = new TransactionTemplate(transactionManager);
        this.readOnlyTemplate = new TransactionTemplate(transactionManager);
        // Only the second template is read-only; both keep the default propagation, which joins a
        // running transaction.
        this.readOnlyTemplate.setReadOnly(true);
    }

    @Override
    public <T> T invoke(Callable<T> work) {
        return run(template, work);
    }

    @Override
    public <T> T invokeReadOnly(Callable<T> work) {
        return run(readOnlyTemplate, work);
    }

    @Override
    public void execute(Action work) {
        // The void action is adapted to a Callable that returns null.
        run(template, () -> {
            work.run();
            return null;
        });
    }

    private static <T> T run(TransactionTemplate transactionTemplate, Callable<T> work) {
        return transactionTemplate.execute(status -> {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // The wrapper copies the cause's message, so logs show the original text.
                throw new RuntimeException(e.getMessage(), e);
            }
        });
    }
}
