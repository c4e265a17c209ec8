/*
 * Saves dates as configuration values through ConfigurationService and reads them back, using one
 * shared pattern so that a date written by saveOrUpdateConfig parses again in extractDateForKey.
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
public class AdvisoryCollectionCentOsHelper {

     static final String LAST_ACTUAL_ANNOUNCE_KEY_PREFIX = "advisory.collect.centos.cr.last-actual-announce.";
     /**
      * FastDateFormat is thread-safe, so one static instance serves all calls; it uses the default
      * time zone and locale, and the locale also decides the month abbreviations.
      */
     private static final FastDateFormat fd = FastDateFormat.getInstance("dd-MMM-yyyy HH:mm");

     @Autowired
     private ConfigurationService configurationService;

     /**
      * Returns null when the key is absent, when its value is null or empty, or when the text does
      * not match the pattern; minutes are the finest unit kept.
      */
     Date extractDateForKey(String key) {
          Configuration conf = configurationService.readByKey(key);
          if (conf != null) {
               String value = conf.getValue();
               if (value != null && !value.isEmpty()) {
                    try {
                         return fd.parse(value);
                    } catch (ParseException e) {
                         return null;
                    }
               }
          }
          return null;
     }
     void saveOrUpdateConfig(String key, Date date) {
          configurationService.saveOrUpdate(key, fd.format(date));
     }
}
