package com.branovia.model.shared;

/** Power state of an endpoint. */
public enum EndpointServerPowerState {
    ON, OFF, SUSPENDED, UNKNOWN
}
