package com.branovia.patchgovernance.entities;

/** Change asked for the updates of a plan. */
public enum RemediationAction {
    ADD, CHANGE, REMOVE
}
