package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** Update counts of one computer: over all its updates (ALL) or over the updates of a plan (RP). */
@Entity
@Table(name = "pg_computer_compliance")
@Getter
@Setter
@Accessors(chain = true)
public class ComputerCompliance extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_computer_compliance_seq")
    @SequenceGenerator(name = "pg_computer_compliance_seq", sequenceName = "pg_computer_compliance_seq", allocationSize = 1)
    private Long id;

    // Goes with its computer when deleted computers are purged.
    @ManyToOne
    @OnDelete(action = OnDeleteAction.CASCADE)
    private PgComputer computer;

    /** RP rows go with their plan; the other types have none. */
    @ManyToOne(fetch = FetchType.LAZY)
    @OnDelete(action = OnDeleteAction.CASCADE)
    private RemediationPlan remediationPlan;

    @Enumerated(EnumType.STRING)
    private ComputerComplianceType type;

    private Integer installedCount;

    private Integer notInstalledCount;

    /** Missing plus ignored-missing updates. */
    private Integer notInstalledLimitedCount;

    private Integer failedCount;

    private Float cvss;

    /** 0 none, 1 suspended, 2 suspended for lack of a maintenance window. */
    private int suspension;

    private Date lastSyncTime;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pg_compliance_update_status",
            joinColumns = @JoinColumn(name = "compliance_id"),
            inverseJoinColumns = @JoinColumn(name = "update_status_id"),
            foreignKey = @ForeignKey(name = "fk_pg_compliance_update_status_compliance",
                    foreignKeyDefinition = "foreign key (compliance_id) references pg_computer_compliance on delete cascade"),
            inverseForeignKey = @ForeignKey(name = "fk_pg_compliance_update_status_status",
                    foreignKeyDefinition = "foreign key (update_status_id) references pg_computer_update_status on delete cascade"))
    private List<ComputerUpdateStatus> updateStatuses;

    public ComputerCompliance initCountersWithZero() {
        installedCount = 0;
        notInstalledCount = 0;
        notInstalledLimitedCount = 0;
        failedCount = 0;
        return this;
    }

    /** Installed share of the counted updates (0..1); a computer with nothing to apply counts as 1. */
    public float getCompletedOrNotApplicable() {
        int installed = installedCount == null ? 0 : installedCount;
        int total = installed + (notInstalledCount == null ? 0 : notInstalledCount) + (failedCount == null ? 0 : failedCount);
        return total == 0 ? 1.0F : (float) installed / total;
    }
}
