package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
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

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A plan's place in a sequence and the criterion for moving on to the next plan. */
@Entity
@Table(name = "pg_sequence_remediation_plan")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SequenceRemediationPlan extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_sequence_remediation_plan_seq")
    @SequenceGenerator(name = "pg_sequence_remediation_plan_seq", sequenceName = "pg_sequence_remediation_plan_seq", allocationSize = 1)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    private SequencePlan sequencePlan;

    @ManyToOne(fetch = FetchType.LAZY)
    private RemediationPlan remediationPlan;

    /** Position in the sequence, from 0 ("order" is an SQL keyword). */
    @Column(name = "plan_order")
    private Integer order;

    @Enumerated(EnumType.STRING)
    private SequencePlanApprovalMethod approvalMethod;

    @Enumerated(EnumType.STRING)
    private SequencePlanCriteriaType criteriaType;

    /** Percent of actions (ACTIONS) or of devices (COMPLIANCE) that must succeed. */
    private Integer successActionsDevices;

    /** Percent a device must reach to count as succeeded (COMPLIANCE). */
    private Integer successCompliance;
}
