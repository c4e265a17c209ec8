package com.branovia.patchgovernance.dtos;

import com.branovia.patchgovernance.ComputerGroupShortDto;
import com.opencsv.bean.CsvIgnore;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// One task run of a plan on one endpoint; also a row of the activities CSV report.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RemediationPlanActivityDto {
    private Long id;
    /** Plan id, or "<id> (deleted)" when only its snapshot is left. */
    private String remediationPlanCreatedById;
    private String serverName;
    private String ip;
    private String computerOs;
    @CsvIgnore
    private List<ComputerGroupShortDto> serverGroups;
    private String serverGroupName;
    private String taskType;
    private String taskName;
    private String taskItemStatus;
    private Long startTime;
    private Long endTime;
    private Long exitCode;
    private long activityId;
    private String startedBy;
    private boolean unmanagedTask;
    private String executionCommand;
    private String output;
}
