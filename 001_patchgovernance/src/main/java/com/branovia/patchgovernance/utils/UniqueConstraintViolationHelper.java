package com.branovia.patchgovernance.utils;

import com.google.common.base.Throwables;

import java.sql.SQLException;

import javax.persistence.RollbackException;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionSystemException;

/**
 * Helper functions to catch violations of unique constraints and act upon it
 */
@Component
public class UniqueConstraintViolationHelper {
    private final static String PSQL_ERR = "value violates unique constraint";
    private final static String DB2_ERR = "Unique index or primary key violation";
    /**
     * Chooses which message text counts as a violation. It is PostgreSQL's text until setDB2 is
     * called, and nothing sets the flag back.
     */
    private boolean isDB2 = false;

public void setDB2() {
        this.isDB2 = true;
    }

/**
 * Encapsulates behavior when trying to save when a violation of unique constraint is possible
 *
 * @param callback - a handler, that consists of call-back methods
 * @return true if a unique constraint exception happened and was handled
 */
public boolean saveAndCheckUniqKeyViolation(UniqueConstraintViolationCallback callback) {
    boolean violated = false;
    try {
        callback.doWork();
    } catch (Exception e) {
        // A violation requires an SQLException root cause, together with either a direct cause of
        // exactly ConstraintViolationException (a subclass does not match) or the
        // database-specific text in the outer message.
        Throwable rootCause = Throwables.getRootCause(e);
        if (rootCause instanceof SQLException &&
                (e.getCause().getClass().equals(ConstraintViolationException.class) ||
                        (e.getMessage() != null && e.getMessage().contains(isDB2 ? DB2_ERR : PSQL_ERR)))) {
            // The violation is handed to the callback and swallowed, so the method returns true.
            callback.onPreViolationFailure(e);
            violated = true;
        } else {
            // Since doWork declares no checked exceptions, only unchecked ones reach this rethrow.
            // The callback is notified first.
            callback.onPreGeneralFailure(e);
            throw e;
        }
    }
    return violated;
}

/**
 * It's taken for granted is some cases that an "absurd" exception upon save is a signal of unique constraint violation.
 * The method is to be used only in those cases - catch exception, check if it might have been caused by unique constraint
 * violation, and fail with admin message otherwise. Only appropriate in those cases where uniq constraint
 * is to be assumed.Obviously if uniq constraint is less of an importance and an absurd exception would better result in
 * different user message (f.e. bad field value provided by user) then it should be checked for. For example, on a
 * screen where user provides a name, it would make sense to assume that uniq constraint was violated. However, if a
 * screen asks a username and a password, it's more acurate to check that username was not lower case, or else.
 *
 * @param e the exception thrown upon save
 * @return caused by uniq constraint
 */
public boolean isUniqueConstraintViolationException(Exception e) {
    // Matches only when e is a TransactionSystemException whose direct cause is a
    // RollbackException. It checks for the PostgreSQL text whatever setDB2 has set.
    boolean rc = false;
    if (e instanceof TransactionSystemException &&
            e.getCause() instanceof RollbackException) {
        String message = e.getCause().getMessage();
        if (message != null && message.contains("value violates unique constraint")) {
            rc = true;
        }
    }
    return rc;
}

/**
 * Both onPre methods run before the helper returns or rethrows.
 */
public interface UniqueConstraintViolationCallback {
    void doWork();

    void onPreViolationFailure(Exception e);

    void onPreGeneralFailure(Exception e);
}
}
