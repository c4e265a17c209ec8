package com.branovia.model;

import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

// Hardware facts the endpoint agent last reported.
@Embeddable
@Getter
@Setter
public class HardwareState {

    private Boolean lowDiskSpace;

    /** Boot time of the machine, epoch milliseconds. */
    private Long machineStartTime;

    public boolean isLowDiskSpace() {
        return Boolean.TRUE.equals(lowDiskSpace);
    }
}
