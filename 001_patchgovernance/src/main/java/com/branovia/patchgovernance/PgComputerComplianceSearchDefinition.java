/*
 * Defines the query-engine fields for ComputerCompliance rows and adds a text scan that pulls a
 * remediation plan id out of a raw JSON query string. define maps each query key to an entity
 * path, and many of these paths reach through the computer or the per-update statuses.
 * getRemediationPlanId does not parse JSON. It looks for the literal remediationPlanId equality
 * pattern and reads the number up to the next closing brace. The key it searches for is the public
 * constant, which spells the same remediationPlanId key that define registers.
 */
package com.branovia.patchgovernance;

import com.branovia.model.GroupStatus;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.ComputerComplianceType;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.SuspensionReason;
import com.branovia.patchgovernance.entities.SuspensionType;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;
import com.branovia.utils.ComputerManagement;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PgComputerComplianceSearchDefinition implements EntitySearchDefinition<ComputerCompliance> {
    /**
     * The same string is a registered field key and the prefix that getRemediationPlanId searches
     * for, so renaming one without the other breaks the scan.
     */
    public static final String remediationPlanId = "remediationPlanId";

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // Most keys reach through the computer and its endpointServer, suspension, maintenance
        // window and patchingReadiness. patchTitle, patchStatus, patchId, patchUid,
        // endpointFailureReason, approvalStatus, patchCategory and patchSeverity go through the
        // updateStatuses collection and its update.
        builder
                .addLongField("id", "id")
                .addLongField("computerId","computer.id")
                .addStringField("computerName", "computer.endpointName")
                .addStringField("computerGroup", "computer.groups.group.name")
                .addLongField("computerGroupId", "computer.groups.group.id")
                .addEnumField("computerOs", "computer.osName", OsName.class)
                .addStringField("computerIp", "computer.ipAddress")
                .addDateField("lastScannedTime", "lastSyncTime")
                .addLongField("remediationPlanId", "remediationPlan.id")
                .addLongField("nexposeRisk", "computer.nexposeComputerCompliance.nexposeRiskScore")
                .addIntegerField("suspension", "suspension")
                .addIntegerField("installedCount", "installedCount")
                .addIntegerField("notInstalledCount", "notInstalledCount")
                .addIntegerField("notInstalledLimitedCount", "notInstalledLimitedCount")
                .addIntegerField("failedCount", "failedCount")
                .addStringField("patchTitle", "updateStatuses.update.title")
                .addEnumField("patchStatus", "updateStatuses.status", EndpointUpdateStatus.class)
                .addLongField("patchId", "updateStatuses.update.id")
                .addStringField("patchUid", "updateStatuses.update.updateUid")
                .addEnumField("type", "type", ComputerComplianceType.class)
                .addEnumField("serverPowerState", "computer.endpointServer.powerState", EndpointServerPowerState.class)
                .addEnumField("connectorState", "computer.endpointServer.vlinkState", VLinkState.class)
                .addEnumField("connectorStatus", "computer.endpointServer.vlinkStatus", VLinkStatus.class)
                .addEnumField("endpointServerStatus", "computer.endpointServer.status", EndpointServerStatus.class)
                .addEnumField("suspensionType", "computer.suspension.type", SuspensionType.class)
                .addEnumField("lastTaskItemStatus", "computer.endpointServer.lastTaskItem.status", AgentTaskItemStatus.class)
                .addLongField("lastTaskItemId", "computer.endpointServer.lastTaskItem.id")
                .addBooleanField("isMaintenanceWindowRequiredCached", "computer.maintenanceWindowRequiredCached")
                .addBooleanField("isAwaitingMaintenanceWindowCached", "computer.awaitingMaintenanceWindowCached")
                .addBooleanField("isMaintenanceWindowExpiredCached", "computer.maintenanceWindowExpiredCached")
                .addStringField("vulnerabilitySource", "computer.parsers.name")
                .addLongField("endpointServer", "computer.endpointServer")
                .addStringField("endpointFailureReason", "updateStatuses.failureReason")
                .addEnumField("managedBy", "computer.computerManagement", ComputerManagement.class)
                .addBooleanField("deleted", "computer.deleted")
                .addLongField("machineStartTime", "computer.endpointServer.hardwareState.machineStartTime")
                .addDateField("nextTimeSlotStart", "computer.maintenanceWindow.nextTimeSlotStart")
                .addDateField("nextTimeSlotEnd", "computer.maintenanceWindow.nextTimeSlotEnd")
                .addBooleanField("powerShellVersionSupported", "computer.powerShellVersionSupported")
                .addBooleanField("maintenanceWindowTimeout", "computer.maintenanceWindowTimeout")
                .addBooleanField("noMaintenanceEntry", "computer.maintenanceWindowNoEntry")
                .addBooleanField("isLowDiskSpaceCached", "computer.lowDiskSpaceCached")
                .addEnumField("computerGroupStatus", "computer.groupStatus", GroupStatus.class)
                .addDateField("suspensionFromDate", "computer.suspension.fromDate")
                .addDateField("suspensionToDate", "computer.suspension.toDate")
                .addEnumField("suspensionReason", "computer.suspension.reason", SuspensionReason.class)
                .addStringField("tagName", "computer.endpointServer.tags.name")
                .addEnumField("approvalStatus", "updateStatuses.update.approvalStatus", ApprovalStatus.class)
                .addDumbField("serverCompliance", "serverCompliance")
                .addEnumField("advisoriesReady", "computer.patchingReadiness.advisoriesReady", ReadinessCriteriaStatus.class)
                .addEnumField("packagesReady", "computer.patchingReadiness.packagesReady", ReadinessCriteriaStatus.class)
                .addEnumField("repositoryReady", "computer.patchingReadiness.repositoryReady", ReadinessCriteriaStatus.class)
                .addEnumField("subscriptionReady", "computer.patchingReadiness.subscriptionReady", ReadinessCriteriaStatus.class)
                .addEnumField("psPolicyReady", "computer.patchingReadiness.psPolicyReady", ReadinessCriteriaStatus.class)
                .addEnumField("wuaCommunicationReady", "computer.patchingReadiness.wuaCommunicationReady", ReadinessCriteriaStatus.class)
                .addEnumField("wsusAutomaticUpdatesReady", "computer.patchingReadiness.wsusAutomaticUpdatesReady", ReadinessCriteriaStatus.class)
                .addStringField("endpointServerFlags", "computer.endpointServer.vlinkFlags")
                .addStringField("patchCategory", "updateStatuses.update.category")
                .addEnumField("patchSeverity", "updateStatuses.update.severity", UpdateSeverity.class)
        ;
    }

    /**
     * Returns a number only for a query containing remediationPlanId":{"$eq":<number>}. For
     * example, with {"remediationPlanId":{"$eq":42}}, start lands just after the last colon and
     * end on the first '}', so "42" parses to 42. A quoted value, a space before the number,
     * another operator such as $in, or a missing brace gives null, as does a null or empty query.
     */
    public Long getRemediationPlanId(String query) {
        if (StringUtils.isEmpty(query))
            return null;

        // The key's closing quote is part of the pattern, and only the first occurrence in the
        // string is read.
        String remediationPlanKey = remediationPlanId + "\":{\"$eq\":";
        int ridInd = query.indexOf(remediationPlanKey);
        if (ridInd > -1) {
            int start = ridInd + remediationPlanKey.length();
            // The value ends at the first '}' after it, which closes the $eq object. Any other
            // text before that brace makes parseLong fail.
            int end = query.indexOf('}', start);
            if (end < 0)
                return null;

            try {
                // A non-numeric value, such as a quoted or fractional number, is reported as null
                // rather than thrown.
                return Long.parseLong(query.substring(start, end));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        // If the query has no remediationPlanId equality, the result is null, the same as for a
        // malformed value.
        return null;
    }
}
