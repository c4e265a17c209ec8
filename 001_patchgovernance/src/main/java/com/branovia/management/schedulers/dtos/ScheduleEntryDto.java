package com.branovia.management.schedulers.dtos;

import com.branovia.management.schedulers.utils.RepeatTypeEnum;
import com.branovia.management.schedulers.utils.ScheduleEntryType;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/** A schedule entry as the REST API shows it; times are epoch milliseconds. */
@Data
@Accessors(chain = true)
public class ScheduleEntryDto {
    private Long id;
    private ScheduleEntryType type;
    private RepeatTypeEnum repeatType;
    private Long startTime;
    private Long endTime;
    /** Slot length in minutes. */
    private Integer duration;
    private Integer repeatEvery;
    private List<String> daysOfWeek;
    private String timeZone;
    private Long nextSlotStart;
    private Long nextSlotEnd;
    private String readable;
}
