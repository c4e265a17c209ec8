package com.branovia.patchgovernance.entities;

// State of an update on one endpoint.
public enum EndpointUpdateStatus {
    MISSING, IGNORED_MISSING, VP_MISSING, INSTALLED, SUPERSEDING_INSTALLED, IN_PROGRESS, FAILED
}
