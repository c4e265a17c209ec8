package com.branovia.commons.jpa;

import java.util.concurrent.Callable;

/**
 * Runs a piece of work in a transaction (joining the caller's transaction when there is one). Any
 * exception of the work rolls the transaction back; a checked one reaches the caller wrapped in a
 * RuntimeException (its cause).
 */
public interface TransactionalExecutor {

    <T> T invoke(Callable<T> work);

    <T> T invokeReadOnly(Callable<T> work);

    void execute(Action work);

    @FunctionalInterface
    interface Action {
        void run() throws Exception;
    }
}
