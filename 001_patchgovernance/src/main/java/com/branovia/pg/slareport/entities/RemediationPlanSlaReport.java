package com.branovia.pg.slareport.entities;

import com.branovia.model.BaseEntity;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanSnapshot;

import java.util.Date;

import javax.persistence.Entity;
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
 * Whether a plan applied its updates within its SLA period: checked while the period runs; met
 * once nothing is left to apply (metDate says when). When the plan is deleted after its period the
 * report stays with the plan's snapshot.
 */
@Entity
@Table(name = "pg_remediation_plan_sla_report")
@Getter
@Setter
@Accessors(chain = true)
public class RemediationPlanSlaReport extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_remediation_plan_sla_report_seq")
    @SequenceGenerator(name = "pg_remediation_plan_sla_report_seq", sequenceName = "pg_remediation_plan_sla_report_seq", allocationSize = 1)
    private Long id;

    @OneToOne
    @JoinColumn(name = "remediation_plan_id", unique = true)
    private RemediationPlan remediationPlan;

    @OneToOne
    @JoinColumn(name = "remediation_plan_snapshot_id")
    private RemediationPlanSnapshot remediationPlanSnapshot;

    private Date slaStartDate;

    private Date slaEndDate;

    private Date lastCheckTime;

    /** Updates still to apply at the last check. */
    private int notAppliedUpdates;

    private boolean slaMet;

    private Date metDate;
}
