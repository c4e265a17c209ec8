/*
 * Persists one schedule definition and answers questions about it without using the repository:
 * the zone it is read in, its duration and repeat step with defaults for null, and a one-line text
 * for people. The scheduling service reads the start, end, repeat and day fields to walk the
 * slots. It writes back nextSlotStart, the only field here that is computed rather than entered.
 * Equality and hash are built from the same normalized definition fields, so an entry keeps its
 * place in a hash set when only its id or next slot start changes.
 */
package com.branovia.management.schedulers.entities;

import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.model.BaseEntity;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A repeating schedule: slots of {@code duration} minutes starting at the wall-clock time of
 * {@code startTime} in the entry's time zone, repeated by {@code repeatType} every
 * {@code repeatEvery} days/weeks/months, with no slot starting after {@code endTime}.
 * Equality is by the schedule definition (not id or next slot), so a changed schedule is told
 * apart from an unchanged one.
 */
@Entity
@Table(name = "schedule_entry")
@Getter
@Setter
@Accessors(chain = true)
public class ScheduleEntry extends BaseEntity {

    /**
     * Used for both start and end in toReadableString: day, short month name, four-digit year and
     * 24-hour time. MMM takes month names from the JVM's default locale.
     */
    public static final DateTimeFormatter READABLE = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm");

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "schedule_entry_seq")
    @SequenceGenerator(name = "schedule_entry_seq", sequenceName = "schedule_entry_seq", allocationSize = 1)
    private Long id;

    @Enumerated(EnumType.STRING)
    private ScheduleEntryType type;

    @Enumerated(EnumType.STRING)
    private RepeatTypeEnum repeatType = RepeatTypeEnum.once;

    private Date startTime;

    private Date endTime;

    /** Slot length in minutes. */
    private Integer duration;

    private Integer repeatEvery = 1;

    /** Comma-separated java.time.DayOfWeek names for weekly entries, e.g. "MONDAY,FRIDAY". */
    private String daysOfWeek;

    private String timeZone;

    private Date nextSlotStart;

    /**
     * A given zone id wins over the entry's own, and with neither the JVM default zone is used.
     * ZoneId.of throws for an unknown id, so a bad stored timeZone makes every slot lookup and the
     * readable text fail.
     */
    public ZoneId zoneOr(String otherZone) {
        String zone = otherZone != null ? otherZone : timeZone;
        return zone == null ? ZoneId.systemDefault() : ZoneId.of(zone);
    }

    public int durationMinutes() {
        // Null counts as zero minutes, which gives slots whose end equals their start.
        return duration == null ? 0 : duration;
    }

    public int repeatEveryOrOne() {
        // Null, zero or negative steps count as one, so the slot walk always moves forward. equals
        // and hashCode use this value too, so null and 1 are the same schedule.
        return repeatEvery == null || repeatEvery < 1 ? 1 : repeatEvery;
    }

    /**
     * Reads the entry in its own zone; a missing start shows as "?" and a null repeat type as
     * once. Example: weekly, repeatEvery 2, daysOfWeek "MONDAY,FRIDAY", duration 60 reads "Every 2
     * week(s) on MONDAY,FRIDAY from <start>, duration 60 min", then the until part if any, then
     * the zone id in brackets.
     */
    public String toReadableString() {
        ZoneId zone = zoneOr(null);
        String start = startTime == null ? "?" : READABLE.format(startTime.toInstant().atZone(zone));
        StringBuilder sb = new StringBuilder();
        RepeatTypeEnum repeat = repeatType == null ? RepeatTypeEnum.once : repeatType;
        switch (repeat) {
            case allTime:
                sb.append("All the time from ").append(start);
                break;
            case once:
                sb.append("Once at ").append(start);
                break;
            case daily:
                sb.append("Every ").append(repeatEveryOrOne()).append(" day(s) from ").append(start);
                break;
            case weekly:
                sb.append("Every ").append(repeatEveryOrOne()).append(" week(s)");
                if (daysOfWeek != null && !daysOfWeek.isEmpty()) {
                    sb.append(" on ").append(daysOfWeek);
                }
                sb.append(" from ").append(start);
                break;
            case monthly:
                sb.append("Every ").append(repeatEveryOrOne()).append(" month(s) from ").append(start);
                break;
        }
        // An allTime slot runs up to the end time or without end, so a duration would mean
        // nothing.
        if (repeat != RepeatTypeEnum.allTime) {
            sb.append(", duration ").append(durationMinutes()).append(" min");
        }
        if (endTime != null) {
            sb.append(", until ").append(READABLE.format(endTime.toInstant().atZone(zone)));
        }
        return sb.append(" (").append(zone.getId()).append(')').toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScheduleEntry)) {
            return false;
        }
        // getters, as the other side may be a lazy proxy
        ScheduleEntry that = (ScheduleEntry) o;
        // Dates are compared as millis and repeatEvery after normalization. id and nextSlotStart
        // are left out, so recomputing the next slot never makes two entries unequal.
        return type == that.getType() && repeatType == that.getRepeatType()
                && Objects.equals(millis(startTime), millis(that.getStartTime()))
                && Objects.equals(millis(endTime), millis(that.getEndTime()))
                && Objects.equals(duration, that.getDuration())
                && repeatEveryOrOne() == that.repeatEveryOrOne()
                && Objects.equals(daysOfWeek, that.getDaysOfWeek())
                && Objects.equals(timeZone, that.getTimeZone());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the values equals compares, in the same normalized form, so equal entries
        // always hash alike.
        return Objects.hash(type, repeatType, millis(startTime), millis(endTime), duration, repeatEveryOrOne(), daysOfWeek, timeZone);
    }

    /** Dates loaded by JPA are Timestamps, which never equal a plain Date: compare by millis. */
    public static Long millis(Date date) {
        return date == null ? null : date.getTime();
    }

    @Override
    public String toString() {
        // Built only from id and the readable text, so printing loads no associations.
        return "ScheduleEntry{id=" + id + ", " + toReadableString() + "}";
    }
}
