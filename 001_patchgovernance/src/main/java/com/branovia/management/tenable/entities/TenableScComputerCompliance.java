/*
 * Maps table tenable_sc_computer_compliance with only an id drawn from its own sequence, one value
 * per insert. A PgComputer holds the link to it, and TenableScOuterService unlinks and removes
 * these rows.
 */
package com.branovia.management.tenable.entities;

import com.branovia.model.BaseEntity;

import lombok.Getter;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

// What Tenable SC reports for one pg computer (the importer fills it in).
@Entity
@Table(name = "tenable_sc_computer_compliance")
@Getter
public class TenableScComputerCompliance extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tenable_sc_computer_compliance_seq")
    @SequenceGenerator(name = "tenable_sc_computer_compliance_seq", sequenceName = "tenable_sc_computer_compliance_seq", allocationSize = 1)
    private Long id;
}
