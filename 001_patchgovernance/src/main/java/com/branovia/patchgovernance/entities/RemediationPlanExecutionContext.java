/*
 * JPA entity tying one agent task item, automation activity or scheduler run to the remediation
 * plan it served, together with the task kind and the computer groups involved. It can reference
 * the live plan or a RemediationPlanSnapshot, so the record still names the plan after the plan
 * row is deleted. Every association loads lazily, so callers must read them inside an open
 * persistence session.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationTaskScheduler;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.BaseEntity;
import com.branovia.model.ComputerGroup;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** Links an agent task item run for a plan to the plan (or its snapshot once deleted) and the groups it served. */
@Entity
@Table(name = "pg_remediation_plan_execution_context")
@Getter
@Setter
@Accessors(chain = true)
public class RemediationPlanExecutionContext extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_remediation_plan_execution_context_seq")
    @SequenceGenerator(name = "pg_remediation_plan_execution_context_seq", sequenceName = "pg_remediation_plan_execution_context_seq", allocationSize = 1)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    private AgentTaskItem agentTaskItem;

    @ManyToOne(fetch = FetchType.LAZY)
    private AutomationTaskActivity automationTaskActivity;

    @ManyToOne(fetch = FetchType.LAZY)
    private AutomationTaskScheduler taskScheduler;

    /**
     * Points at the live plan; after the plan is deleted, the snapshot link below identifies it
     * instead.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private RemediationPlan remediationPlan;

    @ManyToOne(fetch = FetchType.LAZY)
    private RemediationPlanSnapshot remediationPlanSnapshot;

    /**
     * Stored by constant name, so PgTaskType constants can be reordered but not renamed without
     * changing stored rows.
     */
    @Enumerated(EnumType.STRING)
    private PgTaskType taskType;

    /**
     * Links are rows of pg_rp_execution_context_to_group with context_id and group_id; as a Set, a
     * group appears at most once per context in memory.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pg_rp_execution_context_to_group",
            joinColumns = @JoinColumn(name = "context_id"),
            inverseJoinColumns = @JoinColumn(name = "group_id"))
    private Set<ComputerGroup> computerGroups;
}
