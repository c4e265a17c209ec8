/*
 * Links a maintenance window to one schedule entry, and so to the slots that entry produces;
 * MaintenanceWindowService reads these rows per window and skips any row whose entry is null.
 */
package com.branovia.management.maintenancewindow.entities;

import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.BaseEntity;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** One schedule entry of a maintenance window. */
@Entity
@Table(name = "schedule_time")
@Getter
@Setter
@Accessors(chain = true)
public class ScheduleTime extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "schedule_time_seq")
    @SequenceGenerator(name = "schedule_time_seq", sequenceName = "schedule_time_seq", allocationSize = 1)
    private Long id;

    /**
     * Required, so every row belongs to exactly one window; ScheduleTimeRepository selects and
     * counts rows by this reference.
     */
    @ManyToOne(optional = false)
    private MaintenanceWindow maintenanceWindow;

    /**
     * Cascade and orphan removal tie the entry's life to this row: saving or deleting the row
     * saves or deletes its entry, and replacing the entry deletes the old one.
     */
    @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
    private ScheduleEntry scheduleEntry;
}
