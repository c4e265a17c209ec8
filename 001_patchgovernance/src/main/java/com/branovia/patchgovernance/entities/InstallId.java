package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import javax.persistence.*;

// An id (package name, fileset, ...) by which an endpoint reports the installation of an update.
@Entity
@Table(name = "pg_update_install_id")
@Getter
@Setter
@Accessors(chain = true)
public class InstallId extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_update_install_id_seq")
    @SequenceGenerator(name = "pg_update_install_id_seq", sequenceName = "pg_update_install_id_seq", allocationSize = 1)
    private Long id;

    private String installId;

    // Written through UpdatePatch's installId collection.
    @Column(name = "update_id", insertable = false, updatable = false)
    private Long updateId;
}
