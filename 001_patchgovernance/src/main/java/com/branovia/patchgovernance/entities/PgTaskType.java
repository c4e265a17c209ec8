package com.branovia.patchgovernance.entities;

// Kind of task a plan execution context belongs to.
public enum PgTaskType {
    SYSTEM, USER, USER_SCHEDULED, PRE_PATCH, PATCH, POST_PATCH
}
