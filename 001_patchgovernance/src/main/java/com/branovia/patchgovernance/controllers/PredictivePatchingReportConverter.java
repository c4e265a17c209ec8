/*
 * Turns one predictive patching result into the rows of a report: a general summary, one
 * aggregated row per group, one per OS, and one exemption row per computer that needs attention.
 * Each method reads the same input on its own and shares no state, so they can be called in any
 * order. The group, OS and exemption methods return null, not an empty list, when the lists they
 * need are null or empty.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.patchgovernance.RequireAttention;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.dtos.predictivepatching.PredictivePatchingComputerDto;
import com.branovia.patchgovernance.dtos.predictivepatching.PredictivePatchingDto;
import com.branovia.patchgovernance.dtos.predictivepatching.PredictivePatchingGroupDto;
import com.branovia.patchgovernance.dtos.predictivepatching.PredictivePatchingOsDto;
import com.branovia.reports.dto.PredictivePatchingAggregatedReportDto;
import com.branovia.reports.dto.PredictivePatchingExemptionsReportDto;
import com.branovia.reports.dto.PredictivePatchingGeneralReportDto;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class PredictivePatchingReportConverter {

    /**
     * Copies the four headline counters straight across and keeps only the names of the OSes and
     * groups; with a null or empty list that setter is never called, so the field keeps the report
     * object's default.
     */
    protected PredictivePatchingGeneralReportDto toGeneralReportDto(PredictivePatchingDto ppdto) {
        PredictivePatchingGeneralReportDto dto = new PredictivePatchingGeneralReportDto();
        dto.setSuccessRate(ppdto.getSuccessRate());
        dto.setApplicableEps(ppdto.getApplicableComputersNum());
        dto.setApplicablePatches(ppdto.getApplicablePatchesNum());
        dto.setRequreAttentionEps(ppdto.getRequireAttentionNum());
        List<PredictivePatchingOsDto> oss = ppdto.getOss();
        if (oss != null && !oss.isEmpty()) {
            dto.setOs(oss.stream().map(PredictivePatchingOsDto::getName).collect(Collectors.toList()));
        }
        List<PredictivePatchingGroupDto> groups = ppdto.getGroups();
        if (groups != null && !groups.isEmpty()) {
            dto.setGroups(groups.stream().map(PredictivePatchingGroupDto::getName).collect(Collectors.toList()));
        }
        return dto;
    }

    /**
     * Maps each group one-to-one to an aggregated row in input order; callers must handle the null
     * returned when there are no groups.
     */
    protected List<PredictivePatchingAggregatedReportDto> toGroupReportDto(PredictivePatchingDto ppdto) {
        List<PredictivePatchingGroupDto> groups = ppdto.getGroups();
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        else {
            List<PredictivePatchingAggregatedReportDto> dtos = new ArrayList<>(groups.size());
            for(PredictivePatchingGroupDto group : groups) {
                PredictivePatchingAggregatedReportDto dto = new PredictivePatchingAggregatedReportDto();
                // The row is added before its fields are set; the list holds the same reference,
                // so the later setters still show in the result.
                dtos.add(dto);

                dto.setName(group.getName());
                dto.setSuccessRate(group.getSuccessRate());
                dto.setApplicableEps(group.getApplicableNum());
                dto.setRequireAttentionEps(group.getRequireAttentionNum());
            }
            return dtos;
        }
    }

    /**
     * Same shape as the group rows, built from each OS entry and its own counters; null when there
     * are no OS entries.
     */
    protected List<PredictivePatchingAggregatedReportDto> toOSReportDto(PredictivePatchingDto ppdto) {
        List<PredictivePatchingOsDto> oss = ppdto.getOss();
        if (oss == null || oss.isEmpty()) {
            return null;
        }
        else {
            List<PredictivePatchingAggregatedReportDto> dtos = new ArrayList<>(oss.size());
            for(PredictivePatchingOsDto os : oss) {
                PredictivePatchingAggregatedReportDto dto = new PredictivePatchingAggregatedReportDto();
                dtos.add(dto);

                dto.setName(os.getName());
                dto.setSuccessRate(os.getSuccessRate());
                dto.setApplicableEps(os.getApplicableNum());
                dto.setRequireAttentionEps(os.getRequireAttentionNum());
            }
            return dtos;
        }
    }

    /**
     * Returns null when any of the computers, OS or group lists is null or empty, even if some
     * computers carry attention flags.
     */
    protected List<PredictivePatchingExemptionsReportDto> toExemptionsReportDto(PredictivePatchingDto ppdto) {
        List<PredictivePatchingComputerDto> computers = ppdto.getComputers();
        if (computers == null || computers.isEmpty()) {
            return null;
        }
        List<PredictivePatchingOsDto> oss = ppdto.getOss();
        if (oss == null || oss.isEmpty()) {
            return null;
        }
        List<PredictivePatchingGroupDto> groups = ppdto.getGroups();
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        // Collectors.toMap throws IllegalStateException if two OS entries or two group entries
        // share an id.
        Map<Integer, String> osMap = oss.stream().collect(Collectors.toMap(PredictivePatchingOsDto::getId, PredictivePatchingOsDto::getName));
        Map<Long, String> groupMap = groups.stream().collect(Collectors.toMap(PredictivePatchingGroupDto::getId, PredictivePatchingGroupDto::getName));
        List<PredictivePatchingExemptionsReportDto> dtos  = new LinkedList<>();
        for(PredictivePatchingComputerDto computer : computers){

            // Reasons for one computer are gathered in a fresh list: low disk space, then endpoint
            // group update, then whatever the compliance object reports.
            List<RequireAttention> requireAttentionList = new LinkedList<>();

            if (computer.isLowDiskSpace()) {
                requireAttentionList.add(RequireAttention.LOW_DISK_SPACE);
            }
            if(computer.isUpdatingEndpointGroup()) {
                requireAttentionList.add(RequireAttention.UPDATING_ENDPOINT_GROUP);
            }
            RequireAttentionComplianceDto ras = computer.getRequireAttention();
            if (ras != null) {
                requireAttentionList.addAll(ras.toRequireAttentionList(false));
            }

            // Computers with no reason are skipped, so the result can be shorter than the input,
            // or an empty list if none qualify.
            if(requireAttentionList.isEmpty()){
                continue;
            }

            PredictivePatchingExemptionsReportDto dto = new PredictivePatchingExemptionsReportDto();
            dtos.add(dto);

            dto.setEpName(computer.getName());
            // A computer whose OS id is not among the listed OSes gets a null OS name.
            dto.setOs(osMap.get(computer.getOsId()));
            // Group ids missing from the group map become null entries in the row's group list.
            dto.setGroups(computer.getSmartGroupIds().stream()
                    .map(id -> groupMap.get(id))
                    .collect(Collectors.toList()));
            // Sorting uses RequireAttention's comparator, so a computer with both low disk space
            // and a group update lists them in comparator order, not detection order.
            requireAttentionList.sort(RequireAttention.createComparator());
            dto.setExemptions(requireAttentionList.stream()
                    .map(RequireAttention::getPrettyName)
                    .collect(Collectors.toList()));
        }

        return dtos;
    }

}
