/*
 * Turns a creation time given as text or as epoch milliseconds into a Date. If nothing usable
 * comes out, it falls back to the current date from TimeService, or to null when the caller asks
 * for that.
 */
package com.branovia.patchgovernance.utils;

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
public class DateParser {

    private Logger logger = LoggerFactory.getLogger(getClass());;

    @Autowired
    private TimeService timeService;

    public Date parseDateObject(Object creationTime) {
        return parseDateObject(creationTime, false);
    }

    /**
     * Strings are parsed against the patterns, Numbers are read as milliseconds since the epoch,
     * and any other type produces no date; a null input returns null whatever fallbackNull is.
     */
    public Date parseDateObject(Object creationTime, boolean fallbackNull) {

        if (creationTime == null) {
            return null;
        }

        Date creationDate = null;

        // Blank strings skip parsing and go straight to the fallback.
        if ((creationTime instanceof String) &&  StringUtils.isNotBlank((String) creationTime)) {
            try {
                // Patterns are tried in order and the first that parses wins; the two-space
                // pattern accepts two spaces after the weekday name.
                // Fractional seconds beyond milliseconds are dropped before parsing.
                String timeText = ((String) creationTime).replaceFirst("(T\\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\d+", "$1");
                creationDate = DateUtils.parseDate(timeText,
                        "yyyy-MM-dd HH:mm:ss z",
                        "yyyy-MM-dd HH:mm:ss",
                        "yyyy-MM-dd HH:mm",
                        "yyyy-MM-dd",
                        "EEE, dd MMM yyyy HH:mm:ss z",
                        "yyyy-MM-dd'T'HH:mm:ss.SSS",
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "EEE MMM dd HH:mm:ss yyyy",
                        "EEE  MMM dd HH:mm:ss yyyy"
                );
            } catch (ParseException e) {
                // A parse failure is only logged, and creationDate stays null so that the fallback
                // below applies.
                logger.warn("Cannot parse creation time from string value {}.", creationTime);
            }
        }

        if (creationTime instanceof Number) {
            creationDate = new Date(((Number) creationTime).longValue());
        }

        if (creationDate == null) {
            if (fallbackNull) {
                return null;
            }
            creationDate = timeService.readCurrentDate();
        }
        return creationDate;
    }
}
