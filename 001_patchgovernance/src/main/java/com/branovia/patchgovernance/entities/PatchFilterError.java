/*
 * Embedded validation error of one field of a patch filter, kept in the filter's error table.
 */
package com.branovia.patchgovernance.entities;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** A validation error of one field of a patch filter. */
@Embeddable
@Getter
@Setter
@EqualsAndHashCode
@Accessors(chain = true)
public class PatchFilterError {

    /**
     * Equality over both fields lets PatchFilter's error set keep only one copy of each identical
     * error.
     */
    private String filterName;

    @Column(length = 2000)
    private String error;

    public String toSimpleString() {
        // A filterName of "Severity" with the error "unknown value" gives "Severity: unknown
        // value"; with a null or empty name only the error is returned.
        return filterName == null || filterName.isEmpty() ? error : filterName + ": " + error;
    }
}
