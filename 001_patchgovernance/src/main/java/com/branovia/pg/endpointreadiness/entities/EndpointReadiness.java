/*
 * JPA entity holding, for one endpoint server, a check time and seven check statuses, which
 * EndpointPatchingReadinessHelper turns into require-attention problems. Its chained Lombok
 * setters return the entity.
 */
package com.branovia.pg.endpointreadiness.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.EndpointServer;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The patching-readiness checks the agent of an endpoint reported; a null check was not made
 * (e.g. does not apply to the endpoint's OS).
 */
@Entity
@Table(name = "pg_endpoint_readiness")
@Getter
@Setter
@Accessors(chain = true)
public class EndpointReadiness extends BaseEntity {

    /**
     * Ids come from pg_endpoint_readiness_seq; allocationSize 1 fetches one sequence value per
     * insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_endpoint_readiness_seq")
    @SequenceGenerator(name = "pg_endpoint_readiness_seq", sequenceName = "pg_endpoint_readiness_seq", allocationSize = 1)
    private Long id;

    /**
     * The unique join column allows at most one row per endpoint server, which the single-result
     * lookup by endpoint server id relies on.
     */
    @OneToOne
    @JoinColumn(name = "endpoint_server_id", unique = true)
    private EndpointServer endpointServer;

    private Date checkTime;

    /**
     * Stored as the constant name, READY or NOT_READY, so renaming a constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus advisoriesReady;

    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus packagesReady;

    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus repositoryReady;

    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus subscriptionReady;

    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus psPolicyReady;

    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus wuaCommunicationReady;

    @Enumerated(EnumType.STRING)
    private ReadinessCriteriaStatus wsusAutomaticUpdatesReady;
}
