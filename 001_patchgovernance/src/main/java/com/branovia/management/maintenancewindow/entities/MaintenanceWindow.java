package com.branovia.management.maintenancewindow.entities;

import com.branovia.model.BaseEntity;

import java.util.Date;

import javax.persistence.Column;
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

/**
 * A named maintenance schedule; its slots come from its schedule times. The next (or current)
 * slot is kept here so that queries can filter on it; MaintenanceWindowService refreshes it.
 */
@Entity
@Table(name = "maintenance_window")
@Getter
@Setter
@Accessors(chain = true)
public class MaintenanceWindow extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "maintenance_window_seq")
    @SequenceGenerator(name = "maintenance_window_seq", sequenceName = "maintenance_window_seq", allocationSize = 1)
    private Long id;

    private String name;

    @Column(columnDefinition = "text")
    private String description;

    /** Zone id (e.g. "Europe/Berlin") in which the schedule's wall-clock times are read. */
    private String timeZone;

    @Enumerated(EnumType.STRING)
    private MaintenanceWindowSource source = MaintenanceWindowSource.INTERNAL;

    private Date nextTimeSlotStart;

    private Date nextTimeSlotEnd;

    @Override
    public String toString() {
        return "MaintenanceWindow{id=" + id + ", name=" + name + "}";
    }
}
