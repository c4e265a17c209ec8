package com.branovia.properties;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Server settings from application.properties; each field names its key and default.
 * Comma-separated values bind to arrays and lists.
 */
@Getter
@Component
public class BranoviaProperties {

    /** Edition of the server; the agent-only edition runs no patch-governance jobs. */
    @Value("${product.type:server}")
    private String productType;

    // --- Outbound HTTP proxy (advisory and CVE sources)

    @Value("${proxy.advisories-announce-lists.enabled:false}")
    private Boolean proxyAdvisoriesAnnounceListsEnabled;

    @Value("${proxy.host:}")
    private String proxyHost;

    @Value("${proxy.port:#{null}}")
    private Integer proxyPort;

    @Value("${proxy.username:#{null}}")
    private String proxyUsername;

    @Value("${proxy.password:#{null}}")
    private String proxyPassword;

    // --- Advisory collection

    /** CentOS major versions whose announce lists are collected. */
    @Value("${advisory.collect.centos.versions:7}")
    private String[] advisoryCollectCentosVersions;

    /** Name or IP of the AIX NIM server endpoint. */
    @Value("${aix.nim.name-or-ip:}")
    private String aixNimNameOrIp;

    // --- Local patch repository (Solaris and AIX payloads)

    @Value("${local-repository.dir:}")
    private String localRepositoryDir;

    @Value("${local-repository.nfs.enabled:false}")
    private boolean localRepositoryNfsEnabled;

    @Value("${local-repository.nfs.mount-point:}")
    private String localRepositoryNfsMountPoint;

    @Value("${endpoint.patch.download-location:}")
    private String endpointPatchDownloadLocation;

    @Value("${endpoint.patch.unzip-location:}")
    private String endpointPatchUnzipLocation;

    @Value("${endpoint.patch.cpu-file-location:}")
    private String endpointPatchCpuFileLocation;

    @Value("${patching.aix.nfs-mount-point:/mnt/patches}")
    private String patchingNfsMountPointAix;

    @Value("${patching.aix.local-mount-point:/mnt/patches}")
    private String patchingLocalMountPointAix;

    // --- Computers

    /** Match a new endpoint to a stored computer by host name alone, not by host name and IPs. */
    @Value("${computers.merge-endpoints-by-hostname-only:false}")
    private Boolean mergeEndpointsByHostnameOnly;

    /** Hours after which computers (and updates) marked deleted are removed for good. */
    @Value("${computers.permanent-delete-after.hours:24}")
    private float permanentDeleteAfterHours;

    // --- Endpoint update scan

    @Value("${endpoint.updatescan.enabled:true}")
    private Boolean updateScanEnabled;

    @Value("${endpoint.updatescan.tasks-limit:20}")
    private int updateScanTasksLimit;

    @Value("${endpoint.updatescan.run-failed-after.mins:60}")
    private int updateScanRunFailedAfterMins;

    @Value("${endpoint.updatescan.periodical-run-delay.hours:24}")
    private float updateScanPeriodicalRunDelayHours;

    @Value("${endpoint.updatescan.failed-max-iterations:3}")
    private int updateScanFailedMaxIterations;

    // --- WSUS

    @Value("${wsus.update-lock-expiration-period.min:60}")
    private int wsusUpdateLockExpirationPeriodMin;

    @Value("${wsus.fail-unfinished-tasks-timeout.min:120}")
    private int wsusFailUnfinishedTasksTimeout;

    /** Update categories taken from WSUS; empty keeps every update. */
    @Value("${wsus.target-patch-categories:}")
    private List<String> wsusTargetPatchCategories;

    @Value("${wsus.patch-update.periodical-full-scan.enabled:true}")
    private Boolean wsusPatchUpdateEnablePeriodicalFullScan;

    @Value("${wsus.patch-update.periodical-full-scan.delay.hours:24}")
    private float wsusPatchUpdatePeriodicalFullScanDelayHours;

    @Value("${wsus.sync-group-approval.enabled:false}")
    private Boolean wsusSyncGroupApprovalEnabled;

    // --- Maintenance windows and suspensions

    @Value("${maintenance-windows.ignore:false}")
    private Boolean maintenanceWindowsIgnore;

    /** Deploy to computers that have no maintenance window. */
    @Value("${maintenance-windows.deploy-on-missing:false}")
    private Boolean maintenanceWindowsDeployOnMissing;

    @Value("${suspension.overrides-emergency-remediation:false}")
    private Boolean suspensionOverridesEmergencyRemediation;

    // --- Remediation plans and their execution

    @Value("${remediation-plan.sla-period.days:30}")
    private int remediationPlanSlaPeriodDays;

    @Value("${remediation-plan.delete-cancelled-after.days:30}")
    private int remediationPlanDeleteCancelledAfterDays;

    /** Parallelism of the plan execution job's fork-join pool; must be positive. */
    @Value("${remediation-plan.execution.parallelism:4}")
    @Getter(AccessLevel.NONE)
    private int rpJobForkJoinPoolParallelism;

    /** Most patches (installs first, then removals) applied to a computer in one run. */
    @Value("${remediation-plan.execution.num-patches-to-apply:500}")
    private int numPatchesToApply;

    @Value("${remediation-plan.execution.skip-post-patching-tasks-on-previous-fails:false}")
    private Boolean skipWorkflowPostPatchingTasksOnPreviousFails;

    @Value("${remediation-plan.execution.cache.enabled:true}")
    @Getter(AccessLevel.NONE)
    private boolean cacheForRpExecution;

    @Value("${remediation-plan.execution.rpm-full-cache:false}")
    @Getter(AccessLevel.NONE)
    private boolean fullCacheForRpm;

    @Value("${computer-update-status.log-changes:false}")
    @Getter(AccessLevel.NONE)
    private boolean compUpdateStatusChangeLogged;

    // --- ITSM tickets

    /** AUTO, EXTERNAL or MANUAL (case ignored). */
    @Value("${itsm.approval-mode:auto}")
    private String itsmApprovalMode;

    @Value("${itsm.ticket.close-retry:false}")
    private Boolean itsmTicketPgCloseRetry;

    @Value("${itsm.ticket.cancel-approved-only:false}")
    private Boolean itsmTicketCancelApprovedOnly;

    @Value("${itsm.ticket.create-new-on-reopen:false}")
    private boolean itsmPgTicketCreateNewOnReopen;

    @Value("${itsm.ticket.check-before-create:false}")
    private boolean itsmPgTicketCheckBeforeCreate;

    @Value("${itsm.ticket.content-update-on-cancel:false}")
    private boolean itsmPgTicketContentUpdateOnCancel;

    /** Ticket field names set when a ticket is closed. */
    @Value("${itsm.ticket.close-code.field:close_code}")
    private String itsmPgTicketCloseCode;

    @Value("${itsm.ticket.close-notes.field:close_notes}")
    private String itsmPgTicketCloseNotes;

    /** Ticket field names set on review; none when unset. */
    @Value("${itsm.ticket.review-status.field:#{null}}")
    private String itsmPgTicketReviewStatus;

    @Value("${itsm.ticket.review-notes.field:#{null}}")
    private String itsmPgTicketReviewNotes;

    @Value("${serviceNow.ci.compare-name:true}")
    private boolean serviceNowCiCompareName;

    @Value("${serviceNow.ci.compare-ip:false}")
    private boolean serviceNowCiCompareIp;

    // --- Vulnerability scanner imports

    /** Computer properties to match by: dnsname, hostname, ip. */
    @Value("${vulnerability-parsers.match-computer-by:dnsname,hostname,ip}")
    private List<String> vulnerabilityParsersMatchComputerBy;

    @Value("${vulnerability-parsers.create-unknown-computers:true}")
    private Boolean vulnerabilityParsersCreateUnknownComputers;

    /** Limit an import to the computers in the importing user's scope. */
    @Value("${vulnerability-parsers.rbac-computers-scope:false}")
    private Boolean rbacVulnerabilityParsersComputersScope;

    /** Tenable.sc as an integrated vulnerability provider. */
    @Value("${tenable-sc.enabled:false}")
    private Boolean tenableScEnabled;

    // --- Activity log download

    @Value("${activities-download.chunk-size:1000}")
    private int downloadActivitiesInLogsChunkSize;

    @Value("${activities-download.period.days:30}")
    private int downloadActivitiesInLogsForPeriodInDays;

    public int getRPJobForkJoinPoolParallelism() {
        return rpJobForkJoinPoolParallelism;
    }

    public boolean useCacheForRpExecution() {
        return cacheForRpExecution;
    }

    public boolean useFullCacheForRpm() {
        return fullCacheForRpm;
    }

    public boolean logCompUpdateStatusChange() {
        return compUpdateStatusChangeLogged;
    }
}
