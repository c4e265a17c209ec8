package com.branovia.patchgovernance.execution.entities;

/** Outcome of a workflow execution on a computer. */
public enum ResultStatus {
    OK, FAILED, FAILED_PARTIALLY, CANCELLED
}
