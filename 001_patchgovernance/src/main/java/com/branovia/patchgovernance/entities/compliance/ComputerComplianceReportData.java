package com.branovia.patchgovernance.entities.compliance;

import com.branovia.model.BaseEntity;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

import lombok.Getter;
import lombok.Setter;

/**
 * Patching state of one computer for the compliance summary: exactly one of the 0/1 flags is 1,
 * or inProgress holds the id of the active plan.
 */
@Entity
@Table(name = "pg_computer_compliance_report_data")
@Getter
@Setter
public class ComputerComplianceReportData extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_computer_compliance_report_data_seq")
    @SequenceGenerator(name = "pg_computer_compliance_report_data_seq", sequenceName = "pg_computer_compliance_report_data_seq", allocationSize = 1)
    private Long id;

    @OneToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    private PgComputer computer;

    private Date lastSyncTime;

    private Long suspended;

    private Long failed;

    /** Id of the plan in progress on the computer, else null. */
    private Long inProgress;

    private Long compliant;

    private Long pending;
}
