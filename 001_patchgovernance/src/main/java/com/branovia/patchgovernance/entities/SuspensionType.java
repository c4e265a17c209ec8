/*
 * Kinds of suspension: over a span of dates, or skipping the next one.
 */
package com.branovia.patchgovernance.entities;

public enum SuspensionType {
    BETWEEN_DATES, SKIP_NEXT
}
