package com.branovia.patchgovernance.dtos;

import com.branovia.core.agents.dtos.OsAndArchitecture;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// An update as the updates pages list it, with endpoint counts overall or in one plan.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PgUpdateDto {
    private Long id;
    private String updateUid;
    private String title;
    private String viewTitle;
    private String category;
    private String severity;
    /** Epoch ms. */
    private Long releaseDate;
    private Float cvss;
    /** Comma-joined CVE names. */
    private String cve;
    private List<String> kbArticles;
    private List<String> products;
    private List<OsAndArchitecture> os;
    private Boolean supportedInstallation;
    private Boolean supportedRemoval;
    private String approvalStatus;
    /** Approval of the update in the requested plan. */
    private String requestedAction;
    private List<Long> planIds;
    private Long installedCount;
    private Long notInstalledCount;
    private Long failedCount;
    private Long inProgressCount;
    private Long unknownCount;
    private Long notApplicableCount;
    private Long installedPendingRebootCount;
    private Long downloadedCount;
    /** Vendor page of the update. */
    private String patchUrl;
    /** Payload download link. */
    private String url;
    private String vulnerabilitySource;
    /** Last import (epoch ms) per vulnerability parser. */
    private Map<String, Long> vulnerabilityImportDates;
    private boolean managed;
    private boolean visible;
}
