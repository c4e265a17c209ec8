/*
 * Stores one parameter value on an automation task loaded by id, all in one transaction.
 */
package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.repositories.AutomationTaskRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AutomationTaskService {

    @Autowired
    private AutomationTaskRepository repository;

    /** Sets one parameter value of the task (adding the parameter when missing) and returns the saved task. */
    @Transactional
    public AutomationTask updateTaskValue(long taskId, String parameterName, String value) {
        // An unknown id fails with IllegalArgumentException before anything changes.
        final AutomationTask task = repository.findById(taskId)
                .orElseThrow(() -> new IllegalArgumentException("No automation task with id " + taskId));
        // A name already present gets its value replaced; a new name is added.
        task.getParameters().put(parameterName, value);
        return repository.save(task);
    }
}
