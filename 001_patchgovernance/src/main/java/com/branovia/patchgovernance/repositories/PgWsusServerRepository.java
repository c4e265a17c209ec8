/*
 * JPQL queries over WSUS servers, split by whether a parent is set. @Modifying bulk deletes remove
 * servers by parent, by parent minus the uids to keep, or by discovery source.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.model.DiscoverySource;
import com.branovia.patchgovernance.entities.PgWsusServer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/** WSUS servers: a master has no parent, replicas point at their upstream server. */
public interface PgWsusServerRepository extends JpaRepository<PgWsusServer, Long> {

    @Query("select w from PgWsusServer w where w.parent is null")
    List<PgWsusServer> findByParentIdIsNull();

    @Query("select w from PgWsusServer w where w.parent is not null")
    List<PgWsusServer> findByParentWsusNotNull();

    @Query("select count(w) from PgWsusServer w where w.parent is not null")
    int countAllByParentWsusNotNull();

    /**
     * Bulk JPQL deletes skip entity cascades and the persistence context. They need a transaction
     * and return the number of deleted rows.
     */
    @Modifying
    @Query("delete from PgWsusServer w where w.parent = ?1")
    int deleteByParent(PgWsusServer parent);

    /**
     * Removes the parent's children whose uid is not listed: with children a, b and c and the list
     * [a], b and c are deleted.
     */
    @Modifying
    @Query("delete from PgWsusServer w where w.parent = ?1 and w.uid not in ?2")
    int deleteByParentAndUuidNotIn(PgWsusServer parent, Collection<String> excludeUuids);

    @Modifying
    @Query("delete from PgWsusServer w where w.discoverySource = ?1")
    int deleteByDiscoverySource(DiscoverySource discoverySource);

    PgWsusServer findByEndpointServerId(Long endpointServerId);

    List<PgWsusServer> findByDiscoverySource(DiscoverySource discoverySource);

    PgWsusServer findByUid(String uid);

    /**
     * Servers without an endpoint server are excluded, and the Set collapses repeated ids.
     */
    @Query("select w.endpointServer.id from PgWsusServer w where w.endpointServer is not null")
    Set<Long> getAllEndpointServerIds();
}
