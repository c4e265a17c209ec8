package com.branovia.patchgovernance.entities;

// Where an update's status on an endpoint came from.
public enum ComputerUpdateStatusSource {
    ENDPOINT, INSTALLATION, VULNERABILITY_PARSER, WSUS
}
