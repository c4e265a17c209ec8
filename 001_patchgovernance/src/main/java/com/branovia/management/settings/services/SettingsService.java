package com.branovia.management.settings.services;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/** Reads the system settings (the "settings.*" properties). */
@Service
public class SettingsService {

    @Autowired
    private Environment environment;

    /** The settings as they are now. */
    public SetupProperties getSProperties() {
        SetupProperties properties = new SetupProperties();
        properties.setRawLogEmailsList(environment.getProperty("settings.log-emails-list"));
        properties.setPreferredComplianceType(environment.getProperty("settings.preferred-compliance-type", "overall"));
        return properties;
    }

    @Getter
    @Setter
    public static class SetupProperties {
        /** E-mail addresses for notifications, separated by ';' or ',' as entered. */
        private String rawLogEmailsList;
        /** "overall" or another compliance type the reports are computed for by default. */
        private String preferredComplianceType;
    }
}
