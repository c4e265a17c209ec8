/*
 * Converts schedule entries to and from DTOs: times cross as epoch milliseconds, and days of week
 * are a comma-separated string in the entity but a list in the DTO. toDto can replace the stored
 * next slot start with one computed by ScheduleEntryService, limited by a horizon in days.
 */
package com.branovia.management.schedulers.converters;

import static com.branovia.management.schedulers.entities.ScheduleEntry.millis;

import com.branovia.core.time.services.TimeService;
import com.branovia.management.schedulers.dtos.ScheduleEntryDto;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduleEntryConverter {

    @Autowired
    private ScheduleEntryService scheduleEntryService;

    @Autowired
    private TimeService timeService;

    /**
     * With {@code withNextSlot} the DTO gets the slot that is open at, or next after, {@code from}
     * (now when null), looked for only within {@code horizonDays} (no limit when negative).
     */
    public ScheduleEntryDto toDto(ScheduleEntry entry, boolean withNextSlot, Date from, float horizonDays) {
        // Days are split on commas with any surrounding spaces, so "MON, TUE" becomes [MON, TUE];
        // null or blank gives null. The stored next slot start is copied first and may be
        // overwritten below.
        ScheduleEntryDto dto = new ScheduleEntryDto()
                .setId(entry.getId())
                .setType(entry.getType())
                .setRepeatType(entry.getRepeatType())
                .setStartTime(millis(entry.getStartTime()))
                .setEndTime(millis(entry.getEndTime()))
                .setDuration(entry.getDuration())
                .setRepeatEvery(entry.getRepeatEvery())
                .setDaysOfWeek(entry.getDaysOfWeek() == null || entry.getDaysOfWeek().isBlank() ? null
                        : Arrays.asList(entry.getDaysOfWeek().split("\\s*,\\s*")))
                .setTimeZone(entry.getTimeZone())
                .setNextSlotStart(millis(entry.getNextSlotStart()))
                .setReadable(entry.toReadableString());
        // Without withNextSlot the DTO keeps the stored next slot start and has no slot end.
        if (withNextSlot) {
            Date start = from == null ? timeService.readCurrentDate() : from;
            AbsoluteTimesPair slot = scheduleEntryService.firstSlotEndingAfter(entry, null, start);
            // The slot start is measured from the search start: with horizonDays 1.5 the limit is
            // 129,600,000 ms, so a slot starting two days later is dropped and the stored value
            // stays. A slot already open starts before the search start, so its difference is
            // negative and it always passes.
            if (slot != null && (horizonDays < 0
                    || slot.getStart().getTime() - start.getTime() <= (long) (horizonDays * TimeUnit.DAYS.toMillis(1)))) {
                dto.setNextSlotStart(slot.getStart().getTime()).setNextSlotEnd(slot.getEnd().getTime());
            }
        }
        return dto;
    }

    /**
     * A new, unsaved entry from the DTO (the DTO id is not taken: a changed schedule is stored as a
     * new entry); the next slot start is computed later by the service.
     */
    public ScheduleEntry toEntity(ScheduleEntryDto dto) {
        // The id and next slot start are left unset, so saving creates a new row.
        ScheduleEntry entry = new ScheduleEntry()
                .setType(dto.getType())
                .setStartTime(date(dto.getStartTime()))
                .setEndTime(date(dto.getEndTime()))
                .setDuration(dto.getDuration())
                .setDaysOfWeek(join(dto.getDaysOfWeek()))
                .setTimeZone(dto.getTimeZone());
        // Copied only when present, so a null in the DTO does not overwrite what the new entity
        // already holds; the same holds for repeatEvery.
        if (dto.getRepeatType() != null) {
            entry.setRepeatType(dto.getRepeatType());
        }
        if (dto.getRepeatEvery() != null) {
            entry.setRepeatEvery(dto.getRepeatEvery());
        }
        return entry;
    }

    private static String join(List<String> days) {
        // Trims and upper-cases each day, e.g. [" mon", "Tue "] becomes "MON,TUE"; a null or empty
        // list gives null.
        return days == null || days.isEmpty() ? null
                : days.stream().map(d -> d.trim().toUpperCase()).collect(Collectors.joining(","));
    }

    private static Date date(Long millis) {
        return millis == null ? null : new Date(millis);
    }
}
