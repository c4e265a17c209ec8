package com.branovia.patchgovernance.entities;

// Where an update was learned from.
public enum OriginType {
    ADVISORY_SOURCE, ENDPOINT, VULNERABILITY_PARSER, WSUS
}
