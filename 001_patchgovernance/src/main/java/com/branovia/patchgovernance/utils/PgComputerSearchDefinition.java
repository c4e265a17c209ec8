/*
 * Declares which properties of a PgComputer can be searched and filtered. Each builder call pairs
 * a search name with a dotted property path and a value type: long, string, boolean, date, or enum
 * together with its enum class. The paths reach through the computer's group memberships, its
 * maintenance window, its parsers, and its endpoint server with that server's tags, binary IPs,
 * credentials, discovery source and last task item. Several names are aliases for the same path,
 * so clients can use any of those spellings.
 */
package com.branovia.patchgovernance.utils;

import com.branovia.model.ComputerGroupSource;
import com.branovia.model.GroupStatus;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.os.OsFamily;
import com.branovia.model.shared.TagSource;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.VmToolsRunningStatus;
import com.branovia.model.shared.VmToolsStatus;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;
import com.branovia.utils.ComputerManagement;

import org.springframework.stereotype.Component;

/**
 * As a Spring component, a single stateless instance is available for injection. All the mapping
 * lives in define, so a new searchable field is added only by extending the chain below.
 */
@Component
public class PgComputerSearchDefinition implements EntitySearchDefinition<PgComputer> {

    /**
     * computerName, name and osName are each registered twice with different paths
     * (endpointServer.name versus endpointName, and osName versus endpointServer.osName). How the
     * builder treats a repeated name therefore decides which path a search on it uses, so check
     * that before reordering or removing either entry.
     */
    @Override
    public void define(EntitySearchDefBuilder builder) {

        // These aliases share one path each: groupId and computerGroupId use groups.group.id;
        // computerGroup and groupName use groups.group.name; os, computerOs and osName use osName;
        // timezone and timeZone use maintenanceWindow.timeZone; description and
        // maintenanceWindowDescription use maintenanceWindow.description; uuid and instanceUuid
        // use endpointServer.instanceUuid. nextTimeSlotStart and nextTimeSlotEnd are registered as
        // strings, not with addDateField as lastStatusCollected and awsLaunchTime are.
        // endpointServer is a long field on the association path itself, while endpointId goes
        // through endpointServer.id.
        builder.addLongField("id", "id")
                .addLongField("groupId", "groups.group.id")
                .addLongField("computerGroupId", "groups.group.id")
                .addEnumField("groupStatus", "groupStatus", GroupStatus.class)
                .addStringField("maintenanceWindowName", "maintenanceWindow.name")
                .addStringField("maintenanceWindowDescription", "maintenanceWindow.description")
                .addStringField("timezone", "maintenanceWindow.timeZone")
                .addLongField("maintenanceWindowId", "maintenanceWindow.id")
                .addStringField("computerGroup", "groups.group.name")
                .addStringField("groupName", "groups.group.name")
                .addStringField("nextTimeSlotStart", "maintenanceWindow.nextTimeSlotStart")
                .addStringField("nextTimeSlotEnd", "maintenanceWindow.nextTimeSlotEnd")
                .addStringField("description", "maintenanceWindow.description")
                .addStringField("timeZone", "maintenanceWindow.timeZone")
                .addEnumField("osName", "osName", OsName.class)
                .addEnumField("os", "osName", OsName.class)
                .addEnumField("computerOs", "osName", OsName.class)
                .addBooleanField("deleted", "deleted")
                .addStringField("computerName", "endpointServer.name")
                .addLongField("endpointId", "endpointServer.id")
                .addStringField("name", "endpointServer.name")
                .addStringField("computerName", "endpointName")
                .addStringField("name", "endpointName")
                .addEnumField("machineType", "endpointServer.type", MachineType.class)
                .addStringField("ip", "endpointServer.ip")
                .addStringField("uuid", "endpointServer.instanceUuid")
                .addStringField("instanceUuid", "endpointServer.instanceUuid")
                .addStringField("coreid", "endpointServer.coreServerId")
                .addStringField("hostname", "endpointServer.hostName")
                .addStringField("osFullName", "endpointServer.guestOSFullName")
                .addStringField("dnsname", "endpointServer.dnsName")
                .addStringField("esxHostname", "endpointServer.esxHostName")
                .addStringField("vmxPath", "endpointServer.vmxPath")
                .addStringField("tagName", "endpointServer.tags.name")
                .addStringField("cidr", "endpointServer.binIps.binIp")
                .addEnumField("source", "endpointServer.tags.source", TagSource.class)
                .addEnumField("status", "endpointServer.status", EndpointServerStatus.class)
                .addEnumField("toolsStatus", "endpointServer.toolsStatus", VmToolsStatus.class)
                .addEnumField("toolsRunningStatus", "endpointServer.toolsRunningStatus", VmToolsRunningStatus.class)
                .addStringField("toolsVersion", "endpointServer.toolsVersion")
                .addDateField("lastStatusCollected", "endpointServer.lastStatusCollected")
                .addStringField("vlinkVersion", "endpointServer.vlinkVersion")
                .addEnumField("powerState", "endpointServer.powerState", EndpointServerPowerState.class)
                .addStringField("protocolInUse", "endpointServer.protocolInUse")
                .addStringField("awsPublicDnsName", "endpointServer.awsPublicDnsName")
                .addStringField("awsPublicIpAddress", "endpointServer.awsPublicIpAddress")
                .addStringField("awsRegion", "endpointServer.awsRegion")
                .addStringField("awsInstanceType", "endpointServer.awsInstanceType")
                .addStringField("awsVirtualzation", "endpointServer.awsVirtualzation")
                .addDateField("awsLaunchTime", "endpointServer.awsLaunchTime")
                .addStringField("awsZone", "endpointServer.awsZone")
                .addStringField("assignedAccount", "endpointServer.credentials.accountName")
                .addStringField("discoverySource", "endpointServer.discoverySource.name")
                .addStringField("hostLabel", "endpointServer.hostLabel")
                .addEnumField("vlinkStatus", "endpointServer.vlinkStatus", VLinkStatus.class)
                .addEnumField("vlinkState", "endpointServer.vlinkState", VLinkState.class)
                .addEnumField("lastTaskItemStatus", "endpointServer.lastTaskItem.status", AgentTaskItemStatus.class)
                .addEnumField("osFamily", "endpointServer.osFamily", OsFamily.class)
                .addEnumField("osName", "endpointServer.osName", OsName.class)
                .addStringField("clusterName", "endpointServer.clusterName")
                .addLongField("endpointServer", "endpointServer")
                .addStringField("dataCenterName", "endpointServer.dataCenterName")
                .addEnumField("managedBy", "computerManagement", ComputerManagement.class)
                .addStringField("vulnerabilitySource", "parsers.name")
                .addStringField("groupUid", "groups.group.uid")
                .addEnumField("groupSource", "groups.group.source", ComputerGroupSource.class);
    }

}
