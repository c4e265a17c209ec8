package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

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
import lombok.experimental.Accessors;

/** An update in a plan, the action the plan asks for it, and its counts over the plan's computers. */
@Entity
@Table(name = "pg_update_rp_status")
@Getter
@Setter
@Accessors(chain = true)
public class RemediationPlanUpdateStatus extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_update_rp_status_seq")
    @SequenceGenerator(name = "pg_update_rp_status_seq", sequenceName = "pg_update_rp_status_seq", allocationSize = 1)
    private Long id;

    @ManyToOne
    private RemediationPlan remediationPlan;

    @ManyToOne
    @JoinColumn(name = "update_id")
    private UpdatePatch updatePatch;

    /** Null while the plan's patch is not approved yet. */
    @Enumerated(EnumType.STRING)
    private ApprovalStatus approvalStatus;

    /** WSUS approval the update had before the plan's sync, used to revert it. */
    @Enumerated(EnumType.STRING)
    private ApprovalStatus previousApprovalStatus;

    private int installedCount;

    private int notInstalledCount;

    private int failedCount;

    private int inProgressCount;

    private int ignoredNotInstalledCount;
}
