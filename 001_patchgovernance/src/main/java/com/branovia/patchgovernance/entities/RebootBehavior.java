/*
 * Reboot behaviour choices; CAN_REBOOT is the only constant defined.
 */
package com.branovia.patchgovernance.entities;

public enum RebootBehavior {
    CAN_REBOOT
}
