package com.branovia.stubs.signin;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import lombok.Getter;
import lombok.Setter;

// The one user that may sign in (branovia.security.user.*).
@Component
@ConfigurationProperties(prefix = "branovia.security.user")
@Getter
@Setter
public class SignInUserProperties {

    private String name = "admin";

    private String password;

    private boolean admin = true;

    private String firstName;

    private String lastName;

    private String email;
}
