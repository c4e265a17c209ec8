package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.repositories.UserScopeSavedFilterRepository;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.model.AppUser;
import com.branovia.queryengine.entities.JsonQuery;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Works out the endpoint scope of a user and narrows queries to it. */
@Component
public class ScopeByServersUtil {

    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private UserScopeSavedFilterRepository scopeRepository;

    /** The signed-in user's scope with its endpoint ids. */
    @Transactional(readOnly = true)
    public UserEndpointsScope getAllUserEndpointsScope() {
        return getAllUserEndpointsScope(null, true);
    }

    @Transactional(readOnly = true)
    public UserEndpointsScope getAllUserEndpointsScope(AppUser user) {
        return getAllUserEndpointsScope(user, true);
    }

    /**
     * The scope of the user (the signed-in one when null); endpoint ids are looked up only with
     * collectEndpoints. Nobody signed in gets a forbidden scope.
     */
    @Transactional(readOnly = true)
    public UserEndpointsScope getAllUserEndpointsScope(AppUser user, boolean collectEndpoints) {
        final AppUser subject = user == null ? authorizationService.readLoggedInUser() : user;
        if (subject == null) {
            return UserEndpointsScope.forbidden(0L);
        }
        final long userId = subject.getId();
        if (subject.isAdmin() || subject.isSystemUser()) {
            return new UserEndpointsScope(userId, true, Collections.emptySet(), Collections.emptySet());
        }
        final Set<Long> savedFilters = new LinkedHashSet<>(scopeRepository.findSavedFilterIdsByUser(subject));
        if (savedFilters.isEmpty()) {
            return UserEndpointsScope.forbidden(userId);
        }
        final Set<Long> epIds = collectEndpoints
                ? new HashSet<>(scopeRepository.findEndpointIdsBySavedFilterIds(savedFilters))
                : Collections.emptySet();
        return new UserEndpointsScope(userId, false, savedFilters, epIds);
    }

    /** Admins administer smart groups. */
    public boolean isSGAdmin(AppUser user) {
        return user != null && user.isAdmin();
    }

    /**
     * Narrows the query to the signed-in user's endpoints through its field (which holds the
     * endpoint id), and to the saved-filter query when one is given ("{}" or blank: none). A user
     * without endpoints gets the query that matches nothing.
     */
    @Transactional(readOnly = true)
    public JsonQuery scopeByServers(JsonQuery query, String savedFilterQry, String endpointField) {
        if (query == JsonQuery.none()) {
            return query;
        }
        final UserEndpointsScope scope = getAllUserEndpointsScope();
        if (scope.isForbidden() || (!scope.canViewAllServers() && scope.getEpIds().isEmpty())) {
            return JsonQuery.none();
        }
        if (!scope.canViewAllServers()) {
            query.getFilter().addSubQueries(String.format("{\"%s\":{\"$in\":[%s]}}", endpointField,
                    scope.getEpIds().stream().map(String::valueOf).collect(Collectors.joining(","))));
        }
        if (StringUtils.isNotBlank(savedFilterQry) && !savedFilterQry.trim().equals("{}")) {
            query.getFilter().addSubQueries(savedFilterQry);
        }
        return query;
    }
}
