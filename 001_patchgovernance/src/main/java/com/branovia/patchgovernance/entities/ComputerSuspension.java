package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.Date;

import javax.persistence.*;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

// A period in which a computer is not patched. The action only travels with a request.
@Entity
@Table(name = "pg_computer_suspension")
@Getter
@Setter
@Accessors(chain = true)
public class ComputerSuspension extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_computer_suspension_seq")
    @SequenceGenerator(name = "pg_computer_suspension_seq", sequenceName = "pg_computer_suspension_seq", allocationSize = 1)
    private Long id;

    @OneToOne
    @JoinColumn(name = "computer_id", unique = true)
    @OnDelete(action = OnDeleteAction.CASCADE)
    private PgComputer computer;

    @Temporal(TemporalType.TIMESTAMP)
    private Date fromDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date toDate;

    @Enumerated(EnumType.STRING)
    private SuspensionType type;

    @Enumerated(EnumType.STRING)
    private SuspensionReason reason;

    // For SKIP_NEXT: how many maintenance slots are skipped.
    private int skipNextMaintenanceQty;

    @Transient
    private SuspensionAction action;

    /**
     * A new, unsaved suspension with the same values and no computer.
     */
    public ComputerSuspension copy() {
        return new ComputerSuspension().from(this).setAction(action);
    }

    /**
     * Takes over the period, type, reason and skip count of the other suspension; id and
     * computer stay.
     */
    public ComputerSuspension from(ComputerSuspension other) {
        return setFromDate(other.getFromDate())
                .setToDate(other.getToDate())
                .setType(other.getType())
                .setReason(other.getReason())
                .setSkipNextMaintenanceQty(other.getSkipNextMaintenanceQty());
    }
}
