package com.branovia.patchgovernance.dtos;

import com.branovia.core.agents.dtos.OsAndArchitecture;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// An update read by the updates search's native SQL, with its related rows, before UpdatesConverter makes a PgUpdateDto of it.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PgUpdateIntermediateDto {
    private Long id;
    private String updateUid;
    private String title;
    private String viewTitle;
    private String category;
    private String severity;
    private Timestamp releaseDate;
    private ApprovalStatus approvalStatus;
    private Boolean supportedInstallation;
    private Boolean supportedRemoval;
    private boolean managed;
    private boolean visible;
    private Set<String> cve;
    /** Highest CVSS score of the update's CVEs. */
    private Float score;
    private List<String> kbArticles;
    private List<OsAndArchitecture> os;
    private List<String> products;
    private List<Origin> origins;
    private List<CompStatus> computerStatuses;
    private List<RPStatus> remediationPlanStatuses;

    /** An origin of the update: name and OriginType name. */
    @Data
    @AllArgsConstructor
    public static class Origin {
        private String name;
        private String type;
    }

    /** The update's status on one computer. */
    @Data
    @AllArgsConstructor
    public static class CompStatus {
        private EndpointUpdateStatus status;
        private String compName;
        private long compId;
        private String failureReason;
        private Timestamp lastTimeInstallChanged;
        private Timestamp lastTimeFailureChanged;
    }

    /** The update in one remediation plan: its approval there, the plan's status name and the plan's counts. */
    @Data
    @AllArgsConstructor
    public static class RPStatus {
        private ApprovalStatus approvalStatus;
        private Long rpId;
        private String rpStatus;
        private Integer installedCount;
        private Integer notInstalledCount;
        private Integer failedCount;
        private Integer inProgressCount;
        private Integer ignoredNotInstalledCount;
    }
}
