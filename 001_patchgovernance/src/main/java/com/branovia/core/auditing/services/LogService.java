/*
 * Builds audit log entries, echoes each one to the application log, and saves it in the caller's
 * writable transaction or else in a new one. Every public method ends in the six-argument log,
 * which takes the time from TimeService and copies the username from the user. The other methods
 * differ only in which user they pass: the signed-in user from AuthorizationService, with
 * SystemUserService as the fallback.
 */
package com.branovia.core.auditing.services;

import com.branovia.core.auditing.entities.LogEntry;
import com.branovia.core.auditing.repositories.LogEntryRepository;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Writes the audit log (table log_entry): in the caller's transaction when it may write, else
 * (no transaction, or a read-only one) in a transaction of its own.
 */
@Service
public class LogService {

    private static final Logger logger = LoggerFactory.getLogger(LogService.class);

    private final LogEntryRepository repository;
    private final AuthorizationService authorizationService;
    private final SystemUserService systemUserService;
    private final TimeService timeService;
    /**
     * Configured once in the constructor with REQUIRES_NEW, so a save through it commits on its
     * own, apart from any transaction the caller holds.
     */
    private final TransactionTemplate ownTransaction;

    public LogService(LogEntryRepository repository, AuthorizationService authorizationService,
                      SystemUserService systemUserService, TimeService timeService,
                      PlatformTransactionManager transactionManager) {
        this.repository = repository;
        this.authorizationService = authorizationService;
        this.systemUserService = systemUserService;
        this.timeService = timeService;
        this.ownTransaction = new TransactionTemplate(transactionManager);
        // REQUIRES_NEW suspends a read-only caller transaction, in which the save could not be
        // written, and runs the save in a fresh writable transaction.
        this.ownTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /**
     * An entry about no particular object: the object description and the machine id stay null.
     */
    public LogEntry log(LogLevel level, String description, String details, AppUser user) {
        return log(level, null, null, description, details, user);
    }

    /** An entry about one object (for example an endpoint: its description and machine id). */
    public LogEntry log(LogLevel level, String objectDescription, String machineId, String description,
                        String details, AppUser user) {
        LogEntry entry = new LogEntry()
                .setTime(timeService.readCurrentDate())
                .setLevel(level)
                .setObjectDescription(objectDescription)
                .setMachineId(machineId)
                .setDescription(description)
                .setDetails(details)
                .setUser(user)
                .setUsername(user == null ? null : user.getUsername());
        // Echoed before saving, so the line appears even if the save then fails; with an object
        // description it reads like "Audit AUDIT by admin: web01: Patch installed".
        logger.info("Audit {} by {}: {}{}", level, entry.getUsername(),
                objectDescription == null ? "" : objectDescription + ": ", description);
        // When the caller's writable transaction is joined, the entry rolls back with it. A caller
        // inside a readOnly transaction takes the other branch instead, and its entry commits even
        // if the caller later fails.
        if (TransactionSynchronizationManager.isActualTransactionActive()
                && !TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            return repository.save(entry);
        }
        // This branch is also used when no transaction is active, so a caller outside any
        // transaction still gets its entry committed.
        return ownTransaction.execute(status -> repository.save(entry));
    }

    /** An entry by the signed-in user (the system user when nobody is signed in). */
    public LogEntry logByCurrentUser(LogLevel level, String description, String details) {
        return log(level, description, details, currentOrSystemUser());
    }

    /**
     * Always attributed to the system user, even when someone is signed in.
     */
    public LogEntry logBySystemUser(LogLevel level, String description, String details) {
        return log(level, description, details, systemUserService.readSystemUser());
    }

    /** An AUDIT entry without details by the signed-in user (the system user when nobody is signed in). */
    public LogEntry auditByLoggedInUser(String description) {
        // The same as logByCurrentUser with level AUDIT and null details.
        return log(LogLevel.AUDIT, description, null, currentOrSystemUser());
    }

    private AppUser currentOrSystemUser() {
        AppUser user = authorizationService.readLoggedInUser();
        // When AuthorizationService returns null (nobody signed in, or an anonymous token), the
        // entry falls back to the system user.
        return user != null ? user : systemUserService.readSystemUser();
    }
}
