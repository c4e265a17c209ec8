package com.branovia.model.shared;

/** Whether the hypervisor guest tools run on a virtual endpoint. */
public enum VmToolsRunningStatus {
    RUNNING, NOT_RUNNING, UNKNOWN
}
