/*
 * Persisted package version for one OS, unique by name, version, OS and epoch, listing the updates
 * that contain it.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;
import com.branovia.os.OsName;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.*;

// A package version for an OS, with the updates (advisories) that ship it.
@Entity
@Table(name = "pg_computer_package",
        uniqueConstraints = @UniqueConstraint(columnNames = {"name", "version", "os_name", "epoch"}))
@Getter
@Setter
@Accessors(chain = true)
public class ComputerPackage extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_computer_package_seq")
    @SequenceGenerator(name = "pg_computer_package_seq", sequenceName = "pg_computer_package_seq", allocationSize = 1)
    private Long id;

    private String name;

    private String version;

    // Part of the unique key, so two rows that differ only in epoch are both allowed.
    private String epoch;

    @Enumerated(EnumType.STRING)
    @Column(name = "os_name")
    private OsName osName;

    @Temporal(TemporalType.TIMESTAMP)
    private Date announceTime;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationTime;

    // UpdatePatch owns this link through its packages field, so changes made only to this set are
    // not saved.
    @ManyToMany(mappedBy = "packages", fetch = FetchType.LAZY)
    private Set<UpdatePatch> patches = new HashSet<>();
}
