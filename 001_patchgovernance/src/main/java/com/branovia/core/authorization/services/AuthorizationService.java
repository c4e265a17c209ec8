package com.branovia.core.authorization.services;

import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/** Who is signed in on the current thread, and whether that user has admin rights (the system user has). */
@Service
public class AuthorizationService {

    private final AppUserRepository repository;

    public AuthorizationService(AppUserRepository repository) {
        this.repository = repository;
    }

    /** The signed-in user, null when nobody is signed in on this thread. */
    public AppUser readLoggedInUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()
                || authentication instanceof AnonymousAuthenticationToken) {
            return null;
        }
        return repository.findByUsername(authentication.getName());
    }

    public boolean isAdmin() {
        AppUser user = readLoggedInUser();
        return user != null && (user.isAdmin() || user.isSystemUser());
    }

    public boolean isSystemUser() {
        AppUser user = readLoggedInUser();
        return user != null && user.isSystemUser();
    }
}
