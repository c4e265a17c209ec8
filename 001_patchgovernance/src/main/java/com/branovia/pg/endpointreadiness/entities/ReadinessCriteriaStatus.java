package com.branovia.pg.endpointreadiness.entities;

/** Result of one patching-readiness check on an endpoint. */
public enum ReadinessCriteriaStatus {
    READY,
    NOT_READY
}
