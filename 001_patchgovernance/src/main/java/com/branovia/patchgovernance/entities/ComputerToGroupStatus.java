/*
 * Persisted join row between a pg computer and a computer group, carrying the state of that
 * membership. PgComputer creates and removes these rows through its own group set.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.ComputerGroup;
import com.branovia.model.GroupStatus;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

// Membership of a pg computer in a computer group, with the state of that membership.
@Entity
@Table(name = "pg_computer_to_group")
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class ComputerToGroupStatus extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_computer_to_group_seq")
    @SequenceGenerator(name = "pg_computer_to_group_seq", sequenceName = "pg_computer_to_group_seq", allocationSize = 1)
    private Long id;

    /**
     * Required: a row needs both a computer and a group before it can be saved.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "computer_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private PgComputer computer;

    @ManyToOne(optional = false)
    @JoinColumn(name = "group_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private ComputerGroup group;

    /**
     * PgComputer.calculateGroupStatus reads these states to derive the computer's overall group
     * status.
     */
    @Enumerated(EnumType.STRING)
    private GroupStatus status;

    /**
     * Sets only this side of the link; the row is saved only once it is also added to the
     * computer's group set, as PgComputer.addGroup does with READY.
     */
    public ComputerToGroupStatus(PgComputer computer, ComputerGroup group, GroupStatus status) {
        this.computer = computer;
        this.group = group;
        this.status = status;
    }
}
