package com.branovia.patchgovernance.dtos;

import com.branovia.patchgovernance.entities.RemediationPlanCancelledBy;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanType;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// A remediation plan as the plans board shows it and as the client posts it; times are epoch ms.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RemediationPlanDto {
    private Long id;
    private String name;
    private String description;
    private String createdBy;
    private long createdTime;
    private String modifiedBy;
    private long modifiedTime;
    private String autoRPRuleName;
    private boolean canManage;
    /** The plan was archived and is returned with header fields only. */
    private boolean sparseHidden;
    private boolean archived;
    /** Board column status. */
    private RemediationPlanStatus kanbanStatus;
    /** Actual plan status. */
    private RemediationPlanStatus rpStatus;
    private RemediationPlanType creationType;
    private boolean emergencyPlan;
    private boolean criticalPlan;
    private Date activationTime;
    private Long slaStartDate;
    private Long slaEndDate;
    private RemediationCycleDto remediationCycle;
    private String errMsg;
    private RemediationPlanCancelledBy cancelledBy;
    /** ITSM template name. */
    private String itsmTemplate;

    private boolean sendNotifications;
    private String additionalNotifications;
    private boolean completionNotificationsFromSetup;
    private boolean sendActivationNotifications;
    private String activationNotificationsRecipients;
    private boolean activationNotificationFromSetup;
    private boolean sendCancellationNotification;
    private String cancellationNotificationEmails;
    private boolean cancellationNotificationFromSetup;

    private Long sequenceId;
    private String sequenceName;
    private String sequenceStatus;
    /** Position in the sequence, from 0. */
    private Integer sequenceOrder;
    private int sequenceSize;

    private DevicesComplianceDto devicesCompliance;
    private PatchingStatusDto patchingStatus;
    /** Share of actions completed, 0 to 1. */
    private Float completedPercent;
    private Integer applicableUpdatesCnt;
    private Integer applicableComputersCnt;
    private boolean hasUnapprovedPatches;
    private boolean hasApprovedPatches;
}
