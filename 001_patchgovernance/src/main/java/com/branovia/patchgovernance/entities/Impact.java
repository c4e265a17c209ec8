/*
 * Impact level of an update, with NORMAL as its only value.
 */
package com.branovia.patchgovernance.entities;

public enum Impact {
    NORMAL
}
