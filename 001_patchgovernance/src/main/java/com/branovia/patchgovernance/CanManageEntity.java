package com.branovia.patchgovernance;

/** What the logged-in user may do with an entity given the user's scope. */
public enum CanManageEntity {
    MANAGE,
    VIEW,
    FORBIDDEN,
    DO_NOT_CARE
}
