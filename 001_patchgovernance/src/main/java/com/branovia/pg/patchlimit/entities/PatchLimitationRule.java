package com.branovia.pg.patchlimit.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.SavedFilter;
import com.branovia.patchgovernance.entities.PatchFilter;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A patch compliance rule: on the computers of its smart groups only the patches its patch bundles
 * (patch filters) select are required; their other missing patches are ignored. A rule whose
 * bundles are not all valid is not applied (see validationError).
 */
@Entity
@Table(name = "pg_patch_limitation_rule")
@Getter
@Setter
@Accessors(chain = true)
public class PatchLimitationRule extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_patch_limitation_rule_seq")
    @SequenceGenerator(name = "pg_patch_limitation_rule_seq", sequenceName = "pg_patch_limitation_rule_seq", allocationSize = 1)
    private Long id;

    private String name;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pg_patch_limitation_rule_to_filter",
            joinColumns = @JoinColumn(name = "rule_id"),
            inverseJoinColumns = @JoinColumn(name = "patch_filter_id"))
    private Set<PatchFilter> patchFilters = new LinkedHashSet<>();

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pg_patch_limitation_rule_to_saved_filter",
            joinColumns = @JoinColumn(name = "rule_id"),
            inverseJoinColumns = @JoinColumn(name = "saved_filter_id"))
    private Set<SavedFilter> savedFilters = new LinkedHashSet<>();

    private boolean valid = true;

    @Column(columnDefinition = "text")
    private String validationError;

    @Override
    public String toString() {
        return "PatchLimitationRule{id=" + id + ", name=" + name + "}";
    }
}
