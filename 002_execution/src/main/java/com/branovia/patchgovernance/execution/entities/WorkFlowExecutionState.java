/*
 * Persists one workflow phase on one computer: the plan run it belongs to, the workflow and
 * activity that carry it out, the phase type, the outcome and the times. A plan run owns many of
 * these rows, one per computer and phase, linked through the rp_execution_id column.
 */
package com.branovia.patchgovernance.execution.entities;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.model.Activity;
import com.branovia.model.BaseEntity;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** A workflow phase run on one computer within a plan execution; running while resultStatus is null. */
@Entity
@Table(name = "pg_workflow_execution_state")
@Getter
@Setter
public class WorkFlowExecutionState extends BaseEntity {

    /**
     * Each id is drawn from pg_workflow_execution_state_seq one value at a time, as allocationSize
     * is 1.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_workflow_execution_state_seq")
    @SequenceGenerator(name = "pg_workflow_execution_state_seq", sequenceName = "pg_workflow_execution_state_seq", allocationSize = 1)
    private Long id;

    /**
     * The foreign key column is named rp_execution_id instead of the default name derived from the
     * field.
     */
    @ManyToOne
    @JoinColumn(name = "rp_execution_id")
    private RemediationPlanExecutionState remediationPlanExecutionState;

    /**
     * The computer this phase ran on.
     */
    @ManyToOne
    private PgComputer computer;

    /**
     * The workflow this phase ran.
     */
    @ManyToOne
    private WorkFlow workFlow;

    /**
     * The activity record of this phase run.
     */
    @ManyToOne
    private Activity activity;

    /**
     * Stored by name: PRE_PATCHING, APPLY_UPDATES, APPLY_UPDATES_PART or POST_PATCHING.
     */
    @Enumerated(EnumType.STRING)
    private WorkFlowExecutionType executionType;

    /**
     * Stored by constant name, so ResultStatus constants cannot be renamed without migrating
     * existing rows.
     */
    @Enumerated(EnumType.STRING)
    private ResultStatus resultStatus;

    /**
     * Set when the phase begins.
     */
    private Date startTime;

    /**
     * Set when the phase ends, together with the outcome.
     */
    private Date endTime;
}
