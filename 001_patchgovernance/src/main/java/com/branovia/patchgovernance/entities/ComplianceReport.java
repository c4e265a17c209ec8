package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** Stored compliance figures of a plan, one row per plan. */
@Entity
@Table(name = "pg_remediation_plan_compliance")
@Getter
@Setter
@Accessors(chain = true)
public class ComplianceReport extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_remediation_plan_compliance_seq")
    @SequenceGenerator(name = "pg_remediation_plan_compliance_seq", sequenceName = "pg_remediation_plan_compliance_seq", allocationSize = 1)
    private Long id;

    /** Unique: a second insert for the same plan fails with a duplicate key. */
    @Column(unique = true, nullable = false)
    private Long remediationPlanId;

    private Date lastSyncTime;

    /** Installed share of the counted updates, as a fraction (0.75 = 75%); an empty report keeps zeros. */
    private float completedPercents;

    private int compliantQty;

    private int nonCompliantQty;

    private int appliedActions;

    private int notAppliedActions;

    private int failedActions;

    private int inProgressActions;

    /** True when the report counts no action at all. */
    public boolean noActions() {
        return appliedActions == 0 && notAppliedActions == 0 && failedActions == 0 && inProgressActions == 0;
    }
}
