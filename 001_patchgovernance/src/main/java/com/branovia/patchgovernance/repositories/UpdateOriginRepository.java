/*
 * Spring Data JPA repository for UpdateOrigin rows keyed by Long: derived finders look origins up
 * by source server, type or name, and annotated JPQL or native statements update the last-update
 * time and delete origins. The @Modifying statements run as bulk statements that bypass the
 * persistence context, so UpdateOrigin instances already loaded in the session keep their old
 * state afterwards.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.UpdateOrigin;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface UpdateOriginRepository extends JpaRepository<UpdateOrigin, Long> {

    /**
     * Single-result finders return null when nothing matches, and Spring Data throws an
     * IncorrectResultSizeDataAccessException when more than one row matches.
     */
    UpdateOrigin findBySource(EndpointServer server);

    UpdateOrigin findByType(OriginType type);

    UpdateOrigin findByNameAndType(String name, OriginType type);

    List<UpdateOrigin> findByNameAndTypeAndSourceIsNull(String name, OriginType type);

    /**
     * The explicit IS NULL branch is needed because a NULL source never satisfies NOT IN, so
     * origins without a source would otherwise be dropped.
     */
    @Query("SELECT origin FROM UpdateOrigin origin WHERE origin.type=?2 AND (origin.source IS NULL OR origin.source NOT IN ?1)")
    List<UpdateOrigin> findByTypeSourceNotIn(List<EndpointServer> endpoints, OriginType type);

    @Query("UPDATE UpdateOrigin origin SET origin.lastUpdateTime = ?2 WHERE origin = ?1")
    @Modifying
    void updateLastUpdateTime(UpdateOrigin updateOrigin, Date lastUpdateTime);

    @Query("DELETE FROM UpdateOrigin o WHERE o = ?1")
    @Modifying
    int deleteOrigin(UpdateOrigin origin);

    /**
     * Removes only origins already flagged deleted whose lastUpdateTime is strictly before the
     * cutoff, and returns how many rows went.
     */
    @Modifying
    @Query("DELETE FROM UpdateOrigin origin WHERE origin.deleted = true AND origin.lastUpdateTime < ?1")
    int permanentlyDeleteDeletedWithLastUpdateTimeOlderThen(Date lastUpdateTime);

    /**
     * Native SQL on the patch-to-origin link table, removing every link row for this origin id
     * without loading any entity.
     */
    @Modifying
    @Query(nativeQuery = true, value = "delete from pg_update_to_origin where origin_id = ?1")
    void deleteOriginToPatchByOriginId(Long id);

}
