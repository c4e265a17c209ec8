package com.branovia.patchgovernance.services;

import lombok.Setter;
import lombok.experimental.Accessors;

/** Which lazy associations of a pg computer a read loads before its transaction ends. */
@Setter
@Accessors(chain = true)
public class FetchComputerComponentsCfg {

    boolean parser;
    boolean updateStatuses;
}
