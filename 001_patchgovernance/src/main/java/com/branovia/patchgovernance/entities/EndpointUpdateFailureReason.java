package com.branovia.patchgovernance.entities;

// Why an install or removal of an update on an endpoint failed.
public enum EndpointUpdateFailureReason {
    DOWNLOAD_FAILED, INSTALL_FAILED, REMOVE_FAILED, REMOVE_MISMATCH, EXECUTION_FAILED, TIMEOUT, NO_NEW_PATCHING
}
