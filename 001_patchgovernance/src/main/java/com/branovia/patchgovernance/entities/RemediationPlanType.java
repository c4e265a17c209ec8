package com.branovia.patchgovernance.entities;

/** How a remediation plan was created. */
public enum RemediationPlanType {
    MANUAL, AUTOMATIC, CSV_IMPORT_BASED
}
