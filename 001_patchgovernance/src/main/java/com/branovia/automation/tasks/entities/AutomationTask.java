package com.branovia.automation.tasks.entities;

import com.branovia.model.BaseEntity;
import com.branovia.os.OsName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A task the agents run: a script (or a command line) with named parameter values. The data file
 * is not kept with the task: it is set before a run and stored with that run.
 */
@Entity
@Table(name = "automation_task")
@Getter
@Setter
@Accessors(chain = true)
public class AutomationTask extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "automation_task_seq")
    @SequenceGenerator(name = "automation_task_seq", sequenceName = "automation_task_seq", allocationSize = 1)
    private Long id;

    private String name;

    private String description;

    @Enumerated(EnumType.STRING)
    private AutomationTaskType type = AutomationTaskType.SCRIPT;

    @ManyToOne
    private AutomationScript script;

    private String executionCommand;

    /** Run with administrator / root rights on the endpoint. */
    private boolean elevated;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "automation_task_parameter", joinColumns = @JoinColumn(name = "automation_task_id"))
    @MapKeyColumn(name = "name")
    @Column(name = "value", columnDefinition = "text")
    private Map<String, String> parameters = new HashMap<>();

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "automation_task_os", joinColumns = @JoinColumn(name = "automation_task_id"))
    @Enumerated(EnumType.STRING)
    @Column(name = "os_name")
    private Set<OsName> osList = new HashSet<>();

    @Transient
    private DataFile dataFile;

    /** The parameter values one run was sent with, put back from its activity; never stored. */
    @Transient
    private Map<String, String> values;

    /** The value of the run whose values were put on the task, else the task's own. */
    public String getValue(String parameterName) {
        return values != null ? values.get(parameterName) : parameters.get(parameterName);
    }

    @Override
    public String toString() {
        return "AutomationTask{id=" + id + ", name=" + name + "}";
    }
}
