/*
 * Spring Data repository giving plain create, read, update and delete access to scripts.
 */
package com.branovia.automation.tasks.repositories;

import com.branovia.automation.tasks.entities.AutomationScript;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AutomationScriptRepository extends JpaRepository<AutomationScript, Long> {
}
