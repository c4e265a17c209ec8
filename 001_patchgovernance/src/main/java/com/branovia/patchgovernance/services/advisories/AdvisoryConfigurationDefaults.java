package com.branovia.patchgovernance.services.advisories;

import com.branovia.core.configurations.services.ConfigurationService;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

// Creates at start, when absent, the configuration items the advisory and KB-to-CVE fetches read
// and cannot run without: nothing seen yet, no package re-initialization.
@Component
public class AdvisoryConfigurationDefaults {

    static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("cve.collect.windows.last-released-date", "2016-01-01T00:00:00Z");
        DEFAULTS.put("advisory.collect.centos.last-seen-announce", "");
        DEFAULTS.put("advisory.collect.centos.reinit-packages", "false");
        DEFAULTS.put("advisory.collect.suse.last-seen-announce", "");
        DEFAULTS.put("advisory.collect.suse.reinit-packages", "false");
        DEFAULTS.put("advisory.collect.ubuntu.usn.last-seen-announce", "");
        DEFAULTS.put("advisory.collect.ubuntu.usn.reinit-packages", "false");
        // "<year>/<link>" of the last DSA read; no link of 2020 matches, so DSAs are read from 2021 on
        DEFAULTS.put("advisory.collect.debian.dsa.last-seen-announce", "2020/");
        DEFAULTS.put("advisory.collect.debian.dsa.reinit-packages", "false");
    }

    @Autowired
    private ConfigurationService configurationService;

    @PostConstruct
    void createMissing() {
        DEFAULTS.forEach((key, value) -> {
            if (configurationService.readByKey(key) == null) {
                configurationService.create(key, value);
            }
        });
    }
}
