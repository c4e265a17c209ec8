/*
 * Splits AIX update identifiers into display fields: OS label, technology level, category, title
 * and a creation time taken from a trailing year-and-week suffix. Every method first calls
 * getAfterTypePos, which skips an optional category prefix ending in a dash, and then reads fixed
 * offsets from there. Take "ML-7200-05-03-2148": the start is 3, the OS label is "AIX 7.2",
 * extractTlSp gives "05-03", extractTl gives "05", getOsTlSp gives "7200-05-03" and the category
 * is "ML".
 */
package com.branovia.patchgovernance.services.advisories;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AixAdvisoryHelperImpl implements AixAdvisoryHelper {


    @Override
    public String buildTitle(String os, String uid) {
        return os + " technical level " + extractTlSp(uid);
    }

    @Override
    public String extractTlSp(String uid) {
        int startPos = getAfterTypePos(uid);
        return uid.substring(startPos + 5, startPos + 10);
    }

    @Override
    public String extractCategory(String uid) {
        int typeEndPos = getAfterTypePos(uid);
        // A start of 0 (an identifier that begins with a digit, or has no dash) gives an empty
        // category; otherwise the text before the first dash is returned.
        return typeEndPos == 0 ? "" : uid.substring(0, typeEndPos - 1);
    }

    @Override
    public String extractReadableOs(String uid) {
        int startPos = getAfterTypePos(uid);
        return "AIX "+ uid.substring(startPos, startPos + 1) + "." + uid.substring(startPos + 1, startPos + 2);
    }

    @Override
    public String extractTl(String uid) {
        int startPos = getAfterTypePos(uid);
        return uid.substring(startPos + 5, startPos + 7);
    }

    @Override
    public String extractTime(String uid, org.slf4j.Logger log) {
        int startPos = getAfterTypePos(uid);
        // Identifiers shorter than the start plus 15 characters have no year-week suffix and yield
        // null rather than a time.
        if (uid.length() < startPos + 15) {
            return null;
        }
        try {
            String yearAndWeek = uid.substring(uid.lastIndexOf("-") + 1);
            int year = Integer.parseInt(yearAndWeek.substring(0, 2));
            // The two digits after the last dash are the year since 2000 and the rest are the week
            // number, made zero-based: "2148" gives year 21 and index 47, which adds 47 weeks to
            // January 1 and steps back to that week's Monday.
            int week = Integer.parseInt(yearAndWeek.substring(2)) - 1;

            LocalDate firstOfJan = YearMonth.of(2000 + year, Month.JANUARY).atDay(1);
            // Week 1 returns January 1 itself, without the Monday adjustment applied to later
            // weeks.
            if (week == 0) {
                return firstOfJan.toString() + " 00:00:00";
            }

            LocalDate weekShift = firstOfJan.plus(week, ChronoUnit.WEEKS);
            LocalDate weekStart = weekShift.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));

            return weekStart.toString() + " 00:00:00";
        } catch (Exception e) {
            if (log != null) {
                log.error("Error extracting time from : " + uid + ", setting current time", e);
            }
            // Any parse failure falls back to the current time in the same "yyyy-MM-dd HH:mm:ss"
            // format, so callers always receive a string here.
            return DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        }
    }

    @Override
    public String getOsTlSp(String uid) {
        int startPos = getAfterTypePos(uid);
        return uid.substring(startPos, startPos + 10);
    }

    @Override
    public String extractPureUid(String uid) {
        int startPos = getAfterTypePos(uid);
        return uid.substring(startPos);
    }

    private int getAfterTypePos(String uid) {
        // A leading digit means there is no category prefix. Otherwise the start is just past the
        // first dash, and it is 0 when no dash exists, because indexOf returns -1.
        return Character.isDigit(uid.charAt(0)) ? 0 : uid.indexOf("-") + 1;
    }
}
