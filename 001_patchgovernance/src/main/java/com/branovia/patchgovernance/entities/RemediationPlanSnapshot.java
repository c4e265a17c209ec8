package com.branovia.patchgovernance.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** What is kept of a plan once it is deleted, for the records that pointed at it. */
@Entity
@Table(name = "pg_remediation_plan_snapshot")
@Getter
@Setter
public class RemediationPlanSnapshot extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_remediation_plan_snapshot_seq")
    @SequenceGenerator(name = "pg_remediation_plan_snapshot_seq", sequenceName = "pg_remediation_plan_snapshot_seq", allocationSize = 1)
    private Long id;

    /** Id the deleted plan had. */
    private Long remediationPlanId;

    /** The plan's status as shown when it was deleted. */
    @Enumerated(EnumType.STRING)
    private RemediationPlanStatus status;

    @ManyToOne(fetch = FetchType.LAZY)
    private AppUser snapshotBy;

    private Date snapshotTime;

    public static RemediationPlanSnapshot createFrom(RemediationPlan plan) {
        RemediationPlanSnapshot snapshot = new RemediationPlanSnapshot();
        snapshot.setRemediationPlanId(plan.getId());
        return snapshot;
    }
}
