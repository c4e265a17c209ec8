package com.branovia.model;

import lombok.Getter;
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

// A group of pg computers, built from a saved filter.
@Entity
@Table(name = "pg_computer_group")
@Getter
@Setter
@Accessors(chain = true)
public class ComputerGroup extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_computer_group_seq")
    @SequenceGenerator(name = "pg_computer_group_seq", sequenceName = "pg_computer_group_seq", allocationSize = 1)
    private Long id;

    private String name;

    private String uid;

    private String description;

    // Uid of the parent group (WSUS groups form a tree).
    private String parentUid;

    @Enumerated(EnumType.STRING)
    private ComputerGroupSource source;

    @Enumerated(EnumType.STRING)
    private GroupStatus status;

    @ManyToOne
    @JoinColumn(name = "saved_filter_id")
    private SavedFilter savedFilter;

    /**
     * True for the groups every WSUS server has built in ("All Computers", "Unassigned Computers").
     */
    public static boolean isSpecialWsusGroup(String groupName) {
        return "All Computers".equals(groupName) || "Unassigned Computers".equals(groupName);
    }
}
