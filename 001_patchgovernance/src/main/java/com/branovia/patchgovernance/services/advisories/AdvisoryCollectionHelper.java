/*
 * Turns date text into a Date by trying two UTC formats through the time service, then six more
 * patterns, and on failure returns the current time or null as the caller chooses.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.core.time.services.TimeService;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdvisoryCollectionHelper {

    @Autowired
    private TimeService timeService;

    private static final Logger logger = LoggerFactory.getLogger(AdvisoryCollectionHelper.class);

    /**
     * Blank or null text returns null without parsing or logging; any other text gets the
     * current-time fallback.
     */
    public Date parseDateString(String dateString){
        if(StringUtils.isBlank(dateString)){
            return null;
        }
        return parseDateString(dateString, true);
    }
    /**
     * With initWhenFailed false, an unparseable string logs a warning and returns null.
     */
    public Date parseDateString(String dateString, boolean initWhenFailed){
        Date date = timeService.dateToStringWithTimeZoneAndFormats(dateString,
                "UTC", new String[]{
                        "EEE MMM dd HH:mm:ss yyyy",
                        "yyyy-MM-dd HH:mm:ss"
                });
        // Reached only when neither UTC format matched.
        if(date == null){
            try {
                // Tried in order with the default locale and time zone, so zone-less patterns here
                // are not read as UTC; the last accepts a double space after the weekday.
                date = DateUtils.parseDate(dateString,
                        "EEE, dd MMM yyyy HH:mm:ss z",
                        "yyyy-MM-dd HH:mm:ss z",
                        "yyyy-MM-dd'T'HH:mm:ss.SSSSSS",
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "EEE MMM dd HH:mm:ss yyyy",
                        "EEE  MMM dd HH:mm:ss yyyy"
                );
            } catch (ParseException e) {
                logger.warn("Error parsing date {}, using current time as fallback", dateString);
                //allow null
                if(initWhenFailed) {
                    date = timeService.readCurrentDate();
                }
            }
        }

        return date;
    }


}
