package com.branovia.patchgovernance.entities;

// Severity of an update, as the advisory sources and WSUS name it (stored by name).
public enum UpdateSeverity {
    CRITICAL, HIGH, IMPORTANT, MODERATE, MEDIUM, LOW, NEGLIGIBLE, UNSPECIFIED
}
