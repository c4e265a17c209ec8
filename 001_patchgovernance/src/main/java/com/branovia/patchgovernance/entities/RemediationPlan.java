package com.branovia.patchgovernance.entities;

import com.branovia.model.AppUser;
import com.branovia.utils.changeaware.ChangeAwareEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** A plan that approves updates and installs them on the groups of its cycle. */
@Entity
@Table(name = "pg_remediation_plan")
@Getter
@Setter
@Accessors(chain = true)
public class RemediationPlan extends ChangeAwareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_remediation_plan_seq")
    @SequenceGenerator(name = "pg_remediation_plan_seq", sequenceName = "pg_remediation_plan_seq", allocationSize = 1)
    private Long id;

    private String name;

    @Column(length = 4000)
    private String description;

    @Enumerated(EnumType.STRING)
    private RemediationPlanStatus status;

    @Enumerated(EnumType.STRING)
    private RemediationPlanType creationType;

    @ManyToOne
    private AppUser createdBy;

    @ManyToOne
    private AppUser modifiedBy;

    private Date creationTime;

    private Date modificationTime;

    private Date activationTime;

    private Date approvalTime;

    private Date cancellationTime;

    private Date slaStartDate;

    private Date slaEndDate;

    private boolean archived;

    private boolean emergencyPlan;

    @Column(length = 4000)
    private String errMsg;

    @Enumerated(EnumType.STRING)
    private RemediationPlanCancelledBy cancelledBy;

    private String itsmTemplateSysId;

    /** The rule that created the plan; set to null in the database when the rule is deleted. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "auto_rp_rule_id", foreignKey = @ForeignKey(name = "fk_pg_remediation_plan_auto_rp_rule",
            foreignKeyDefinition = "foreign key (auto_rp_rule_id) references pg_auto_rp_rule on delete set null"))
    private AutoRPRule autoRPRule;

    @Embedded
    private RemediationPlanNotification notification;

    /** Several plans may share one cycle (column cycle_id, read by native SQL). */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "cycle_id")
    private RemediationCycle remediationCycle;

    /** The plan's place in a sequence; a plan is in one sequence at most. */
    @OneToMany(mappedBy = "remediationPlan", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private List<SequenceRemediationPlan> sequenceRemediationPlans = new ArrayList<>();

    /**
     * Callers set the cycle when it or its steps changed (often the same, edited instance), so
     * every call is recorded as a change; the change event then recalculates compliance.
     */
    public RemediationPlan setRemediationCycle(RemediationCycle remediationCycle) {
        setChange("remediationCycle", this.remediationCycle);
        this.remediationCycle = remediationCycle;
        return this;
    }

    public SequenceRemediationPlan getSequenceRemediationPlan() {
        return sequenceRemediationPlans == null || sequenceRemediationPlans.isEmpty() ? null : sequenceRemediationPlans.get(0);
    }

    /** Takes the plan out of its sequences; the sequence entries go as orphans. */
    public void clearAllSequenceRemediationPlans() {
        for (SequenceRemediationPlan srp : sequenceRemediationPlans) {
            SequencePlan sequencePlan = srp.getSequencePlan();
            if (sequencePlan != null) {
                if (isSameById(sequencePlan.getCurrentSequencePlan(), srp)) {
                    sequencePlan.setCurrentSequencePlan(null);
                }
                sequencePlan.getSequenceRemediationPlans().remove(srp);
            }
        }
        sequenceRemediationPlans.clear();
    }
}
