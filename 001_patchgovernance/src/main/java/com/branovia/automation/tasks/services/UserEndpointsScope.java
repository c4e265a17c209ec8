package com.branovia.automation.tasks.services;

import java.util.Collections;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a user may see: admins (and the system user) manage smart groups and see every server;
 * others see the endpoints of the smart groups (saved filters) given to them, and nothing at all
 * (forbidden) without any. epIds is empty when not collected or for users who see every server.
 */
@AllArgsConstructor
public class UserEndpointsScope {

    @Getter
    private final long userId;

    private final boolean managesSmartGroups;

    @Getter
    private final Set<Long> savedFilters;

    @Getter
    private final Set<Long> epIds;

    public static UserEndpointsScope forbidden(long userId) {
        return new UserEndpointsScope(userId, false, Collections.emptySet(), Collections.emptySet());
    }

    public boolean managesSmartGroups() {
        return managesSmartGroups;
    }

    public boolean canViewAllServers() {
        return managesSmartGroups;
    }

    public boolean isForbidden() {
        return !managesSmartGroups && savedFilters.isEmpty();
    }
}
