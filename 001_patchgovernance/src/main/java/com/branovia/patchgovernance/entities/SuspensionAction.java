/*
 * Whether a request puts a suspension in place or lifts it.
 */
package com.branovia.patchgovernance.entities;

public enum SuspensionAction {
    SUSPEND, UNSUSPEND
}
