/*
 * Serves a JSON GET endpoint that reports whether ComponentInitialization has finished its run.
 * The response is a map with the single key "ready".
 */
package com.branovia.patchgovernance.execution.services;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST interface for {@link ComponentInitialization}.
 */
@RestController
@RequestMapping(value = "/experimental/patch-governance/init-status", produces = MediaType.APPLICATION_JSON_VALUE)
public class InitializationStatusController {

    private final ComponentInitialization componentInitialization;

    @Autowired
    public InitializationStatusController(ComponentInitialization componentInitialization) {
        this.componentInitialization = componentInitialization;
    }

    @RequestMapping(method = RequestMethod.GET)
    public Map<String, Boolean> getInitStatus() {
        // Only one key is stored, so a TreeMap's sorted order has no visible effect here.
        Map<String, Boolean> result = new TreeMap<>();
        // Returns false until ComponentInitialization.run has set its flag, including while
        // initialization is still in progress.
        result.put("ready", componentInitialization.isReady());
        return result;
    }
}
