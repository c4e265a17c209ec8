package com.branovia.pg.endpointreadiness.services;

import com.branovia.core.configurations.services.ConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The patching-readiness settings, kept as configuration entries with defaults. */
@Service
public class ReadinessSettingsService {

    /** The settings, their configuration keys and default values. */
    public enum Properties {
        /** Endpoints that fail a readiness check are not patched and need attention. */
        ENABLED("pg.readiness.enabled", true),
        /**
         * Repositories that do not match exempt the advisories and packages checks: those count only
         * on endpoints whose repositories are READY.
         */
        REPO_NOT_MATCH_EXEMPTION("pg.readiness.repo-not-match-exemption", false);

        private final String key;
        private final boolean defaultValue;

        Properties(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String getKey() {
            return key;
        }
    }

    @Autowired
    private ConfigurationService configurationService;

    /** The stored value of the setting, or its default. */
    @Transactional(readOnly = true)
    public Object getProperty(Properties property) {
        return configurationService.readBoolean(property.getKey(), property.defaultValue);
    }
}
