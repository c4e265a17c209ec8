package com.branovia.event;

import com.branovia.automation.tasks.entities.AutomationTaskType;

/**
 * An endpoint needs a reboot after a task (ADD) or has rebooted (DELETE); the object is the
 * EndpointServer, the task type the kind of task that asked for it.
 */
public class EndpointRebootEvent extends ObjectEvent {

    private AutomationTaskType taskType;

    public EndpointRebootEvent(Object source) {
        super(source);
    }

    public AutomationTaskType getTaskType() {
        return taskType;
    }

    public EndpointRebootEvent setTaskType(AutomationTaskType taskType) {
        this.taskType = taskType;
        return this;
    }
}
