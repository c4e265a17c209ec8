/*
 * Persisted approval state of one update for one computer group, one row per update and group
 * pair.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.ComputerGroup;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import javax.persistence.*;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

// The approval of an update for one computer group.
@Entity
@Table(name = "pg_update_group_status")
@Getter
@Setter
@Accessors(chain = true)
public class ComputerGroupUpdateStatus extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_update_group_status_seq")
    @SequenceGenerator(name = "pg_update_group_status_seq", sequenceName = "pg_update_group_status_seq", allocationSize = 1)
    private Long id;

    /**
     * Deleting the update in the database also deletes its group approval rows.
     */
    @ManyToOne
    @JoinColumn(name = "update_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private UpdatePatch updatePatch;

    /**
     * Deleting the group likewise removes the rows that refer to it.
     */
    @ManyToOne
    @JoinColumn(name = "group_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private ComputerGroup group;

    /**
     * Stored by constant name, so renaming an ApprovalStatus constant leaves older rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ApprovalStatus approvalStatus;
}
