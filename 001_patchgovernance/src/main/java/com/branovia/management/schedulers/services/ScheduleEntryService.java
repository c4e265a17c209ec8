/*
 * Computes the slots of a ScheduleEntry from its definition and keeps the stored nextSlotStart in
 * step with the clock given by TimeService. calcNextSlot and updateEntryWithNextSlot look for the
 * first slot starting at or after a time, while firstSlotEndingAfter also accepts a slot that is
 * still running. Both lookups go through find, which handles once and allTime directly, daily and
 * monthly by stepping whole units from the start, and weekly through findWeekly over the chosen
 * weekdays. A walk stops with null at the entry's end time or after MAX_STEPS slots, counted as
 * weeks for weekly.
 */
package com.branovia.management.schedulers.services;

import static com.branovia.management.schedulers.entities.ScheduleEntry.millis;

import com.branovia.core.time.services.TimeService;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.repositories.ScheduleEntryRepository;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;
import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Schedule entries: their slots computed from the schedule, and their stored next slot start. */
@Service
public class ScheduleEntryService {

    /** End of an allTime slot that has no end time. */
    public static final Date FAR_FUTURE = Date.from(ZonedDateTime.of(9999, 12, 31, 0, 0, 0, 0, ZoneId.of("UTC")).toInstant());

    /** Upper bound of slots walked for one lookup, so a malformed schedule cannot loop forever. */
    private static final int MAX_STEPS = 100_000;

    @Autowired
    private ScheduleEntryRepository repository;

    @Autowired
    private TimeService timeService;

    @PermitAll
    @Transactional(readOnly = true)
    public List<ScheduleEntry> findAllByNextSlotStartBeforeAndType(Date date, ScheduleEntryType type) {
        return repository.findAllByNextSlotStartBeforeAndType(date, type);
    }

    /** The nearest stored next slot start at or after the date, or null when none is due any more. */
    @PermitAll
    @Transactional(readOnly = true)
    public Date findScheduleEntryByNearestNextSlotStartAndType(Date date, ScheduleEntryType type) {
        return repository.findFirstByNextSlotStartGreaterThanEqualAndTypeOrderByNextSlotStartAsc(date, type)
                .map(ScheduleEntry::getNextSlotStart)
                .orElse(null);
    }

    @PermitAll
    @Transactional
    public ScheduleEntry saveUnconditionally(ScheduleEntry entry) {
        // Saves the entity as given without recomputing nextSlotStart, so that field must be
        // brought up to date first, for example with updateEntryWithNextSlot.
        return repository.save(entry);
    }

    /**
     * The first slot starting at or after {@code from} in the entry's own zone; a pair of nulls when
     * the schedule has no further slot.
     */
    public AbsoluteTimesPair calcNextSlot(ScheduleEntry entry, Date from) {
        // A null zone means the entry's own zone, then the JVM default. For allTime the single
        // slot matches only when its start is not before from, so an entry that is already running
        // gets a null next slot.
        AbsoluteTimesPair slot = firstSlotStartingAtOrAfter(entry, null, from);
        return slot == null ? new AbsoluteTimesPair(null, null) : slot;
    }

    /** Sets the next slot start from now; true when it changed. A null entry changes nothing. */
    public boolean updateEntryWithNextSlot(ScheduleEntry entry) {
        if (entry == null) {
            return false;
        }
        Date next = calcNextSlot(entry, timeService.readCurrentDate()).getStart();
        // Compared as millis because a loaded value is a Timestamp. Two nulls count as unchanged,
        // so a schedule that has run out reports a change only once.
        if (Objects.equals(millis(next), millis(entry.getNextSlotStart()))) {
            return false;
        }
        // Only the entity object changes; nothing here calls the repository.
        entry.setNextSlotStart(next);
        return true;
    }

    /** The slot that contains {@code from} or, failing that, the first one after it; null if none. */
    public AbsoluteTimesPair firstSlotEndingAfter(ScheduleEntry entry, String zone, Date from) {
        // Example: for a daily 60-minute slot at 10:00 and from at 10:30, this returns that same
        // day's slot, because its end at 11:00 is after from.
        return find(entry, entry.zoneOr(zone), slot -> slot.getEnd().after(from), from);
    }

    public AbsoluteTimesPair firstSlotStartingAtOrAfter(ScheduleEntry entry, String zone, Date from) {
        // Here a slot that has already begun is skipped. For the daily 10:00 slot and from at
        // 10:30, this returns the next day's slot.
        return find(entry, entry.zoneOr(zone), slot -> !slot.getStart().before(from), from);
    }

    /**
     * Walks the slots in start order from a little before {@code from} and returns the first one
     * matching; stops after the end time.
     */
    private AbsoluteTimesPair find(ScheduleEntry entry, ZoneId zone, Predicate<AbsoluteTimesPair> match, Date from) {
        // Without a start there is nothing to place slots from.
        if (entry.getStartTime() == null) {
            return null;
        }
        // Slots keep the start's wall-clock time in this zone. Across a daylight-saving change,
        // two daily slots are therefore not exactly 24 hours apart.
        ZonedDateTime first = entry.getStartTime().toInstant().atZone(zone);
        Date endTime = entry.getEndTime();
        RepeatTypeEnum repeat = entry.getRepeatType() == null ? RepeatTypeEnum.once : entry.getRepeatType();
        if (repeat == RepeatTypeEnum.allTime) {
            // The single allTime slot is not walked; a missing end time becomes FAR_FUTURE.
            AbsoluteTimesPair slot = new AbsoluteTimesPair(entry.getStartTime(), endTime == null ? FAR_FUTURE : endTime);
            return match.test(slot) ? slot : null;
        }
        long minutes = entry.durationMinutes();
        int every = entry.repeatEveryOrOne();
        // Beginning one duration before from lets the walk reach a slot that started earlier but
        // still runs, which firstSlotEndingAfter needs.
        ZonedDateTime fromZoned = from.toInstant().atZone(zone).minusMinutes(minutes);
        if (repeat == RepeatTypeEnum.weekly) {
            return findWeekly(entry, first, fromZoned, every, minutes, endTime, match);
        }
        ChronoUnit unit = repeat == RepeatTypeEnum.daily ? ChronoUnit.DAYS : ChronoUnit.MONTHS;
        long k = 0;
        // A once entry has a single candidate. For the others, skipping ahead only makes sense
        // when from lies after the first start.
        if (repeat != RepeatTypeEnum.once && fromZoned.isAfter(first)) {
            // between counts whole units, dividing by every gives the repeats already passed, and
            // one less steps back a period to make up for truncation. Example: daily, every 2,
            // start day 1 at 10:00, duration 60, from day 10 at 10:30. fromZoned is day 10 at
            // 9:30, which is 8 whole days; 8/2-1 = 3, so the walk tries days 7, 9 and 11, and the
            // start-at-or-after lookup returns day 11.
            k = Math.max(0, unit.between(first, fromZoned) / every - 1);
        }
        for (int steps = 0; steps < MAX_STEPS; steps++, k++) {
            // Each start is computed from the first one, not from the previous one. A monthly
            // start on the 31st falls back to a shorter month's last day without drifting in the
            // months after it.
            ZonedDateTime start = repeat == RepeatTypeEnum.once ? first : first.plus(k * every, unit);
            // Starts only grow, so the first one past the end time ends the search. A slot
            // starting exactly at the end time is still used.
            if (endTime != null && start.toInstant().isAfter(endTime.toInstant())) {
                return null;
            }
            AbsoluteTimesPair slot = slot(start, minutes);
            if (match.test(slot)) {
                return slot;
            }
            // A once entry has only its first slot.
            if (repeat == RepeatTypeEnum.once) {
                return null;
            }
        }
        return null;
    }

    private AbsoluteTimesPair findWeekly(ScheduleEntry entry, ZonedDateTime first, ZonedDateTime fromZoned, int every,
                                         long minutes, Date endTime, Predicate<AbsoluteTimesPair> match) {
        TreeSet<DayOfWeek> days = daysOf(entry, first);
        // Monday of the first start's week, at the start's time of day; each weekday is an offset
        // from it.
        ZonedDateTime weekStart = first.minusDays(first.getDayOfWeek().getValue() - 1L);
        long w = 0;
        if (fromZoned.isAfter(weekStart)) {
            // Same skip-ahead as in find, counted in whole weeks from that Monday and stepping
            // back one period for truncation.
            w = Math.max(0, ChronoUnit.WEEKS.between(weekStart, fromZoned) / every - 1);
        }
        for (int steps = 0; steps < MAX_STEPS; steps++, w++) {
            ZonedDateTime week = weekStart.plusWeeks(w * every);
            // The TreeSet runs Monday to Sunday, so starts within a week come in time order and
            // the end-time check can stop the walk.
            for (DayOfWeek day : days) {
                ZonedDateTime start = week.plusDays(day.getValue() - 1L);
                // Weekdays of the first week that fall before the first start are not slots, for
                // example the Monday of a week whose first start is on a Wednesday.
                if (start.isBefore(first)) {
                    continue;
                }
                if (endTime != null && start.toInstant().isAfter(endTime.toInstant())) {
                    return null;
                }
                AbsoluteTimesPair slot = slot(start, minutes);
                if (match.test(slot)) {
                    return slot;
                }
            }
        }
        return null;
    }

    private static TreeSet<DayOfWeek> daysOf(ScheduleEntry entry, ZonedDateTime first) {
        TreeSet<DayOfWeek> days = new TreeSet<>();
        if (entry.getDaysOfWeek() != null && !entry.getDaysOfWeek().isBlank()) {
            // Names are split at commas with any spaces around them, then upper-cased;
            // DayOfWeek.valueOf throws on any other word. Repeated names collapse in the set.
            days.addAll(Arrays.stream(entry.getDaysOfWeek().split("\\s*,\\s*"))
                    .filter(s -> !s.isEmpty())
                    .map(s -> DayOfWeek.valueOf(s.trim().toUpperCase()))
                    .collect(Collectors.toList()));
        }
        if (days.isEmpty()) {
            // With no days given, the schedule repeats on the weekday of its first start.
            days.add(first.getDayOfWeek());
        }
        return days;
    }

    private static AbsoluteTimesPair slot(ZonedDateTime start, long minutes) {
        // The end is the start plus the duration in local time.
        return new AbsoluteTimesPair(Date.from(start.toInstant()), Date.from(start.plusMinutes(minutes).toInstant()));
    }
}
