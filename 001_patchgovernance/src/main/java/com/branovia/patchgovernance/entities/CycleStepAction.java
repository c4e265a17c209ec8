package com.branovia.patchgovernance.entities;

/** What a cycle step does with the plan's approved updates. */
public enum CycleStepAction {
    APPLY
}
