package com.branovia.patchgovernance.entities;

import com.branovia.queryengine.entities.JsonQuery;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** One change asked for a plan's updates: the patches a query selects, and what to do with them. */
@Getter
@AllArgsConstructor
public class RemediationActionCommand {

    private final JsonQuery jsonQuery;

    private final RemediationAction action;

    /** For CHANGE: the property to change and its new value. */
    private final String property;

    private final String value;

    public RemediationActionCommand(JsonQuery jsonQuery, RemediationAction action) {
        this(jsonQuery, action, null, null);
    }
}
