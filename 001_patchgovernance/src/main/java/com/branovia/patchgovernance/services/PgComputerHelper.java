/*
 * Declares helpers that act on a single PgComputer. They set its maintenance window and
 * suspension, run checks tied to maintenance windows and suspension, test OS support, merge one
 * computer into another, and resolve its computer group for a saved filter.
 */
package com.branovia.patchgovernance.services;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.PgComputer;

public interface PgComputerHelper {

    void setComputerMaintenanceWindow(PgComputer c, MaintenanceWindow mw);
    void setComputerSuspension(PgComputer c, ComputerSuspension s);
    boolean isMaintenanceWindowAMust();
    boolean isSuspendedForNoMaintenanceWindow(PgComputer c);
    boolean updateSuspensionByCurrentTimeAndCheckIfSuspended(PgComputer c);
    boolean isMaintenanceWindowInPast(MaintenanceWindow mw);
    boolean updateMwDependentProperties(PgComputer c);
    boolean isFullySupported(PgComputer c, OsName requestedOS);
    void merge(PgComputer source, PgComputer destination);
    /**
     * The boolean allows a group to be created when none exists; the method declares
     * PermissionException.
     */
    ComputerGroup resolveGroupForComputer(PgComputer computer, SavedFilter f, boolean createIfNotExists) throws PermissionException;
    String getCoreServerId(PgComputer c);
}
