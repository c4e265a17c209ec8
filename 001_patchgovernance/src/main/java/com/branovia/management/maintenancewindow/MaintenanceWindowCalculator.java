package com.branovia.management.maintenancewindow;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.schedulers.utils.AbsoluteTimesPair;

import java.util.Date;
import java.util.List;

/**
 * Places a maintenance window against a period: 0 when one of its slots falls in the period,
 * negative when it has no slot left from the period's start on (expired), positive when its next
 * slot starts only after the period (awaiting).
 */
public abstract class MaintenanceWindowCalculator {

    protected MaintenanceWindowService mwService;

    public void setMwService(MaintenanceWindowService mwService) {
        this.mwService = mwService;
    }

    public int isInMaintenanceWindow(MaintenanceWindow mw) {
        Date from = periodStart();
        Date to = periodEnd();
        List<AbsoluteTimesPair> slots = mwService.getAbsoluteTimesSorted(mw, from);
        if (slots.isEmpty()) {
            return -1;
        }
        return slots.get(0).getStart().before(to) || slots.get(0).contains(from) ? 0 : 1;
    }

    protected abstract Date periodStart();

    /** Exclusive end of the period. */
    protected abstract Date periodEnd();
}
