/*
 * Runs each registered PatchingComponentInitialization inside asyncContext.runAsSystemUser, in
 * ascending order of its order() value, passing the jetAgent flag to every init call. A component
 * that throws is logged and skipped, so the remaining ones still run. After runAsSystemUser
 * returns, the ready flag is switched on. InitializationStatusController reports that flag through
 * isReady.
 */
package com.branovia.patchgovernance.execution.services;

import com.branovia.event.AsyncContext;
import com.branovia.event.PatchingComponentInitialization;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComponentInitialization {
    private static final Logger log = LoggerFactory.getLogger(ComponentInitialization.class);
    private final AsyncContext asyncContext;
    private final List<PatchingComponentInitialization> initComponents;
    /**
     * Starts false and is only ever set to true. AtomicBoolean lets a thread polling isReady see
     * the value written by the thread that ran run.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);

    @Autowired
    public ComponentInitialization(AsyncContext asyncContext, List<PatchingComponentInitialization> initComponents) {
        this.asyncContext = asyncContext;
        this.initComponents = initComponents;
    }

    public void run(boolean jetAgent) {
        log.info("Component Initialization started");
        asyncContext.runAsSystemUser(() -> {
            // Sorting is stable on this ordered list, so components with equal order() values keep
            // their injected list order.
            initComponents.stream().sorted(Comparator.comparing(PatchingComponentInitialization::order))
                    .forEach(componentInitialization -> {
                        String initName = componentInitialization.name();
                        try {
                            log.info("Initialization started for {}", initName);
                            componentInitialization.init(jetAgent);
                            log.info("Initialization finished for {}", initName);
                        } catch (Exception e) {
                            log.error("Initialization failed for {} !!!", initName);
                        }
                    });
        });
        // Set even when some components failed, because failures were swallowed above; ready means
        // the loop finished, not that every init succeeded.
        ready.set(true);
        log.info("Component Initialization finished");
    }

    public boolean isReady() {
        return ready.get();
    }

}
