package com.branovia.event;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.core.task.TaskDecorator;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Async work handed over inside a transaction (a plan e-mail on activation, the rule job after a
 * rule is saved) starts once that transaction has ended, so it reads what the transaction wrote.
 * Spring Boot puts this decorator on the executor of @Async methods.
 */
@Component
public class AfterCommitTaskDecorator implements TaskDecorator {

    private static final long MAX_WAIT_MINUTES = 10;

    @Override
    public Runnable decorate(Runnable task) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()
                || !TransactionSynchronizationManager.isActualTransactionActive()) {
            return task;
        }
        CountDownLatch ended = new CountDownLatch(1);
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
            @Override
            public void afterCompletion(int status) {
                ended.countDown();
            }
        });
        return () -> {
            try {
                ended.await(MAX_WAIT_MINUTES, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            task.run();
        };
    }
}
