/*
 * Spring Data CRUD access to agent tasks, with no custom queries.
 */
package com.branovia.core.activities.repositories;

import com.branovia.model.AgentTask;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AgentTaskRepository extends JpaRepository<AgentTask, Long> {
}
