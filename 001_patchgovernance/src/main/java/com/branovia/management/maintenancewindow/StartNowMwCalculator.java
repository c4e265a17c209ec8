package com.branovia.management.maintenancewindow;

import java.util.Date;

/** The period is the current moment: in a window only when one of its slots is open now. */
public class StartNowMwCalculator extends MaintenanceWindowCalculator {

    @Override
    protected Date periodStart() {
        return mwService.now();
    }

    @Override
    protected Date periodEnd() {
        return periodStart();
    }
}
