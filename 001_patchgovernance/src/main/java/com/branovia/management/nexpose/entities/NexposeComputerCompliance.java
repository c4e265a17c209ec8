/*
 * Holds one set of Nexpose figures; every field is a nullable wrapper type, so an unset figure
 * reads as null rather than 0.
 */
package com.branovia.management.nexpose.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** What the Nexpose scanner reports for one pg computer: vulnerability counts and risk score. */
@Entity
@Table(name = "nexpose_computer_compliance")
@Getter
@Setter
@Accessors(chain = true)
public class NexposeComputerCompliance extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "nexpose_computer_compliance_seq")
    @SequenceGenerator(name = "nexpose_computer_compliance_seq", sequenceName = "nexpose_computer_compliance_seq", allocationSize = 1)
    private Long id;

    /**
     * Counts are stored as given; nothing here keeps them consistent with one another.
     */
    private Integer nexposeCritical;

    private Integer nexposeSevere;

    private Integer nexposeExploits;

    private Integer nexposeMalwareKits;

    /**
     * Stored separately, not computed from the other counts.
     */
    private Integer nexposeTotal;

    /**
     * Long, unlike the counts, so a large score fits.
     */
    private Long nexposeRiskScore;
}
