package com.branovia.management.maintenancewindow.entities;

/** Where a maintenance window is defined: here (editable) or imported from an outside system. */
public enum MaintenanceWindowSource {
    INTERNAL, EXTERNAL
}
