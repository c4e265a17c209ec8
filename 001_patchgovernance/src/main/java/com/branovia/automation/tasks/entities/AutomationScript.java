/*
 * JPA entity for a script that tasks point to; its type picks the command prefix the agent runs
 * the file with.
 */
package com.branovia.automation.tasks.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** A script the agents run; built-in scripts are named by the file the agent carries. */
@Entity
@Table(name = "automation_script")
@Getter
@Setter
@Accessors(chain = true)
public class AutomationScript extends BaseEntity {

    /**
     * allocationSize 1 makes each insert fetch the next sequence value instead of reserving a
     * block of values.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "automation_script_seq")
    @SequenceGenerator(name = "automation_script_seq", sequenceName = "automation_script_seq", allocationSize = 1)
    private Long id;

    private String name;

    private String description;

    @Enumerated(EnumType.STRING)
    private AutomationScriptType type;

    /**
     * New scripts start as GENERAL; AutomationScriptCategory.createConsumerToApplyCategory can
     * switch them to another category.
     */
    @Enumerated(EnumType.STRING)
    private AutomationScriptCategory category = AutomationScriptCategory.GENERAL;

    /**
     * AutomationTaskRepository looks tasks up by this value together with the task name.
     */
    private String builtInScriptFile;
}
