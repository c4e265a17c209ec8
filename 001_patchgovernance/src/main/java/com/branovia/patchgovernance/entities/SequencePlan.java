/*
 * Persists a named sequence of remediation plans. Each SequenceRemediationPlan child points back
 * through its sequencePlan field and is saved and deleted with this entity, and
 * currentSequencePlan marks the entry in force. The Lombok builder and the no-argument constructor
 * both start the entry list empty, so entries can be added right after build().
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Remediation plans run one after the other; the next starts when the current one meets its criterion. */
@Entity
@Table(name = "pg_sequence_plan")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SequencePlan extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_sequence_plan_seq")
    @SequenceGenerator(name = "pg_sequence_plan_seq", sequenceName = "pg_sequence_plan_seq", allocationSize = 1)
    private Long id;

    private String name;

    @Column(length = 4000)
    private String description;

    /**
     * Stored by constant name, so renaming a SequencePlanStatus constant leaves existing rows
     * unreadable; the builder leaves it null unless set.
     */
    @Enumerated(EnumType.STRING)
    private SequencePlanStatus status;

    @ManyToOne(fetch = FetchType.LAZY)
    private AppUser createdBy;

    private Date createdAt;

    @Builder.Default
    @OneToMany(mappedBy = "sequencePlan", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private List<SequenceRemediationPlan> sequenceRemediationPlans = new ArrayList<>();

    /** The entry whose plan runs now (or ran last). */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private SequenceRemediationPlan currentSequencePlan;
}
