package com.branovia.patchgovernance.execution.entities;

/** Phase of plan execution a workflow state belongs to. */
public enum WorkFlowExecutionType {
    PRE_PATCHING, APPLY_UPDATES, APPLY_UPDATES_PART, POST_PATCHING
}
