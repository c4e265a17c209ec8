package com.branovia.model.shared;

/** State of the hypervisor guest tools on a virtual endpoint. */
public enum VmToolsStatus {
    OK, OLD, NOT_INSTALLED, NOT_RUNNING, UNKNOWN
}
