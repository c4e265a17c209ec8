package com.branovia.management.schedulers.utils;

/** What a schedule entry belongs to. */
public enum ScheduleEntryType {
    RP_RULE, MAINTENANCE_WINDOW
}
