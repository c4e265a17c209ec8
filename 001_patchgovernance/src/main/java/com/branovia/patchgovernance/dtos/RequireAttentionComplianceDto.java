/*
 * Holds one int counter per reason an endpoint needs attention, plus the endpoint's suspension,
 * and turns the positive counters into a list of RequireAttention values. toRequireAttentionList
 * runs every counter through the add helper in a fixed sequence of calls, so the list follows that
 * call sequence and not the size of the counts. The suspension object is never read by that
 * conversion; only the counters decide the reasons.
 */
package com.branovia.patchgovernance.dtos;

import com.branovia.patchgovernance.RequireAttention;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// Counts of endpoints per reason needing attention (1/0 for one endpoint, sums for a plan).
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RequireAttentionComplianceDto {
    /**
     * Each counter maps to exactly one RequireAttention constant in toRequireAttentionList. A new
     * counter yields no reason until a matching add call is written there.
     */
    private int poweredOff;
    private int powerSuspended;
    private int powerUnknown;
    private int disconnected;
    private int connectorNotInstalled;
    private int connectorDown;
    private int invalidCredentials;
    private int notReachable;
    private int untestedEndpoint;
    private int failed;
    private int suspendedByUser;
    private int pendingRebootSuspension;
    private int maintenanceWindowRequired;
    private int maintenanceWindowExpired;
    private int noMaintenanceEntry;
    private int maintenanceWindowTimeout;
    private int awaitingMaintenanceWindow;
    private int pendingUserAction;
    private int lowDiskSpace;
    private int unknownEndpoint;
    private int patchingInapplicable;
    private int powershellVersionNotSupported;
    private int advisoriesNotExist;
    private int packagesNotExist;
    private int wrongRepositoriesConfiguration;
    private int subscriptionMissing;
    private int powershellPolicyIsNotCompatible;
    /**
     * This field feeds WSUS_COMMUNICATION_PROBLEMS and the next one feeds
     * WSUS_AUTOMATIC_UPDATE_PROBLEMS, so their field names and constant names differ.
     */
    private int wuaCommunicationProblem;
    private int automaticUpdatePolicyProblem;
    private int updatingEndpointGroup;
    /** The endpoint's suspension, when it is suspended. */
    private ComputerSuspensionDto suspension;

    /**
     * The reasons with a positive count, in RequireAttention order. With addNoExemptions, a DTO
     * without any reason gives a list holding only NO_EXEMPTIONS instead of an empty one.
     */
    public List<RequireAttention> toRequireAttentionList(boolean addNoExemptions) {
        // A fresh list is built on each call, so callers can change the result without touching
        // this DTO.
        List<RequireAttention> list = new ArrayList<>();
        // Example: poweredOff=1, failed=3 and every other counter 0 give [POWER_OFF, FAILED].
        // Beyond being positive, the count's value is dropped.
        add(list, poweredOff, RequireAttention.POWER_OFF);
        add(list, powerSuspended, RequireAttention.POWER_SUSPENDED);
        add(list, powerUnknown, RequireAttention.POWER_UNKNOWN);
        add(list, disconnected, RequireAttention.DISCONNECTED);
        add(list, connectorNotInstalled, RequireAttention.CONNECTOR_NOT_INSTALLED);
        add(list, connectorDown, RequireAttention.CONNECTOR_DOWN);
        add(list, invalidCredentials, RequireAttention.INVALID_CREDENTIALS);
        add(list, notReachable, RequireAttention.NOT_REACHABLE);
        add(list, untestedEndpoint, RequireAttention.UNTESTED_ENDPOINT);
        add(list, failed, RequireAttention.FAILED);
        add(list, suspendedByUser, RequireAttention.SUSPENDED_BY_USER);
        // pendingRebootSuspension maps to SUSPENDED_PENDING_REBOOT, not to a constant named after
        // the field.
        add(list, pendingRebootSuspension, RequireAttention.SUSPENDED_PENDING_REBOOT);
        add(list, maintenanceWindowRequired, RequireAttention.MAINTENANCE_WINDOW_REQUIRED);
        add(list, maintenanceWindowExpired, RequireAttention.MAINTENANCE_WINDOW_EXPIRED);
        add(list, noMaintenanceEntry, RequireAttention.NO_MAINTENANCE_ENTRY);
        add(list, maintenanceWindowTimeout, RequireAttention.MAINTENANCE_WINDOW_TIMEOUT);
        add(list, awaitingMaintenanceWindow, RequireAttention.AWAITING_MAINTENANCE_WINDOW);
        add(list, pendingUserAction, RequireAttention.PENDING_USER_ACTION);
        add(list, lowDiskSpace, RequireAttention.LOW_DISK_SPACE);
        add(list, unknownEndpoint, RequireAttention.UNKNOWN_ENDPOINT);
        add(list, patchingInapplicable, RequireAttention.PATCHING_INAPPLICABLE);
        add(list, powershellVersionNotSupported, RequireAttention.POWERSHELL_VERSION_NOT_SUPPORTED);
        add(list, advisoriesNotExist, RequireAttention.ADVISORIES_NOT_EXIST);
        add(list, packagesNotExist, RequireAttention.PACKAGES_NOT_EXIST);
        add(list, wrongRepositoriesConfiguration, RequireAttention.WRONG_REPOSITORIES_CONFIGURATION);
        add(list, subscriptionMissing, RequireAttention.SUBSCRIPTION_MISSING);
        add(list, powershellPolicyIsNotCompatible, RequireAttention.POWERSHELL_POLICY_IS_NOT_COMPATIBLE);
        add(list, wuaCommunicationProblem, RequireAttention.WSUS_COMMUNICATION_PROBLEMS);
        add(list, automaticUpdatePolicyProblem, RequireAttention.WSUS_AUTOMATIC_UPDATE_PROBLEMS);
        add(list, updatingEndpointGroup, RequireAttention.UPDATING_ENDPOINT_GROUP);
        // NO_EXEMPTIONS is added only when no reason was added, so it never sits beside a real
        // reason. With addNoExemptions false, an all-zero DTO gives an empty list.
        if (addNoExemptions && list.isEmpty()) {
            list.add(RequireAttention.NO_EXEMPTIONS);
        }
        return list;
    }

    /**
     * Appends reason to the caller's list in place, and only for a count above zero, so zero and
     * negative counters are both skipped.
     */
    private static void add(List<RequireAttention> list, int count, RequireAttention reason) {
        if (count > 0) {
            list.add(reason);
        }
    }
}
