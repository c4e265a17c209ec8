package com.branovia.model.shared;

/** Kind of machine an endpoint runs on. */
public enum MachineType {
    PHYSICAL, VIRTUAL, CLOUD, UNKNOWN
}
