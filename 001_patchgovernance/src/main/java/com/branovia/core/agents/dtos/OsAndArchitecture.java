package com.branovia.core.agents.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

/** An operating system (display name) with an architecture name. */
@Data
@Accessors(chain = true)
public class OsAndArchitecture {

    private String os;

    private String architecture;
}
