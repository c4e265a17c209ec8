package com.branovia.management.maintenancewindow.dtos;

/** What to do with a maintenance window on a set of computers. */
public enum MaintenanceWindowActions {
    ASSIGN, UNASSIGN
}
