/*
 * JPA entity for an operating system name and architecture pair that belongs to an update through
 * the read-only update_id column. Equality and hash code use only name and architecture, so rows
 * with different ids or updates compare equal. The boolean helpers classify the name through
 * OsName.isOfOsType and return false when the name is unset.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import javax.persistence.*;

// An operating system and architecture an update applies to. Equal by name and architecture.
@Entity
@Table(name = "pg_os")
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
public class PgOs extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_os_seq")
    @SequenceGenerator(name = "pg_os_seq", sequenceName = "pg_os_seq", allocationSize = 1)
    private Long id;

    /**
     * Because only this field and architecture enter equals and hashCode, a HashSet of PgOs keeps
     * one entry per name and architecture pair.
     */
    @EqualsAndHashCode.Include
    @Enumerated(EnumType.STRING)
    private OsName name;

    @EqualsAndHashCode.Include
    @Enumerated(EnumType.STRING)
    private OsArchitecture architecture;

    // Written through UpdatePatch's osList collection.
    @Column(name = "update_id", insertable = false, updatable = false)
    private Long updateId;

    /**
     * Returns false when name is null; otherwise OsName decides whether the name falls under
     * ALL_WINDOWS.
     */
    public boolean isWindowsOs() {
        return name != null && name.isOfOsType(OsName.ALL_WINDOWS);
    }

    public boolean isUbuntuOs() {
        return name != null && name.isOfOsType(OsName.LINUX_UBUNTU);
    }

    public boolean isDebianOs() {
        return name != null && name.isOfOsType(OsName.LINUX_DEBIAN);
    }

    /**
     * Returns the enum constant name, which is the text stored in the column, or null when unset.
     */
    public String getNameAsString() {
        return name == null ? null : name.name();
    }
}
