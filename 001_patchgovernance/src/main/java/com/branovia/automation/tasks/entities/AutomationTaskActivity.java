package com.branovia.automation.tasks.entities;

import com.branovia.automation.tasks.dtos.AutomationTaskActivityState;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.BaseEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One run of an automation task on one endpoint (one agent task item): what was sent (parameters,
 * data file) and what came back (exit code, output).
 */
@Entity
@Table(name = "automation_task_activity")
@Getter
@Setter
@Accessors(chain = true)
public class AutomationTaskActivity extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "automation_task_activity_seq")
    @SequenceGenerator(name = "automation_task_activity_seq", sequenceName = "automation_task_activity_seq", allocationSize = 1)
    private Long id;

    @ManyToOne
    private AutomationTask task;

    @OneToOne
    @JoinColumn(name = "agent_task_item_id", unique = true)
    private AgentTaskItem agentTaskItem;

    private Date createDate;

    /** Parameter values the task had when this run was sent, as JSON. */
    @Column(columnDefinition = "text")
    private String parameterValues;

    @Embedded
    private DataFile dataFile;

    private Long exitCode;

    @Enumerated(EnumType.STRING)
    private AutomationActivityExitStatus exitStatus;

    @Column(columnDefinition = "text")
    private String output;

    /** Set once the program has taken the output into account. */
    private boolean outputProcessed;

    /** Run by the program for itself, outside the tasks a user manages. */
    private Boolean unmanagedTask = Boolean.FALSE;

    /** The run fails when no answer came by then (watch-dog); null when not watched. */
    private Date watchDogDeadline;

    @ManyToOne
    private AutomationTaskScheduler scheduler;

    /** Worked out from the item and exit status on reading, never stored. */
    @Transient
    private AutomationTaskActivityState state;

    /** Marks the run as failed; the message becomes its output unless the agent wrote one. */
    public void fail(String message) {
        exitStatus = AutomationActivityExitStatus.FAILURE;
        if (output == null) {
            output = message;
        }
    }

    @Override
    public String toString() {
        return "AutomationTaskActivity{id=" + id + ", exitCode=" + exitCode + ", exitStatus=" + exitStatus + "}";
    }
}
