package com.branovia.properties;

import com.branovia.core.time.services.TimeService;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

// Dates in ITSM tickets: "yyyy-MM-dd HH:mm:ss" in the configured time zone.
public final class ItsmPropertiesUtil {

    private ItsmPropertiesUtil() {
    }

    /** The date as an ITSM date string in {@code timezone} (an id such as "UTC"; blank is UTC). */
    public static String convertDateToItsmString(Date date, String timezone) {
        TimeZone zone = TimeZone.getTimeZone(StringUtils.isBlank(timezone) ? "UTC" : timezone.trim());
        return FastDateFormat.getInstance(TimeService.DATE_TIME_FORMAT, zone).format(date);
    }

    /**
     * Puts into {@code properties}, for each field of {@code timeOffsets}, the current time plus
     * that many minutes as an ITSM date string; null offsets are skipped.
     */
    public static void fillTimeOffsetProperties(Map<String, Long> timeOffsets, String timezone, Map<String, Object> properties) {
        if (timeOffsets == null) {
            return;
        }
        long now = System.currentTimeMillis();
        timeOffsets.forEach((field, minutes) -> {
            if (minutes != null) {
                properties.put(field, convertDateToItsmString(new Date(now + TimeUnit.MINUTES.toMillis(minutes)), timezone));
            }
        });
    }
}
