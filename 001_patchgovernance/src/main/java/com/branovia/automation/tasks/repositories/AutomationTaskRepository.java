/*
 * Looks up automation tasks by name and by their script's built-in file.
 */
package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.AutomationTask;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutomationTaskRepository extends JpaRepository<AutomationTask, Long> {

    /**
     * Lowest id comes first; tasks without a script never match.
     */
    List<AutomationTask> findByNameAndScript_BuiltInScriptFileOrderByIdAsc(String name, String builtInScriptFile);
}
