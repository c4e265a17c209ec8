package com.branovia.management.schedulers.utils;

/** How a schedule entry repeats; allTime is one slot open from its start on (until its end time, if any). */
public enum RepeatTypeEnum {
    once, daily, weekly, monthly, allTime
}
