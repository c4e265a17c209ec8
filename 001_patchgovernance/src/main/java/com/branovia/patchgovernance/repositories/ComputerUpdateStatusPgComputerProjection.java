/*
 * Spring Data projection that reads only the computer id from an update status.
 */
package com.branovia.patchgovernance.repositories;

public interface ComputerUpdateStatusPgComputerProjection {

    PgComputerProjection getComputer();

    public static interface PgComputerProjection {
        Long getId();
    }
}
