/*
 * Persists one run of a remediation plan: the plan, when it started and ended, its outcome and the
 * WSUS sync state it used. WorkFlowExecutionState rows point back to a run through their
 * rp_execution_id column.
 */
package com.branovia.patchgovernance.execution.entities;

import com.branovia.model.BaseEntity;
import com.branovia.patchgovernance.entities.RemediationPlan;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** One execution run of a plan; open while endTime is null. */
@Entity
@Table(name = "pg_remediation_plan_execution_state")
@Getter
@Setter
public class RemediationPlanExecutionState extends BaseEntity {

    /**
     * allocationSize 1 makes each insert take its id straight from the database sequence, with no
     * block of ids held in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_remediation_plan_execution_state_seq")
    @SequenceGenerator(name = "pg_remediation_plan_execution_state_seq", sequenceName = "pg_remediation_plan_execution_state_seq", allocationSize = 1)
    private Long id;

    /**
     * A plan can have many runs.
     */
    @ManyToOne
    private RemediationPlan remediationPlan;

    /**
     * Set when the run begins.
     */
    private Date startTime;

    private Date endTime;

    /**
     * Stored as the constant's name, so renaming a ResultStatus constant breaks rows that are
     * already saved.
     */
    @Enumerated(EnumType.STRING)
    private ResultStatus resultStatus;

    /**
     * Many runs may share one WSUS sync state.
     */
    @ManyToOne
    private WsusSyncState wsusSyncState;
}
