package com.branovia.event;

import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;

import org.springframework.stereotype.Component;

/** Runs work of jobs and event handlers (threads nobody signed in on) as the system user. */
@Component
public class AsyncContext {

    private final UserLoginTemplate loginTemplate;

    private final SystemUserService systemUserService;

    public AsyncContext(UserLoginTemplate loginTemplate, SystemUserService systemUserService) {
        this.loginTemplate = loginTemplate;
        this.systemUserService = systemUserService;
    }

    /** Runs the work on the current thread as the system user and returns when it is done. */
    public void runAsSystemUser(Runnable work) {
        loginTemplate.invokeSecured(() -> {
            work.run();
            return null;
        }, systemUserService.readSystemUser());
    }
}
