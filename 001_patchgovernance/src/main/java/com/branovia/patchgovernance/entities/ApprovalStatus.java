package com.branovia.patchgovernance.entities;

// Approval of an update: for a plan, a group, or the update as a whole.
public enum ApprovalStatus {
    UNAPPROVED("Not Approved"),
    APPROVED_INSTALL("Install"),
    APPROVED_REMOVE("Remove"),
    DECLINED("Declined"),
    MIXED("Mixed"),
    UNKNOWN("Unknown");

    private final String prettyName;

    ApprovalStatus(String prettyName) {
        this.prettyName = prettyName;
    }

    public String getPrettyName() {
        return prettyName;
    }

    /**
     * Maps the approval a WSUS sync script reports for an update before the sync to an approval
     * status: a status name as sent to the script, or a WSUS approval action ("Install",
     * "Uninstall", "NotApproved") or "Declined". Anything else gives UNKNOWN.
     */
    public static ApprovalStatus getFromScriptStatusBefore(String statusBefore) {
        if (statusBefore == null) {
            return UNKNOWN;
        }
        String value = statusBefore.trim();
        for (ApprovalStatus status : values()) {
            if (status.name().equalsIgnoreCase(value)) {
                return status;
            }
        }
        switch (value.toLowerCase()) {
            case "install":
                return APPROVED_INSTALL;
            case "uninstall":
            case "remove":
                return APPROVED_REMOVE;
            case "notapproved":
                return UNAPPROVED;
            default:
                return UNKNOWN;
        }
    }
}
