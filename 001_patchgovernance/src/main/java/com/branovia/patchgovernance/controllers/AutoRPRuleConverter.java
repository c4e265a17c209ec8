/*
 * Maps between AutoRPRule entities and AutoRPRuleDto in both directions. Nested parts go to other
 * components: patch filters to PatchFilterConverter and schedule entries to
 * ScheduleEntryConverter. Workflows become an id list on the way out and are read back by id
 * through WorkFlowService on the way in. The ITSM template is stored as a sys id and shown as a
 * name, translated by the ticketing provider. Notification settings are flattened into DTO fields
 * and rebuilt into a fresh RemediationPlanNotification.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.core.users.dtos.SimpleUserDto;
import com.branovia.management.externaltickets.services.TicketingProvider;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.patch.workflow.management.api.services.WorkFlowService;
import com.branovia.management.schedulers.converters.ScheduleEntryConverter;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.utils.ScheduleEntryType;
import com.branovia.model.AppUser;
import com.branovia.patchgovernance.dtos.AutoRPRuleDto;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.RemediationPlanNotification;
import com.branovia.patchgovernance.utils.EmailUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * A Spring bean with constructor injection; the ticketing provider is the bean selected by the
 * qualifier name given.
 */
@Component
public class AutoRPRuleConverter {

    private final PatchFilterConverter patchFilterConverter;
    private final ScheduleEntryConverter scheduleEntryConverter;
    private final WorkFlowService workFlowService;
    private final TicketingProvider ticketingProvider;

    @Autowired
    public AutoRPRuleConverter(PatchFilterConverter patchFilterConverter,
                               ScheduleEntryConverter scheduleEntryConverter,
                               WorkFlowService workFlowService,
                               @Qualifier("CompositeTicketingProvider") TicketingProvider ticketingProvider) {
        this.patchFilterConverter = patchFilterConverter;
        this.scheduleEntryConverter = scheduleEntryConverter;
        this.workFlowService = workFlowService;
        this.ticketingProvider = ticketingProvider;
    }

    /**
     * Single-rule responses use canManage false; only the list conversion passes a per-rule flag.
     */
    public AutoRPRuleDto toDto(AutoRPRule rule) {
        return toDto(rule, false);
    }

    /**
     * Absent creator, modifier, patch filter, schedule entry or workflows become null in the DTO,
     * not empty values. Workflow ids keep the entity's list order.
     */
    public AutoRPRuleDto toDto(AutoRPRule rule, final boolean canManage) {
        // itsmTemplate is the name of the stored sys id's template, as toEntity receives it.
        AutoRPRuleDto autoRPRuleDto = new AutoRPRuleDto()
            .setId(rule.getId())
            .setName(rule.getName())
            .setCreatedBy(rule.getCreatedBy() == null ? null : convertUser(rule.getCreatedBy()))
            .setModifiedBy(rule.getModifiedBy() == null ? null : convertUser(rule.getModifiedBy()))
            .setPatchFilter(rule.getPatchFilter() == null ? null : patchFilterConverter.toDto(rule.getPatchFilter(), null))
            .setEnabled(rule.getEnabled())
            .setCreateNow(rule.getCreateNow())
            .setAutoActivate(rule.getAutoActivate())
            .setScheduleEntry(rule.getScheduleEntry() == null ? null :
                scheduleEntryConverter.toDto(rule.getScheduleEntry(), true, null, -1.0F))
            .setWorkflowIds(
                rule.getWorkFlows() == null ? null :
                rule.getWorkFlows().stream()
                    .map(WorkFlow::getId)
                    .collect(Collectors.toList()))
            .setCanManage(canManage)
            .setEmergency(rule.getEmergency())
            .setMaintenanceWindowId(rule.getMaintenanceWindowId())
            .setSlaEndPeriodDays(rule.getSlaEndPeriodDays())
            .setItsmTemplate(ticketingProvider.convertTemplateSysIdToName(rule.getItsmTemplateSysId()));

        // Without a notification, every notification field of the DTO keeps the default of a new
        // AutoRPRuleDto.
        RemediationPlanNotification notification = rule.getNotification();
        if (notification != null)  {
            autoRPRuleDto.setAdditionalNotifications(notification.getCompletionNotificationEmails());
            autoRPRuleDto.setSendNotifications(notification.getSendCompletionNotification());
            autoRPRuleDto.setCompletionNotificationsFromSetup(notification.getCompletionNotificationFromSetup());
            autoRPRuleDto.setSendActivationNotifications(notification.getSendActivationNotification());
            autoRPRuleDto.setActivationNotificationsRecipients(notification.getActivationNotificationEmails());
            autoRPRuleDto.setActivationNotificationFromSetup(notification.getActivationNotificationFromSetup());
            autoRPRuleDto.setSendCancellationNotification(notification.getSendCancellationNotification());
            autoRPRuleDto.setCancellationNotificationEmails(notification.getCancellationNotificationEmails());
            autoRPRuleDto.setCancellationNotificationFromSetup(notification.getCancellationNotificationFromSetup());
        }

        return autoRPRuleDto;
    }

    /**
     * Only first name, last name and email are exposed for the creator and modifier.
     */
    private SimpleUserDto convertUser(AppUser user)   {
        return new SimpleUserDto()
            .setFirstName(user.getFirstName())
            .setLastName(user.getLastName())
            .setEmail(user.getEmail());
    }

    /**
     * A null or empty workflow id list gives null workflows. Otherwise each id is read in order;
     * for example [3, 7] gives two reads, workflow 3 then workflow 7.
     */
    public AutoRPRule toEntity(AutoRPRuleDto dto) {
        List<Long> workFlowsIds = dto.getWorkflowIds();

        AutoRPRule rule = new AutoRPRule()
            .setId(dto.getId())
            .setName(dto.getName())
            .setWorkFlows(
                workFlowsIds == null || workFlowsIds.isEmpty() ? null :
                    workFlowsIds.stream().map(workFlowService::read).collect(Collectors.toList()))
            .setEnabled(dto.getEnabled())
            .setCreateNow(dto.getCreateNow())
            .setAutoActivate(dto.getAutoActivate())
            .setSlaEndPeriodDays(dto.getSlaEndPeriodDays())
            .setEmergency(dto.isEmergency())
            .setMaintenanceWindowId(dto.getMaintenanceWindowId())
            .setItsmTemplateSysId(ticketingProvider.convertTemplateNameToSysId(dto.getItsmTemplate()));

        // A notification is always attached, even when every notification field of the DTO is
        // null. Each email list passes through EmailUtil.validateEmails first.
        RemediationPlanNotification notification = new RemediationPlanNotification();

        notification.setCompletionNotificationEmails(EmailUtil.validateEmails(
                dto.getAdditionalNotifications()));
        notification.setSendCompletionNotification(dto.isSendNotifications());
        notification.setCompletionNotificationFromSetup(dto.getCompletionNotificationsFromSetup());

        notification.setSendActivationNotification(dto.getSendActivationNotifications());
        notification.setActivationNotificationEmails(EmailUtil.validateEmails(dto.getActivationNotificationsRecipients()));
        notification.setActivationNotificationFromSetup(dto.getActivationNotificationFromSetup());

        notification.setSendCancellationNotification(dto.getSendCancellationNotification());
        notification.setCancellationNotificationEmails(EmailUtil.validateEmails(dto.getCancellationNotificationEmails()));
        notification.setCancellationNotificationFromSetup(dto.getCancellationNotificationFromSetup());

        rule.setNotification(notification);

        if (dto.getScheduleEntry() != null) {
            ScheduleEntry scheduleEntry = scheduleEntryConverter.toEntity(dto.getScheduleEntry());
            // The schedule type is forced to RP_RULE whatever the DTO carried.
            scheduleEntry.setType(ScheduleEntryType.RP_RULE);
            rule.setScheduleEntry(scheduleEntry);
        }

        if (dto.getPatchFilter() != null) {
            // The filter is linked from its own side through addAutoRPRule; no setter on the rule
            // is called here.
            PatchFilter patchFilter = patchFilterConverter.toEntity(dto.getPatchFilter());
            patchFilter.addAutoRPRule(rule);
        }

        return rule;
    }
}
