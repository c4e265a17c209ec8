package com.branovia.core.security.utils;

import com.branovia.model.AppUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/** Runs work on the current thread signed in as a given user, then restores the previous sign-in. */
@Component
public class UserLoginTemplate {

    public static final String ROLE_USER = "ROLE_USER";
    public static final String ROLE_ADMIN = "ROLE_ADMIN";
    public static final String MANAGE_LIBRARY = "MANAGE_LIBRARY";

    /** Checked exceptions of the work come back wrapped in a RuntimeException. */
    public <T> T invokeSecured(Callable<T> work, AppUser user) {
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authenticationOf(user));
        SecurityContextHolder.setContext(context);
        try {
            return work.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }

    /** The authorities of a user: every user may use the API, admins also manage the patch library. */
    public static List<GrantedAuthority> authoritiesOf(boolean admin) {
        List<GrantedAuthority> authorities = new ArrayList<>();
        authorities.add(new SimpleGrantedAuthority(ROLE_USER));
        if (admin) {
            authorities.add(new SimpleGrantedAuthority(ROLE_ADMIN));
            authorities.add(new SimpleGrantedAuthority(MANAGE_LIBRARY));
        }
        return authorities;
    }

    private static Authentication authenticationOf(AppUser user) {
        return new UsernamePasswordAuthenticationToken(user.getUsername(), null,
                authoritiesOf(user.isAdmin() || user.isSystemUser()));
    }
}
