/*
 * Decides whether two remediation cycles hold the same steps, used through the Comparator
 * interface as an equality test, so it never returns 1. Steps are matched by position, so the same
 * steps in another order count as different. Null cycles and null step lists are handled before
 * any step is read.
 */
package com.branovia.patchgovernance;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.RemediationCycle;

import java.util.Comparator;
import java.util.List;

// Returns 0 when both cycles have the same steps (group, workflow, maintenance window), -1 otherwise
public class SimpleRemediationCycleComparator implements Comparator<RemediationCycle> {

    @Override public int compare(RemediationCycle rc1, RemediationCycle rc2) {
        // Two null cycles match; a null cycle against a non-null one does not.
        if (rc1 == null && rc2 == null)
            return 0;

        if (rc1 == null || rc2 == null)
            return -1;

        // A null step list only matches another null list; an empty list against a null list gives
        // -1.
        if (rc1.getSteps() == null && rc2.getSteps() == null)
            return 0;

        if (rc1.getSteps() == null || rc2.getSteps() == null)
            return -1;

        List<CycleStep> stepsRc1 = rc1.getSteps();
        List<CycleStep> stepsRc2 = rc2.getSteps();


        int stepsRc1Size = stepsRc1.size();
        // Equal sizes are checked first so the loop can index both lists with the same i.
        if (stepsRc1Size != stepsRc2.size())   return -1;

        for (int i=0; i < stepsRc1Size; i++)   {
            CycleStep stepRc1 = stepsRc1.get(i);
            CycleStep stepRc2 = stepsRc2.get(i);

            // Groups and workflows are compared by id, so each step must have a non-null group and
            // workflow, and the first step's ids must be non-null.
            if (!stepRc1.getGroup().getId().equals(stepRc2.getGroup().getId()))
                return -1;

            if (!stepRc1.getWorkFlow().getId().equals(stepRc2.getWorkFlow().getId()))
                return -1;

            if (!isSameMaintenanceWindow(stepRc1.getMaintenanceWindow(), stepRc2.getMaintenanceWindow()))
                return -1;
        }

        return 0;
    }


    /**
     * Absent windows on both steps count as the same window; otherwise ids decide, and a's id must
     * be non-null.
     */
    private boolean isSameMaintenanceWindow(MaintenanceWindow a, MaintenanceWindow b) {
        if (a == null && b == null)
            return true;

        if (a == null || b == null)
            return false;

        return a.getId().equals(b.getId());
    }


}
