/*
 * Starts the patch-governance back end as a Spring Boot application whose component, entity and
 * JPA repository scans all cover the whole com.branovia package tree, with scheduling, async
 * execution and caching switched on. Once Spring reports the application ready, the listener takes
 * ComponentInitialization from the live context and runs it with false, so initialization only
 * happens after every bean is wired.
 */
package com.branovia.patchgovernance.execution;

import com.branovia.patchgovernance.execution.services.ComponentInitialization;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.event.EventListener;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The start of the patch-governance back end: scans every package of the program, runs the
 * component initializers once the application is ready.
 */
@SpringBootApplication(scanBasePackages = "com.branovia")
@EntityScan("com.branovia")
@EnableJpaRepositories("com.branovia")
@EnableScheduling
@EnableAsync
@EnableCaching
public class PatchGovernanceApplication {

    /**
     * Builds the context from the given arguments; ApplicationReadyEvent, which
     * initializeComponents waits for, is published at the end of this call.
     */
    public static void main(String[] args) {
        SpringApplication.run(PatchGovernanceApplication.class, args);
    }

    /**
     * ApplicationReadyEvent comes after the context refresh and after any command-line runners, so
     * every bean the initializer uses already exists.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void initializeComponents(ApplicationReadyEvent event) {
        // What the false argument selects is decided inside ComponentInitialization.run.
        event.getApplicationContext().getBean(ComponentInitialization.class).run(false);
    }
}
