/*
 * Resolves a user's scope: first the saved filters given to the user, then the endpoints of those
 * filters' computer groups.
 */
package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.UserScopeSavedFilter;
import com.branovia.model.AppUser;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * distinct lists an endpoint once even when its computer sits in several matching groups;
 * computers without an endpoint are left out.
 */
public interface UserScopeSavedFilterRepository extends JpaRepository<UserScopeSavedFilter, Long> {

    /**
     * An empty list means the user was given no filter.
     */
    @Query("select s.savedFilter.id from UserScopeSavedFilter s where s.user = :user")
    List<Long> findSavedFilterIdsByUser(@Param("user") AppUser user);

    /** Endpoint ids of the computers in the computer groups of the saved filters. */
    @Query("select distinct c.endpointServer.id from PgComputer c join c.groups g "
            + "where g.group.savedFilter.id in :filterIds and c.endpointServer is not null")
    List<Long> findEndpointIdsBySavedFilterIds(@Param("filterIds") Collection<Long> filterIds);
}
