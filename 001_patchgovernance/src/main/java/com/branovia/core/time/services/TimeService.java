package com.branovia.core.time.services;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.stereotype.Service;

/** The server's clock, and date formatting and parsing in a given time zone. */
@Service
public class TimeService {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public Date readCurrentDate() {
        return new Date(readCurrentTimeMs());
    }

    public long readCurrentTimeMs() {
        return System.currentTimeMillis();
    }

    /** The date as "yyyy-MM-dd HH:mm:ss" in the time zone (UTC when none or unknown). */
    public String dateToStringWithTimeZone(Date date, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        format.setTimeZone(toTimeZone(timeZone));
        return format.format(date);
    }

    /**
     * Parses the text in the time zone with the first of the formats that reads all of it;
     * null when none does.
     */
    public Date dateToStringWithTimeZoneAndFormats(String text, String timeZone, String[] formats) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : formats) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(toTimeZone(timeZone));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(trimmed, position);
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }

    private static TimeZone toTimeZone(String timeZone) {
        return timeZone == null ? TimeZone.getTimeZone("UTC") : TimeZone.getTimeZone(timeZone);
    }
}
