package com.branovia.stubs.signin;

import com.branovia.core.security.utils.UserLoginTemplate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

// Sign-in stand-in: HTTP Basic with the one user set in the properties (branovia.security.user.*);
// the user's AppUser row is made at start (SignInUserInitializer).
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and()
                .authorizeRequests().anyRequest().authenticated()
                .and()
                .httpBasic();
        return http.build();
    }

    @Bean
    public UserDetailsService userDetailsService(SignInUserProperties user) {
        if (StringUtils.isBlank(user.getName()) || StringUtils.isBlank(user.getPassword())) {
            throw new IllegalStateException("Set branovia.security.user.name and branovia.security.user.password");
        }
        return new InMemoryUserDetailsManager(User.withUsername(user.getName())
                .password("{noop}" + user.getPassword())
                .authorities(UserLoginTemplate.authoritiesOf(user.isAdmin()))
                .build());
    }
}
