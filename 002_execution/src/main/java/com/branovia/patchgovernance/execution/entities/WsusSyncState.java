/*
 * Persists the WSUS approval sync of a remediation plan: the plan, the activity that runs the
 * sync, its outcome and when it ended. RemediationPlanExecutionState rows refer to it, so several
 * plan runs can use the same sync. No start time is kept, only the end.
 */
package com.branovia.patchgovernance.execution.entities;

import com.branovia.model.Activity;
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

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

import lombok.Getter;
import lombok.Setter;

/** The WSUS approval sync of a plan (one per plan) and the activity that runs it. */
@Entity
@Table(name = "pg_wsus_sync_state")
@Getter
@Setter
public class WsusSyncState extends BaseEntity {

    /**
     * Each id is drawn from pg_wsus_sync_state_seq one value at a time.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_wsus_sync_state_seq")
    @SequenceGenerator(name = "pg_wsus_sync_state_seq", sequenceName = "pg_wsus_sync_state_seq", allocationSize = 1)
    private Long id;

    /** Deleted with its plan. */
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    private RemediationPlan remediationPlan;

    /**
     * Many sync states may point at the same activity.
     */
    @ManyToOne
    private Activity activity;

    /**
     * Stored as the constant's name; it stays null until the sync has an outcome.
     */
    @Enumerated(EnumType.STRING)
    private ResultStatus resultStatus;

    /**
     * Set when the sync ends; there is no matching start time on this entity.
     */
    private Date endTime;
}
