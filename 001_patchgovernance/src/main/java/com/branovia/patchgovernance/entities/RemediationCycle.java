/*
 * JPA entity holding an ordered list of cycle steps plus creator, modifier and timestamps. The
 * cycle owns its steps: the one-sided join column cycle_id is written from this side, every
 * persist, merge and delete cascades to them, and a step removed from the list is deleted as an
 * orphan. Steps load eagerly with a separate select and come back sorted by id.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** The steps (group, workflow, maintenance window) through which a plan is executed. */
@Entity
@Table(name = "pg_cycle")
@Getter
@Setter
@Accessors(chain = true)
public class RemediationCycle extends BaseEntity {

    /**
     * Ids are drawn one per insert from pg_cycle_seq since allocationSize is 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_cycle_seq")
    @SequenceGenerator(name = "pg_cycle_seq", sequenceName = "pg_cycle_seq", allocationSize = 1)
    private Long id;

    /** The list writes the steps' cycle_id, so steps added to it belong to this cycle. */
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "cycle_id")
    @OrderBy("id")
    private List<CycleStep> steps;

    /**
     * Loaded lazily, so reading this user or modifiedBy outside an open session can fail with a
     * lazy initialization error.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private AppUser createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    private AppUser modifiedBy;

    private Date creationTime;

    private Date modificationTime;
}
