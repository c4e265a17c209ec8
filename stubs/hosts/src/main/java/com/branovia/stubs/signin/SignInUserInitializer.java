package com.branovia.stubs.signin;

import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.AppUser;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

// At start, makes the AppUser rows of the sign-in user and of the system user when missing, and
// keeps the sign-in user's admin right and names as the properties set them.
@Component
public class SignInUserInitializer implements ApplicationRunner {

    private final SignInUserProperties properties;

    private final AppUserRepository repository;

    private final SystemUserService systemUserService;

    public SignInUserInitializer(SignInUserProperties properties, AppUserRepository repository,
                                 SystemUserService systemUserService) {
        this.properties = properties;
        this.repository = repository;
        this.systemUserService = systemUserService;
    }

    @Override
    @Transactional
    public void run(ApplicationArguments args) {
        systemUserService.readSystemUser();
        AppUser user = repository.findByUsername(properties.getName());
        if (user == null) {
            user = new AppUser().setUsername(properties.getName());
        }
        user.setAdmin(properties.isAdmin())
                .setFirstName(properties.getFirstName())
                .setLastName(properties.getLastName())
                .setEmail(properties.getEmail());
        repository.save(user);
    }
}
