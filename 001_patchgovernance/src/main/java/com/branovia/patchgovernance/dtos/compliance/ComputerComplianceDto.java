/*
 * Carries one endpoint's compliance row: identity and groups, connection and management state,
 * update and task counts, scanner compliance, attention reasons, and its next maintenance slot.
 * The count fields are boxed Integers, so a row can leave them null where zero would read as a
 * real count.
 */
package com.branovia.patchgovernance.dtos.compliance;

import com.branovia.core.tags.dtos.TagDto;
import com.branovia.management.nexpose.entities.NexposeComputerCompliance;
import com.branovia.management.tenable.entities.TenableScComputerCompliance;
import com.branovia.model.GroupStatus;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.dtos.VulnerabilityScanDto;
import com.branovia.utils.ComputerManagement;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// One row of the endpoints compliance list.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ComputerComplianceDto {
    private Long id;
    private String name;
    private String ip;
    private String computerOs;
    private List<String> computerGroups;
    private List<TagDto> tags;
    private GroupStatus groupStatus;
    private ComputerManagement managedBy;
    private Long endpointServerId;
    private boolean connected;
    private boolean wsusOrReplica;
    /** Epoch ms of the endpoint's last boot. */
    private Long machineStartTime;
    /**
     * Unlike machineStartTime, this is a primitive long, so an unset scan time reads as 0 rather
     * than null.
     */
    private long lastScannedTime;
    private Long remediationPlanId;
    private Integer installedCount;
    private Integer notInstalledCount;
    private Integer failedCount;
    private Integer numPendingTasks;
    private Integer numRunningTasks;
    private Integer numCompletedTasks;
    /** 1 when the endpoint is suspended. */
    private int hasSuspension;
    /**
     * The Nexpose and Tenable.sc compliance entities are carried as they are; either can be null.
     */
    private NexposeComputerCompliance nexposeCompliance;
    private TenableScComputerCompliance tenableScCompliance;
    private VulnerabilityScanDto[] vulnerabilityScan;
    private RequireAttentionComplianceDto requireAttentionCompliance;
    private Long maintenanceWindowId;
    /**
     * The start and end of the next slot are kept as strings, with the timezone in a separate
     * field.
     */
    private String nextTimeSlotStart;
    private String nextTimeSlotEnd;
    private String timezone;
}
