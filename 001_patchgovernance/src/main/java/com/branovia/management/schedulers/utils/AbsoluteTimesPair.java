package com.branovia.management.schedulers.utils;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** One slot of a schedule as absolute start and end times. */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class AbsoluteTimesPair {
    private final Date start;
    private final Date end;

    public boolean contains(Date time) {
        return !start.after(time) && end.after(time);
    }
}
