package com.branovia.management.settings.services;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Settings helpers shared by the controllers. */
@Component
public class CommonSettingsUtil {

    @Autowired
    private SettingsService settingsService;

    /** The requested compliance type, or the preferred one from the settings when none is given. */
    public String getPreferredComplianceType(String compliance) {
        return StringUtils.isBlank(compliance) ? settingsService.getSProperties().getPreferredComplianceType() : compliance;
    }
}
