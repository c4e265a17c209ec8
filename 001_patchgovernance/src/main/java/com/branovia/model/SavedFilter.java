package com.branovia.model;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

// A saved endpoint query (a smart group). Its computer groups hold the computers it selects: an
// INTERNAL one and, for WSUS-discovered computers, a WSUS one.
@Entity
@Table(name = "saved_filters")
@Getter
@Setter
@Accessors(chain = true)
public class SavedFilter extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "saved_filters_seq")
    @SequenceGenerator(name = "saved_filters_seq", sequenceName = "saved_filters_seq", allocationSize = 1)
    private Long id;

    private String name;

    /** The endpoint query, as JSON. */
    @Column(columnDefinition = "text")
    private String filters;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private SavedFilterType type;

    private Boolean forPatching;

    /** Summary of the statuses of its computer groups, see {@link #calculateStatus()}. */
    @Enumerated(EnumType.STRING)
    private GroupStatus status;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "creator_id")
    private AppUser creator;

    @OneToMany(mappedBy = "savedFilter", fetch = FetchType.LAZY)
    private Set<ComputerGroup> computerGroups = new LinkedHashSet<>();

    /**
     * Sets the status from the computer groups: DELETING when one is being deleted, else
     * SYNCHRONIZING when one is synchronizing, else READY.
     */
    public GroupStatus calculateStatus() {
        GroupStatus result = GroupStatus.READY;
        for (ComputerGroup group : computerGroups) {
            if (group.getStatus() == GroupStatus.DELETING) {
                result = GroupStatus.DELETING;
                break;
            }
            if (group.getStatus() == GroupStatus.SYNCHRONIZING) {
                result = GroupStatus.SYNCHRONIZING;
            }
        }
        status = result;
        return result;
    }

    @Override
    public String toString() {
        return "SavedFilter{id=" + id + ", name=" + name + ", type=" + type + "}";
    }
}
