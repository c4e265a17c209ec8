package com.branovia.management.maintenancewindow.services;

import static com.branovia.management.schedulers.entities.ScheduleEntry.millis;

import com.branovia.core.time.services.TimeService;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;
import com.branovia.management.maintenancewindow.repositories.MaintenanceWindowRepository;
import com.branovia.management.maintenancewindow.repositories.ScheduleTimeRepository;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;
import com.branovia.properties.BranoviaProperties;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Maintenance windows: their slots computed from their schedule entries, and the check whether patching may run now. */
@Service
public class MaintenanceWindowService {

    @Autowired
    private MaintenanceWindowRepository maintenanceWindowRepository;

    @Autowired
    private ScheduleTimeRepository scheduleTimeRepository;

    @Autowired
    private ScheduleEntryService scheduleEntryService;

    @Autowired
    private TimeService timeService;

    @Autowired
    private BranoviaProperties properties;

    /** Null for a null id; an unknown id throws EntityNotFoundException. */
    @PermitAll
    @Transactional(readOnly = true)
    public MaintenanceWindow getMaintenanceWindow(Long id) {
        if (id == null) {
            return null;
        }
        return maintenanceWindowRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Maintenance window " + id + " not found"));
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<ScheduleTime> getScheduleTimes(MaintenanceWindow mw) {
        return scheduleTimeRepository.findByMaintenanceWindow(mw);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public long countScheduleTimesByMaintenanceWindow(MaintenanceWindow mw) {
        return scheduleTimeRepository.countByMaintenanceWindow(mw);
    }

    /**
     * For each schedule entry of the window its slot open at {@code from} or else its next one,
     * earliest start first. Empty when the window has no further slots.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public LinkedList<AbsoluteTimesPair> getAbsoluteTimesSorted(MaintenanceWindow mw, Date from) {
        return getScheduleTimes(mw).stream()
                .map(ScheduleTime::getScheduleEntry)
                .filter(Objects::nonNull)
                .map(entry -> scheduleEntryService.firstSlotEndingAfter(entry, mw.getTimeZone(), from))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(AbsoluteTimesPair::getStart).thenComparing(AbsoluteTimesPair::getEnd))
                .collect(Collectors.toCollection(LinkedList::new));
    }

    /** "dd-MMM-yyyy HH:mm - dd-MMM-yyyy HH:mm zone" per slot, read in the given zone (the server's when null). */
    public List<String> convertToReadableStrings(String timeZone, List<AbsoluteTimesPair> slots) {
        ZoneId zone = timeZone == null || timeZone.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(timeZone);
        return slots.stream()
                .map(s -> ScheduleEntry.READABLE.format(s.getStart().toInstant().atZone(zone)) + " - "
                        + ScheduleEntry.READABLE.format(s.getEnd().toInstant().atZone(zone)) + " " + zone.getId())
                .collect(Collectors.toList());
    }

    /**
     * Sets the window's next slot to the one open now or else the next one (both null when there is
     * none), when the stored one has ended or differs; true when it changed.
     */
    @PermitAll
    @Transactional
    public boolean updateNextTimeSlotIfNeeded(MaintenanceWindow mw) {
        Date now = timeService.readCurrentDate();
        List<AbsoluteTimesPair> slots = getAbsoluteTimesSorted(mw, now);
        Date start = slots.isEmpty() ? null : slots.get(0).getStart();
        Date end = slots.isEmpty() ? null : slots.get(0).getEnd();
        if (Objects.equals(millis(start), millis(mw.getNextTimeSlotStart()))
                && Objects.equals(millis(end), millis(mw.getNextTimeSlotEnd()))) {
            return false;
        }
        mw.setNextTimeSlotStart(start).setNextTimeSlotEnd(end);
        maintenanceWindowRepository.save(mw);
        return true;
    }

    /**
     * Brings every window's next slot up to date; returns the ids of the windows whose slot changed
     * or whose slot opened after {@code since}, i.e. those whose computers need their window state
     * recomputed.
     */
    @PermitAll
    @Transactional
    public List<Long> refreshNextTimeSlots(Date since) {
        Date now = timeService.readCurrentDate();
        List<Long> changed = new ArrayList<>();
        for (MaintenanceWindow mw : maintenanceWindowRepository.findAll()) {
            Date previousStart = mw.getNextTimeSlotStart();
            boolean slotChanged = updateNextTimeSlotIfNeeded(mw);
            boolean opened = since != null && previousStart != null && previousStart.after(since) && !previousStart.after(now);
            if (slotChanged || opened) {
                changed.add(mw.getId());
            }
        }
        return changed;
    }

    /**
     * OK to run when windows are ignored; without a window, when none is required (deploy on
     * missing); with one, when one of its slots is open now.
     */
    @PermitAll
    @Transactional(readOnly = true)
    public MaintenanceWindowsCheckResponse isInMaintenanceWindow(MaintenanceWindow mw) {
        return isInMaintenanceWindow(mw, timeService.readCurrentDate());
    }

    @PermitAll
    @Transactional(readOnly = true)
    public MaintenanceWindowsCheckResponse isInMaintenanceWindow(MaintenanceWindow mw, Date at) {
        if (Boolean.TRUE.equals(properties.getMaintenanceWindowsIgnore())) {
            return new MaintenanceWindowsCheckResponse(true, null);
        }
        if (mw == null) {
            return new MaintenanceWindowsCheckResponse(Boolean.TRUE.equals(properties.getMaintenanceWindowsDeployOnMissing()), null);
        }
        Date slotEnd = getAbsoluteTimesSorted(mw, at).stream()
                .filter(slot -> slot.contains(at))
                .map(AbsoluteTimesPair::getEnd)
                .max(Comparator.naturalOrder())
                .orElse(null);
        return new MaintenanceWindowsCheckResponse(slotEnd != null, slotEnd);
    }

    /** An emergency plan runs in its emergency window when it has one, otherwise in the computer's own window. */
    @PermitAll
    @Transactional(readOnly = true)
    public MaintenanceWindowsCheckResponse getMaintenanceWindowResponse(boolean emergencyPlan, MaintenanceWindow emergencyMw,
                                                                        MaintenanceWindow computerMw) {
        return isInMaintenanceWindow(emergencyPlan && emergencyMw != null ? emergencyMw : computerMw);
    }

    public Date now() {
        return timeService.readCurrentDate();
    }
}
