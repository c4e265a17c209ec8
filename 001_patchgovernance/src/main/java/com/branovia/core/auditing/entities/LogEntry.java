/*
 * Maps one audit log row to table log_entry; LogService fills every field except the id through
 * the chained setters and then saves it.
 */
package com.branovia.core.auditing.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;
import com.branovia.model.shared.LogLevel;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

// One entry of the audit log: what happened (description, details), to which object, by whom.
@Entity
@Table(name = "log_entry")
@Getter
@Setter
@Accessors(chain = true)
public class LogEntry extends BaseEntity {

    /**
     * With allocationSize 1, each new entry draws its id straight from log_entry_seq, and no block
     * of ids is cached in memory.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "log_entry_seq")
    @SequenceGenerator(name = "log_entry_seq", sequenceName = "log_entry_seq", allocationSize = 1)
    private Long id;

    /**
     * Stored in column log_time, not in a column named time.
     */
    @Column(name = "log_time")
    private Date time;

    /**
     * Stored as the constant's name, so reordering LogLevel is harmless but renaming a constant
     * leaves older rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private LogLevel level;

    /**
     * A text column, so long descriptions are not cut to a varchar length.
     */
    @Column(columnDefinition = "text")
    private String description;

    @Column(columnDefinition = "text")
    private String details;

    private String objectDescription;

    private String machineId;

    @ManyToOne(fetch = FetchType.LAZY)
    private AppUser user;

    /**
     * LogService copies this from the user when it writes the entry, so the name can be read
     * without loading the lazy user association.
     */
    private String username;
}
