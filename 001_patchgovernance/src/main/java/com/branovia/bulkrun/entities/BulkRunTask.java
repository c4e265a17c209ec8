/*
 * Holds one row per endpoint and bulk-run type, which the unique constraint enforces.
 * BulkTaskRunnerService reads the start time, end time, success and failure counter to decide
 * which rows are running, which are overdue and which are due again.
 */
package com.branovia.bulkrun.entities;

import com.branovia.bulkrun.services.BulkRunType;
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
import javax.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** The run of one bulk-run kind on one endpoint; a null start time means due. */
@Entity
@Table(name = "bulk_run_task", uniqueConstraints = @UniqueConstraint(columnNames = {"endpoint_id", "type"}))
@Getter
@Setter
@Accessors(chain = true)
public class BulkRunTask extends BaseEntity {

    // With an allocation size of 1, every insert takes exactly one value from the sequence.
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "bulk_run_task_seq")
    @SequenceGenerator(name = "bulk_run_task_seq", sequenceName = "bulk_run_task_seq", allocationSize = 1)
    private Long id;

    @Column(name = "endpoint_id")
    private Long endpointId;

    // The type is stored as the enum name, so renaming a constant orphans rows that hold the old
    // name.
    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private BulkRunType type;

    private Date startTime;

    private Date endTime;

    // This stays null while a run is due or still running.
    private Boolean success;

    /** Failed runs in a row. */
    private int failedIterations;
}
