package com.branovia.patchgovernance.entities;

/** Success criterion that lets a sequence move on to its next plan. */
public enum SequencePlanCriteriaType {
    ACTIONS, COMPLIANCE
}
