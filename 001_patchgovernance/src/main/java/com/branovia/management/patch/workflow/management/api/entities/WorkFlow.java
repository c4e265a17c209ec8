/*
 * Persisted workflow read through WorkFlowService and run through WorkFlowActivityService, which
 * turns the pre- and post-patching task lists into endpoint activities in the lists' stored order.
 */
package com.branovia.management.patch.workflow.management.api.entities;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.model.BaseEntity;
import com.branovia.os.OsName;

import java.util.ArrayList;
import java.util.List;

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
import javax.persistence.OrderColumn;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A patching workflow for one OS family: automation tasks run on the endpoint before and after
 * the patches are applied. One workflow per OS family is the default.
 */
@Entity
@Table(name = "work_flow")
@Getter
@Setter
@Accessors(chain = true)
public class WorkFlow extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "work_flow_seq")
    @SequenceGenerator(name = "work_flow_seq", sequenceName = "work_flow_seq", allocationSize = 1)
    private Long id;

    private String name;

    /**
     * Stored as the enum constant's name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private OsName osName;

    /**
     * WorkFlowRepository filters on this flag; nothing here keeps it unique per OS family, so
     * WorkFlowService takes the lowest id when several match.
     */
    private boolean isDefault;

    /**
     * Tasks are shared with other workflows through the join table; the task_order column keeps
     * the list order, and the lazy list must be read inside a transaction.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "work_flow_pre_patching_task",
            joinColumns = @JoinColumn(name = "work_flow_id"),
            inverseJoinColumns = @JoinColumn(name = "automation_task_id"))
    @OrderColumn(name = "task_order")
    private List<AutomationTask> prePatchingTasks = new ArrayList<>();

    /**
     * Same join-table layout as the pre-patching tasks, in a table of its own.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "work_flow_post_patching_task",
            joinColumns = @JoinColumn(name = "work_flow_id"),
            inverseJoinColumns = @JoinColumn(name = "automation_task_id"))
    @OrderColumn(name = "task_order")
    private List<AutomationTask> postPatchingTasks = new ArrayList<>();

    @Override
    public String toString() {
        // Uses only plain columns, so printing a detached workflow does not touch the lazy task
        // lists.
        return "WorkFlow{id=" + id + ", name=" + name + ", os=" + osName + "}";
    }
}
