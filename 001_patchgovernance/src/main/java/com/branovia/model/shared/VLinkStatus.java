package com.branovia.model.shared;

/** Whether the endpoint agent is installed. */
public enum VLinkStatus {
    INSTALLED, NOT_INSTALLED
}
