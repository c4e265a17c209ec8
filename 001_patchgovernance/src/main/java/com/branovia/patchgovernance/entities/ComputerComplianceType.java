package com.branovia.patchgovernance.entities;

/** Scope of a computer compliance row: all updates, one plan, or all plans that are not NEW. */
public enum ComputerComplianceType {
    ALL, RP, RP_ALL_NOT_NEW
}
