package com.branovia.utils;

import lombok.Data;
import lombok.experimental.Accessors;

// A computer as an ITSM configuration item of a ticket, with its maintenance window slot.
@Data
@Accessors(chain = true)
public class ComputerConfigurationItem {
    private String name;
    private String startTime;
    private String endTime;
}
