/*
 * Persisted step of a remediation cycle: it names a computer group, a workflow, an optional
 * maintenance window, an action and a number that orders it among the steps. The cycle_id column
 * is written only through RemediationCycle's step collection.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.BaseEntity;
import com.branovia.model.ComputerGroup;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** One step of a cycle: run a workflow on a group, optionally inside a maintenance window. */
@Entity
@Table(name = "pg_cycle_step")
@Getter
@Setter
@Accessors(chain = true)
public class CycleStep extends BaseEntity {

    /**
     * allocationSize 1: each insert takes its id straight from the sequence.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_cycle_step_seq")
    @SequenceGenerator(name = "pg_cycle_step_seq", sequenceName = "pg_cycle_step_seq", allocationSize = 1)
    private Long id;

    /** Written through RemediationCycle.steps. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "cycle_id", insertable = false, updatable = false)
    private RemediationCycle cycle;

    /**
     * Deleting the group is not cascaded here, so a step still pointing to it blocks that delete.
     */
    @ManyToOne
    @JoinColumn(name = "computer_group_id")
    private ComputerGroup group;

    @ManyToOne
    private WorkFlow workFlow;

    /**
     * May be null, as a step runs with or without a window.
     */
    @ManyToOne
    private MaintenanceWindow maintenanceWindow;

    /**
     * Stored by constant name; APPLY is the only action.
     */
    @Enumerated(EnumType.STRING)
    private CycleStepAction action;

    /**
     * A wrapper, so it may be null; nothing in this entity keeps numbers unique within a cycle.
     */
    private Integer orderNumber;
}
