/*
 * Life-cycle states of a sequence plan, stored by constant name.
 */
package com.branovia.patchgovernance.entities;

public enum SequencePlanStatus {
    NEW, ACTIVE, COMPLETED, CANCELLED
}
