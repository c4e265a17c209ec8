/*
 * Standard Spring Data CRUD access to audit log entries, keyed by their Long id.
 */
package com.branovia.core.auditing.repositories;

import com.branovia.core.auditing.entities.LogEntry;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LogEntryRepository extends JpaRepository<LogEntry, Long> {
}
