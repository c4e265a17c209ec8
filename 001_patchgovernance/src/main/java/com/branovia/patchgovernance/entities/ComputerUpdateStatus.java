/*
 * Persisted state of one update on one pg computer: status, failure reason and source, with the
 * ids and times of install activity. Each write of these three fields goes through
 * ChangeAwareEntity.change, so other code can see what changed in this entity. setNotFailedStatus
 * combines a status write with clearing the failure reason. getIdForOperation picks the id used to
 * install or remove the update on the endpoint, and getShallowCopy gives a detached value copy.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.utils.changeaware.ChangeAwareEntity;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

// The state of one update on one pg computer. Status, failure reason and source changes are
// recorded (see ChangeAwareEntity); timestamps are not.
@Entity
@Table(name = "pg_computer_update_status")
@Getter
@Setter
@Accessors(chain = true)
public class ComputerUpdateStatus extends ChangeAwareEntity {

    /**
     * allocationSize 1 takes each new id straight from the sequence.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_computer_update_status_seq")
    @SequenceGenerator(name = "pg_computer_update_status_seq", sequenceName = "pg_computer_update_status_seq", allocationSize = 1)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "computer_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private PgComputer computer;

    @ManyToOne
    @JoinColumn(name = "update_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private UpdatePatch update;

    /**
     * Lombok setters are turned off for these three fields so that only the hand-written setters
     * below, which route through change, can write them.
     */
    @Setter(AccessLevel.NONE)
    @Enumerated(EnumType.STRING)
    private EndpointUpdateStatus status;

    @Setter(AccessLevel.NONE)
    @Enumerated(EnumType.STRING)
    private EndpointUpdateFailureReason failureReason;

    @Setter(AccessLevel.NONE)
    @Enumerated(EnumType.STRING)
    private ComputerUpdateStatusSource source;

    private String installId;

    private String transactionId;

    // The workflow execution state that last acted on this status.
    private Long executionId;

    /**
     * No setter in this class changes these times, so callers must update them next to the status
     * or failure changes.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTimeChanged;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTimeInstallChanged;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastTimeFailureChanged;

    /**
     * The database deletes a status's parser links along with the status.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pg_computer_update_status_to_vuln_parser",
            joinColumns = @JoinColumn(name = "status_id"),
            inverseJoinColumns = @JoinColumn(name = "parser_id"))
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Set<PgVulnerabilityParser> parsers = new HashSet<>();

    public ComputerUpdateStatus setStatus(EndpointUpdateStatus status) {
        // change receives the old and new values and returns the value that is stored.
        this.status = change("status", this.status, status);
        return this;
    }

    /**
     * Sets the status and clears the failure reason.
     */
    public ComputerUpdateStatus setNotFailedStatus(EndpointUpdateStatus status) {
        // The status is set before the failure is cleared, so both changes go through change and
        // return the same instance for chaining.
        setStatus(status);
        return setFailure(null);
    }

    public ComputerUpdateStatus setFailure(EndpointUpdateFailureReason failureReason) {
        this.failureReason = change("failureReason", this.failureReason, failureReason);
        return this;
    }

    public ComputerUpdateStatus setSource(ComputerUpdateStatusSource source) {
        this.source = change("source", this.source, source);
        return this;
    }

    /**
     * The id an endpoint installs or removes the update by: the install id when known, else the
     * update's uid.
     */
    public String getIdForOperation() {
        // A null or empty install id falls back to the update's uid; in that case update must be
        // set, or this throws a NullPointerException.
        return installId != null && !installId.isEmpty() ? installId : update.getUpdateUid();
    }

    /**
     * A detached copy of the plain values (no parsers, no recorded changes).
     */
    public ComputerUpdateStatus getShallowCopy() {
        // A new instance, so its parsers set is a new empty set rather than the original's.
        ComputerUpdateStatus copy = new ComputerUpdateStatus();
        // The copy keeps the same id, so it still stands for the same row.
        copy.id = id;
        copy.computer = computer;
        copy.update = update;
        // Fields are assigned directly, bypassing change, so the copy records no changes.
        copy.status = status;
        copy.failureReason = failureReason;
        copy.source = source;
        copy.installId = installId;
        copy.transactionId = transactionId;
        copy.executionId = executionId;
        copy.lastTimeChanged = lastTimeChanged;
        copy.lastTimeInstallChanged = lastTimeInstallChanged;
        copy.lastTimeFailureChanged = lastTimeFailureChanged;
        return copy;
    }
}
