package com.branovia.model;

// State of a computer group, and of a computer's membership in it.
public enum GroupStatus {
    READY, SYNCHRONIZING, DELETING
}
