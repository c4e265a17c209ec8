package com.branovia.patchgovernance.entities;

import com.branovia.model.AppUser;
import com.branovia.patchgovernance.PgUpdateSearchDefinition;
import com.branovia.utils.Pair;
import com.branovia.utils.changeaware.ChangeAwareEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** A saved patch query ("patch bundle"), with the errors its last validation found. */
@Entity
@Table(name = "pg_patch_filter")
@Getter
@Setter
@Accessors(chain = true)
public class PatchFilter extends ChangeAwareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_patch_filter_seq")
    @SequenceGenerator(name = "pg_patch_filter_seq", sequenceName = "pg_patch_filter_seq", allocationSize = 1)
    private Long id;

    @Column(unique = true)
    private String name;

    @Column(length = 4000)
    private String description;

    /** The patch query as JSON. */
    @Column(columnDefinition = "text")
    private String filters;

    @ManyToOne(fetch = FetchType.LAZY)
    private AppUser createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    private AppUser modifiedBy;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pg_patch_filter_error", joinColumns = @JoinColumn(name = "patch_filter_id"))
    private Set<PatchFilterError> errors = new HashSet<>();

    /** Eager: the converters list the rule names after the services' own transactions have ended. */
    @OneToMany(mappedBy = "patchFilter", fetch = FetchType.EAGER)
    private Set<AutoRPRule> autoRPRules = new HashSet<>();

    /** Field values of the parsed query, keyed by (field, operator); filled by the parser. */
    @Transient
    private transient Map<Pair<String, String>, List<Object>> fieldsValues;

    public boolean isValid() {
        return errors == null || errors.isEmpty();
    }

    public void addError(PatchFilterError error) {
        errors.add(error);
    }

    public void clearErrors() {
        errors.clear();
    }

    public void addAutoRPRule(AutoRPRule rule) {
        autoRPRules.add(rule);
        rule.setPatchFilter(this);
    }

    public void removeAutoRPRule(AutoRPRule rule) {
        autoRPRules.remove(rule);
        rule.setPatchFilter(null);
    }

    /** One line per parsed field, labelled as the UI shows it, e.g. "Severity: CRITICAL, HIGH". */
    public String fieldValuesToString(PgUpdateSearchDefinition searchDefinition) {
        if (fieldsValues == null) {
            return "";
        }
        return fieldsValues.entrySet().stream()
                .map(e -> searchDefinition.getUIFilterForKey(e.getKey().getFirst(), e.getKey().getSec()) + ": "
                        + e.getValue().stream().map(String::valueOf).collect(Collectors.joining(", ")))
                .sorted()
                .collect(Collectors.joining("\n"));
    }

    /** Same filter when both have the same id (the rule service compares a filter sent by id with the stored one). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof PatchFilter && getId() != null && Objects.equals(getId(), ((PatchFilter) o).getId());
    }

    @Override
    public int hashCode() {
        return PatchFilter.class.hashCode();
    }
}
