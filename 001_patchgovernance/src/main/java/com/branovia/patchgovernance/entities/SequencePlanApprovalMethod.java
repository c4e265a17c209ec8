package com.branovia.patchgovernance.entities;

/** How the next plan of a sequence is activated. */
public enum SequencePlanApprovalMethod {
    AUTOMATIC, MANUAL
}
