/*
 * JPA entity for a WSUS server that links an identifier string to the discovery source and
 * endpoint server rows behind it. Replicas point to their upstream server through a lazily loaded
 * self-reference, so servers form parent chains.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import javax.persistence.*;

// A WSUS server known through a WSUS discovery source.
@Entity
@Table(name = "pg_wsus_server")
@Getter
@Setter
@Accessors(chain = true)
public class PgWsusServer extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_wsus_server_seq")
    @SequenceGenerator(name = "pg_wsus_server_seq", sequenceName = "pg_wsus_server_seq", allocationSize = 1)
    private Long id;

    private String uid;

    /**
     * Both this join and endpointServer use the JPA many-to-one default of eager loading, unlike
     * parent, which loads only when accessed.
     */
    @ManyToOne
    @JoinColumn(name = "discovery_source_id")
    private DiscoverySource discoverySource;

    @ManyToOne
    @JoinColumn(name = "endpoint_server_id")
    private EndpointServer endpointServer;
    /** The upstream server of a replica; null for a master. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id")
    private PgWsusServer parent;
}
