/*
 * Supplies the AppUser that server-side work runs as. It returns the lowest-id row flagged as
 * system user and, when there is none, saves a new admin system user named by the configured
 * property (default "system"). The method is synchronized, so two callers in this instance cannot
 * both find no row and each save one.
 */
package com.branovia.core.users.services;

import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/** The user the server's own jobs and event handlers run as (an admin); its row is made when missing. */
@Service
public class SystemUserService {

    private final AppUserRepository repository;

    private final String systemUsername;

    public SystemUserService(AppUserRepository repository,
                             @Value("${branovia.security.system-user.name:system}") String systemUsername) {
        this.repository = repository;
        this.systemUsername = systemUsername;
    }

    /**
     * NOT_SUPPORTED suspends any caller's transaction, so a newly saved system user is committed
     * by the repository on its own and is not rolled back with the caller.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public synchronized AppUser readSystemUser() {
        AppUser user = repository.findFirstBySystemUserTrueOrderByIdAsc();
        if (user == null) {
            user = repository.save(new AppUser()
                    .setUsername(systemUsername)
                    .setFirstName("System")
                    .setLastName("User")
                    .setAdmin(true)
                    .setSystemUser(true));
        }
        return user;
    }
}
