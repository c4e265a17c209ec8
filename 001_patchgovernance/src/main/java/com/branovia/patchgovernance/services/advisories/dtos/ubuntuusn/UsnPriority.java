package com.branovia.patchgovernance.services.advisories.dtos.ubuntuusn;

import lombok.Getter;

// Ubuntu CVE priorities, ordered by severity; name is the severity name an UpdatePatch takes.
@Getter
public enum UsnPriority {
    UNSPECIFIED("Unspecified", 0),
    NEGLIGIBLE("Negligible", 1),
    LOW("Low", 2),
    MEDIUM("Medium", 3),
    HIGH("High", 4),
    CRITICAL("Critical", 5);

    private final String name;
    private final int severity;

    UsnPriority(String name, int severity) {
        this.name = name;
        this.severity = severity;
    }

    /** Unknown or missing priorities (e.g. "untriaged") give UNSPECIFIED. */
    public static UsnPriority of(String priority) {
        if (priority != null) {
            for (UsnPriority p : values()) {
                if (p.name.equalsIgnoreCase(priority.trim())) {
                    return p;
                }
            }
        }
        return UNSPECIFIED;
    }
}
