package com.branovia.patchgovernance.dtos;

import com.branovia.core.users.dtos.SimpleUserDto;
import com.branovia.management.schedulers.dtos.ScheduleEntryDto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// A rule that creates remediation plans from a patch filter on a schedule.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AutoRPRuleDto {
    private Long id;
    private String name;
    private SimpleUserDto createdBy;
    private SimpleUserDto modifiedBy;
    private PatchFilterDto patchFilter;
    private Boolean enabled;
    /** Create a plan as soon as the rule is saved. */
    private Boolean createNow;
    private Boolean autoActivate;
    private boolean emergency;
    private ScheduleEntryDto scheduleEntry;
    private List<Long> workflowIds;
    private Long maintenanceWindowId;
    private Integer slaEndPeriodDays;
    /** ITSM template name. */
    private String itsmTemplate;
    private boolean canManage;
    /** The plan createNow made, in the create response. */
    private Long planId;
    private String planName;

    // Flags a request leaves out are off: plans copy them and read them as booleans.
    private boolean sendNotifications;
    private String additionalNotifications;
    private Boolean completionNotificationsFromSetup = false;
    private Boolean sendActivationNotifications = false;
    private String activationNotificationsRecipients;
    private Boolean activationNotificationFromSetup = false;
    private Boolean sendCancellationNotification = false;
    private String cancellationNotificationEmails;
    private Boolean cancellationNotificationFromSetup = false;
}
