/*
 * Stores and reads dates as configuration values keyed by string, formatted as "dd-MMM-yyyy
 * HH:mm".
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdvisoryCollectionUbuntuUsnHelper {

    /**
     * FastDateFormat is thread-safe, so one shared instance serves every call. The pattern has no
     * seconds, so a saved date reads back truncated to the minute.
     */
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("dd-MMM-yyyy HH:mm");

    @Autowired
    private ConfigurationService configurationService;

    /**
     * Returns null when the key is missing, the value is null or empty, or parsing fails.
     */
    Date extractDateForKey(String key) {
        final Configuration conf = configurationService.readByKey(key);
        if (conf != null) {
            String value = conf.getValue();
            if (value != null && !value.isEmpty()) {
                try {
                    return dateFormat.parse(value);
                } catch (ParseException e) {
                    return null;
                }
            }
        }
        return null;
    }

    void saveOrUpdateConfig(String key, Date date) {
        configurationService.saveOrUpdate(key, dateFormat.format(date));
    }
}
