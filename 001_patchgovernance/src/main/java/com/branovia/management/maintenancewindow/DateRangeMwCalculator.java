package com.branovia.management.maintenancewindow;

import java.util.Date;

/** The period is a date range: in a window when one of its slots overlaps the range. */
public class DateRangeMwCalculator extends MaintenanceWindowCalculator {

    private final Date start;
    private final Date end;

    public DateRangeMwCalculator(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    @Override
    protected Date periodStart() {
        return start;
    }

    @Override
    protected Date periodEnd() {
        return end;
    }
}
