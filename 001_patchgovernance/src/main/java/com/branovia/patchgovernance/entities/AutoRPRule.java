/*
 * Persisted rule linking one patch filter to an owned schedule entry, a list of workflows and the
 * settings of the plans it creates: enabled, create-now, auto-activate and emergency flags, a
 * maintenance window id, an SLA length in days and an ITSM template id. PatchFilter keeps its own
 * set of rules in step with the rule's patchFilter field. The notification settings are embedded
 * in the rule's own row.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** Rule that creates remediation plans on a schedule from the patches a patch filter selects. */
@Entity
@Table(name = "pg_auto_rp_rule")
@Getter
@Setter
@Accessors(chain = true)
public class AutoRPRule extends BaseEntity {

    /**
     * allocationSize 1 makes each insert take its id straight from pg_auto_rp_rule_seq, with no
     * block of ids cached in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_auto_rp_rule_seq")
    @SequenceGenerator(name = "pg_auto_rp_rule_seq", sequenceName = "pg_auto_rp_rule_seq", allocationSize = 1)
    private Long id;

    /**
     * Saving a second rule with an existing name fails on the unique constraint.
     */
    @Column(unique = true)
    private String name;

    // Filter, schedule and workflows are eager: the evaluation job works on the rules it reads
    // outside any transaction.
    /** Set through PatchFilter.addAutoRPRule / removeAutoRPRule. */
    @ManyToOne(fetch = FetchType.EAGER)
    private PatchFilter patchFilter;

    /**
     * Lazy, unlike the filter: reading the creating user of a rule loaded outside a session needs
     * its own fetch.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private AppUser createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    private AppUser modifiedBy;

    /**
     * Boolean wrappers: a new rule leaves these null until they are set, so readers must handle
     * null as well as true and false.
     */
    private Boolean enabled;

    private Boolean createNow;

    private Boolean autoActivate;

    private Boolean emergency;

    /**
     * Held as a bare id with no foreign key, so deleting the window does not touch this value.
     */
    private Long maintenanceWindowId;

    private Integer slaEndPeriodDays;

    private String itsmTemplateSysId;

    /**
     * The rule owns its schedule entry: saving or deleting the rule does the same to the entry,
     * and replacing or clearing it deletes the old entry's row.
     */
    @OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private ScheduleEntry scheduleEntry;

    /**
     * Only links in the join table: removing a rule, or a workflow from this list, deletes join
     * rows and never the workflows.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "pg_auto_rp_rule_workflow",
            joinColumns = @JoinColumn(name = "rule_id"),
            inverseJoinColumns = @JoinColumn(name = "workflow_id"))
    private List<WorkFlow> workFlows;

    @Embedded
    private RemediationPlanNotification notification;
}
