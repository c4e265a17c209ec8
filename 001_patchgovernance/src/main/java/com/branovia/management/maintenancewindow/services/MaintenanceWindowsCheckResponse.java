package com.branovia.management.maintenancewindow.services;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Whether patching may run now, and until when: {@code slotEnd} is the end of the open slot, null
 * when no window limits the run (windows ignored, or none assigned and none required) or when not
 * in a slot.
 */
@Getter
@AllArgsConstructor
@ToString
public class MaintenanceWindowsCheckResponse {
    private final boolean okToRun;
    private final Date slotEnd;
}
