/*
 * Why patching was suspended: by a user, or a pending reboot.
 */
package com.branovia.patchgovernance.entities;

public enum SuspensionReason {
    USER_SUSPENSION, PENDING_REBOOT
}
