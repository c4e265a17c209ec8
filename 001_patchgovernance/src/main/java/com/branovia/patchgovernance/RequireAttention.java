/*
 * Lookups match a constant by its name or its display name, ignoring case and surrounding spaces,
 * and the comparator sorts constants by display name for showing in lists.
 */
package com.branovia.patchgovernance;

import java.util.Comparator;

/** Reasons why an endpoint needs attention before it can be patched, with their display names. */
public enum RequireAttention {
    NO_EXEMPTIONS("No exemptions"),
    POWER_OFF("Power off"),
    POWER_SUSPENDED("Power suspended"),
    POWER_UNKNOWN("Power state unknown"),
    DISCONNECTED("Disconnected"),
    CONNECTOR_NOT_INSTALLED("Connector not installed"),
    CONNECTOR_DOWN("Connector is down"),
    INVALID_CREDENTIALS("Invalid credentials"),
    NOT_REACHABLE("Not reachable"),
    UNTESTED_ENDPOINT("Untested endpoint"),
    FAILED("Failed"),
    SUSPENDED_BY_USER("Suspended by user"),
    SUSPENDED_PENDING_REBOOT("Suspended pending reboot"),
    MAINTENANCE_WINDOW_REQUIRED("Maintenance window required"),
    MAINTENANCE_WINDOW_EXPIRED("Maintenance window expired"),
    NO_MAINTENANCE_ENTRY("No maintenance entry"),
    MAINTENANCE_WINDOW_TIMEOUT("Maintenance window timeout"),
    AWAITING_MAINTENANCE_WINDOW("Awaiting maintenance window"),
    PENDING_USER_ACTION("Pending user action"),
    LOW_DISK_SPACE("Low disk space"),
    UNKNOWN_ENDPOINT("Unknown endpoint"),
    PATCHING_INAPPLICABLE("Patching inapplicable"),
    POWERSHELL_VERSION_NOT_SUPPORTED("PowerShell version not supported"),
    ADVISORIES_NOT_EXIST("Advisories do not exist"),
    PACKAGES_NOT_EXIST("Packages do not exist"),
    WRONG_REPOSITORIES_CONFIGURATION("Wrong repositories configuration"),
    SUBSCRIPTION_MISSING("Subscription missing"),
    POWERSHELL_POLICY_IS_NOT_COMPATIBLE("PowerShell policy is not compatible"),
    WSUS_COMMUNICATION_PROBLEMS("WSUS communication problems"),
    WSUS_AUTOMATIC_UPDATE_PROBLEMS("WSUS automatic update problems"),
    UPDATING_ENDPOINT_GROUP("Updating endpoint group");

    /**
     * Also matched by getEnumByUiFilterRequestName, so renaming a display name changes which
     * filter text the lookup accepts.
     */
    private final String prettyName;

    RequireAttention(String prettyName) {
        this.prettyName = prettyName;
    }

    public String getPrettyName() {
        return prettyName;
    }

    /** The UI filter sends either the constant name or the display name; null when none matches. */
    public static RequireAttention getEnumByUiFilterRequestName(String name) {
        if (name == null) {
            return null;
        }
        // Surrounding spaces are dropped first. For example, " power off " becomes "power off",
        // which matches POWER_OFF through its display name, while "power_off" matches it through
        // name().
        String trimmed = name.trim();
        // Constants are tried in declaration order, checking the name and then the display name of
        // each, and the first match is returned.
        for (RequireAttention ra : values()) {
            if (ra.name().equalsIgnoreCase(trimmed) || ra.prettyName.equalsIgnoreCase(trimmed)) {
                return ra;
            }
        }
        // Blank or unrecognised text also ends here.
        return null;
    }

    /** Display order: by display name, ignoring case. */
    public static Comparator<RequireAttention> createComparator() {
        // Display names compare case-insensitively. For example, "Power off" comes before "Power
        // state unknown", which comes before "Power suspended". The ordinal tie-break gives a
        // fixed order to any two names that are equal ignoring case.
        return Comparator.comparing(RequireAttention::getPrettyName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Enum::ordinal);
    }
}
