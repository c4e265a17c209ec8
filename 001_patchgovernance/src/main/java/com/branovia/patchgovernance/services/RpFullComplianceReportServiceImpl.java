/*
 * Builds a remediation plan's compliance report data and its HTML email summary. Both start by
 * converting the plan to a RemediationPlanDto and reading device and patching counts from it. The
 * report path writes title, endpoint counts and the logo into the caller's parameters map. It then
 * fills the first bean returned by RpComplianceBeanCollectionDs.getDataBeans with plan details,
 * two status graphs, require-attention rows, per-computer rows and per-patch rows.
 * Require-attention rows are built before computer rows, because each computer's exemption text
 * comes from them. One SimpleDateFormat field is shared by every call and is guarded with
 * synchronized.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.ComputerGroup;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.controllers.RemediationPlanConverter;
import com.branovia.patchgovernance.dtos.DevicesComplianceDto;
import com.branovia.patchgovernance.dtos.PatchingStatusDto;
import com.branovia.patchgovernance.dtos.RemediationPlanDto;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanCancelledBy;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.imageio.ImageIO;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RpFullComplianceReportServiceImpl implements RpFullComplianceReportService {

    /**
     * Shared by every call of convertDateToString. SimpleDateFormat keeps mutable state, so every
     * use is wrapped in synchronized on this instance.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm");

    private RemediationService remediationService;
    private AuthorizationService authorizationService;
    private RemediationPlanConverter remediationPlanConverter;
    private RequireAttentionHelper requireAttentionHelper;
    private ComputerComplianceReaderService computerComplianceService;

    @Autowired
    public void setRemediationService(RemediationService remediationService) {
        this.remediationService = remediationService;
    }

    @Autowired
    public void setAuthorizationService(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @Autowired
    public void setRemediationPlanConverter(RemediationPlanConverter remediationPlanConverter) {
        this.remediationPlanConverter = remediationPlanConverter;
    }

    @Autowired
    public void setRequireAttentionHelper(RequireAttentionHelper requireAttentionHelper) {
        this.requireAttentionHelper = requireAttentionHelper;
    }

    @Autowired
    public void setComputerComplianceService(ComputerComplianceReaderService computerComplianceService) {
        this.computerComplianceService = computerComplianceService;
    }

    /**
     * Loads the plan through remediationService.read and then builds exactly the same report as
     * the entity overload.
     */
    @PermitAll
    @Override
    @Transactional(readOnly = true)
    public Collection<RpComplianceBeanCollectionDs.RpCompliance> populateComplianceReport(Long remediationPlanId, Map<String, Object> parameters, boolean isOverall)
            throws IOException, PermissionException {

        RemediationPlan remediationPlan = remediationService.read(remediationPlanId);

        return getRpCompliances(parameters, remediationPlan);
    }

    @PermitAll
    @Override
    @Transactional(readOnly = true)
    public Collection<RpComplianceBeanCollectionDs.RpCompliance> populateComplianceReport(RemediationPlan remediationPlan, Map<String, Object> parameters)
        throws IOException, PermissionException {

        return getRpCompliances(parameters, remediationPlan);
    }

    /**
     * Writes into parameters, so the caller must pass a mutable map. Returns the collection from
     * getDataBeans after filling its first element, so that collection must hold at least one bean
     * or iterator().next() throws NoSuchElementException.
     */
    private Collection<RpComplianceBeanCollectionDs.RpCompliance> getRpCompliances(Map<String, Object> parameters, RemediationPlan remediationPlan) throws IOException, PermissionException {
        RemediationPlanDto rpDto = remediationPlanConverter.convertToDto(remediationPlan, null);
        DevicesComplianceDto devicesCompliance = rpDto.getDevicesCompliance();

        // Title
        SimpleDateFormat reportPrintingDateFormat = new SimpleDateFormat("dd MMM yyyy 'at' HH:mm");
        parameters.put("title", "Created on " + reportPrintingDateFormat.format(new Date()) + " by " +
                    authorizationService.readLoggedInUser().getFullName());

        // Endpoint Details
        parameters.put("applicableEndpoints", devicesCompliance.getCompliantQty() + devicesCompliance.getNonCompliantQty());
        parameters.put("totalEndpoints", devicesCompliance.getTotalQty());

        PatchingStatusDto patchingStatus = rpDto.getPatchingStatus();
        // In-progress actions are part of this total and of the failure percentage's denominator,
        // but they get no slice in the patches graph below.
        int totalPatchingActions = patchingStatus.getAppliedActions() + patchingStatus.getNotAppliedActions() +
                                   patchingStatus.getFailedActions() + patchingStatus.getInProgressActions();
        parameters.put("applicablePatchingActions", totalPatchingActions);

        // Logo
        BufferedImage image = ImageIO.read(getClass().getResource("/img/logo.png"));
        parameters.put("logo", image);

        // Compliance Details
        Collection<RpComplianceBeanCollectionDs.RpCompliance> rpComplianceCollection = RpComplianceBeanCollectionDs.getDataBeans();
        RpComplianceBeanCollectionDs.RpCompliance rpCompliance = rpComplianceCollection.iterator().next();

        rpCompliance.setRpId(remediationPlan.getId());
        rpCompliance.setRpName(rpDto.getName());
        // Created time is held as epoch milliseconds and the SLA dates as nullable numbers, while
        // activation time is already a Date; null dates come out as "-".
        rpCompliance.setCreatedAt(convertDateToString(new Date(rpDto.getCreatedTime())));
        rpCompliance.setCreatedBy(rpDto.getCreatedBy());
        rpCompliance.setActivatedAt(convertDateToString(rpDto.getActivationTime()));
        rpCompliance.setSlaStartTime(convertDateToString(rpDto.getSlaStartDate() == null ? null : new Date(rpDto.getSlaStartDate())));
        rpCompliance.setSlaEndTime(convertDateToString(rpDto.getSlaEndDate() == null ? null : new Date(rpDto.getSlaEndDate())));
        rpCompliance.setStatus(getStatus(rpDto, remediationPlan.getCancelledBy()));
        rpCompliance.setIsCritical(rpDto.isCriticalPlan());
        rpCompliance.setIsEmergency(rpDto.isEmergencyPlan());
        // The DTO value is multiplied by 100, so 0.75 becomes 75.
        rpCompliance.setPerCentInstalled(rpDto.getCompletedPercent() * 100f);
        // The ternary avoids division by zero when there are no actions. With 2 failed out of 8
        // total the result is 25.
        rpCompliance.setPerCentFailed(totalPatchingActions == 0 ? 0f : patchingStatus.getFailedActions() * 100f / totalPatchingActions);

        List<RpComplianceBeanCollectionDs.StatusData> statusData = new LinkedList<>();
        statusData.add(new RpComplianceBeanCollectionDs.StatusData("Applied", patchingStatus.getAppliedActions()));
        statusData.add(new RpComplianceBeanCollectionDs.StatusData("Not Applied", patchingStatus.getNotAppliedActions()));
        statusData.add(new RpComplianceBeanCollectionDs.StatusData("Failed", patchingStatus.getFailedActions()));
        rpCompliance.setPatchesGraph(statusData);

        // Non-compliant devices are split into active ones (In Progress) and the rest. For
        // example, 5 non-compliant with 2 active gives 2 and 3, so the three slices add up to
        // applicableEndpoints.
        List<RpComplianceBeanCollectionDs.StatusData> computersStatusData = new LinkedList<>();
        computersStatusData.add(new RpComplianceBeanCollectionDs.StatusData("Compliant", devicesCompliance.getCompliantQty()));
        computersStatusData.add(new RpComplianceBeanCollectionDs.StatusData("In Progress", devicesCompliance.getActiveNonCompliantQty()));
        computersStatusData.add(new RpComplianceBeanCollectionDs.StatusData("Non Compliant",
                devicesCompliance.getNonCompliantQty() - devicesCompliance.getActiveNonCompliantQty()));
        rpCompliance.setComputersGraph(computersStatusData);

        // Read once and used for both the require-attention rows and the computer rows.
        List<ComputerCompliance> rpComputers = computerComplianceService.readByRemediationPlan(remediationPlan);
        // Must run before populateComputers, which derives each computer's exemption text from
        // this list; totalReqAttention counts rows, one per issue, not computers.
        List<RpComplianceBeanCollectionDs.RequireAttention> requireAttention = populateRequireAttention(remediationPlan, rpComputers);
        rpCompliance.setRequireAttention(requireAttention);
        rpCompliance.setTotalReqAttention(requireAttention.size());
        rpCompliance.setComputers(populateComputers(rpComputers, requireAttention));
        rpCompliance.setPatches(populatePatches(remediationPlan));

        return rpComplianceCollection;
    }

    @Transactional(readOnly = true)
    @Override
    public String getRpInfoEmailBody(RemediationPlan remediationPlan) throws PermissionException {

        RemediationPlanDto rpDto = remediationPlanConverter.convertToDto(remediationPlan, null);
        List<ComputerGroup> computerGroups = remediationService.getRemediationCycleComputerGroups(remediationPlan.getRemediationCycle().getId());
        // Counts distinct saved filters rather than computer groups, so two groups that share one
        // saved filter count once as a smart group.
        List<SavedFilter> groups = computerGroups.stream().map(ComputerGroup::getSavedFilter).distinct().collect(Collectors.toList());
        int compliantQty = rpDto.getDevicesCompliance().getCompliantQty();
        int requireAttentionQty = rpDto.getDevicesCompliance().getRequireAttentionQty();
        StringBuilder builder = new StringBuilder();

        builder.append("<html>\n<body>\n")
                .append("<p>Summarized Remediation Plan details</p>")
                .append("<table border=\"1\">\n");
        addTableLine("Name ", remediationPlan.getName(), builder);
        addTableLine("ID ", remediationPlan.getId().toString(), builder);
        addTableLine("Description ", remediationPlan.getDescription() == null ? "" : remediationPlan.getDescription(), builder);
        addTableLine("Created By ", rpDto.getCreatedBy(), builder);
        addTableLine("Created at ", convertDateToString(new Date(rpDto.getCreatedTime())), builder);
        addTableLine("Activated At ", convertDateToString(rpDto.getActivationTime()), builder);
        addTableLine("SLA Start Date ", convertDateToString(rpDto.getSlaStartDate() == null ? null : new Date(rpDto.getSlaStartDate())), builder);
        addTableLine("SLA End Date ", convertDateToString(rpDto.getSlaEndDate() == null ? null : new Date(rpDto.getSlaEndDate())), builder);
        addTableLine("Emergency ", rpDto.isEmergencyPlan() ? "Yes" : "No", builder);
        // populatePatches is reused here only for its size, so updates with no approval status are
        // left out of this count too.
        addTableLine("Selected Patches Quantity ", getCountString(populatePatches(remediationPlan)), builder);
        addTableLine("Selected Smart Groups ", getCountString(groups), builder);
        // Same formula as the report's applicableEndpoints: compliant plus non-compliant devices.
        addTableLine("Affected Endpoints ", String.valueOf(compliantQty + rpDto.getDevicesCompliance().getNonCompliantQty()), builder);
        addTableLine("Problematic Endpoints Quantity ", String.valueOf(requireAttentionQty), builder);
        addTableLine("Part of Sequence Plan", getSequenceDetails(rpDto), builder);
        builder.append("</table>\n")
                .append("</body>\n</html>");

        return builder.toString();
    }

    private String getSequenceDetails(RemediationPlanDto rpDto) {
        if (rpDto.getSequenceId() != null) {
            // The sequence order is zero-based, so order 0 in a sequence of 3 prints as "name,
            // 1/3".
            return String.format("%s, %d/%d", rpDto.getSequenceName(), rpDto.getSequenceOrder() + 1, rpDto.getSequenceSize());
        } else {
            return "No";
        }
    }

    /**
     * Only the value is escaped. The label is appended as is, so callers must pass fixed label
     * text.
     */
    void addTableLine(String name, String value, StringBuilder builder) {
        builder.append("<tr>\n")
                .append("<td>").append(name).append("</td>\n")
                .append("<td>").append(escapeHtml(value)).append("</td>\n")
                .append("</tr>");
    }

    // Values may contain user-entered text, so they are escaped before going into the HTML body
    private static String escapeHtml(String value) {
        // A null value is returned unchanged rather than replaced.
        if (value == null) {
            return null;
        }
        // "&" is replaced first so the entities produced by the later replacements are not escaped
        // again; "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String getCountString(List<?> objects) {
        // CollectionUtils.isEmpty is true for null as well as for an empty list, and both give
        // "N/A".
        if (CollectionUtils.isEmpty(objects)) {
            return "N/A";
        } else {
            return String.valueOf(objects.size());
        }
    }

    /**
     * Both cancellation statuses give "Cancelled by" plus the canceller's string form. Otherwise
     * an in-progress plan counts as paused when no devices are active, some are busy, and the busy
     * count equals the non-compliant count minus pending, suspended and require-attention devices.
     * For example, with 10 non-compliant, 2 pending, 1 suspended and 3 needing attention, busy 4
     * with active 0 gives "Execution paused". All other cases use the status's pretty name.
     */
    private String getStatus(RemediationPlanDto rpDto, RemediationPlanCancelledBy cancelledBy) {
        RemediationPlanStatus rpStatus = rpDto.getRpStatus();
        DevicesComplianceDto devicesComplianceDto = rpDto.getDevicesCompliance();
        if (rpStatus == RemediationPlanStatus.CANCELLED || rpStatus == RemediationPlanStatus.AUTO_CANCELLED) {
            return "Cancelled by " + cancelledBy;
        } else if (rpStatus == RemediationPlanStatus.IN_PROGRESS && devicesComplianceDto != null && devicesComplianceDto.getActiveQty() == 0
                && devicesComplianceDto.getBusyQty() > 0 &&
                devicesComplianceDto.getBusyQty() ==
                        (devicesComplianceDto.getNonCompliantQty() - devicesComplianceDto.getPendingQty() -
                                devicesComplianceDto.getSuspendedQty() - devicesComplianceDto.getRequireAttentionQty())) {
            return "Execution paused";
        }

        return rpStatus.getPrettyName();
    }

    /**
     * Builds one row per plan update that has a plan-level approval status; updates whose status
     * is null are skipped. The action column is the plan-level status, and the approval column is
     * the patch's own status.
     */
    private List<RpComplianceBeanCollectionDs.Patch> populatePatches(RemediationPlan remediationPlan) throws PermissionException {
        List<RpComplianceBeanCollectionDs.Patch> patches = new LinkedList<>();

        for (RemediationPlanUpdateStatus rpus : remediationService.getRemediationPlanUpdates(remediationPlan.getId())) {
            ApprovalStatus action = rpus.getApprovalStatus();
            if (action == null) continue;

            RpComplianceBeanCollectionDs.Patch patch = new RpComplianceBeanCollectionDs.Patch();
            UpdatePatch updatePatch = rpus.getUpdatePatch();

            patch.setTitle(buildTitle(updatePatch));
            patch.setAction(action.getPrettyName());
            ApprovalStatus rpApprovalStatus = updatePatch.getApprovalStatus();
            // A patch with no approval status of its own is shown as UNAPPROVED.
            patch.setApprovalStatus((rpApprovalStatus == null ? ApprovalStatus.UNAPPROVED : rpApprovalStatus).getPrettyName());
            patch.setNumInstalled(rpus.getInstalledCount());
            patch.setNumMissing(rpus.getNotInstalledCount());
            patch.setNumFailed(rpus.getFailedCount());
            patches.add(patch);
        }
        return patches;
    }

    private String buildTitle(UpdatePatch updatePatch) {
        // A patch counts as Windows when any OS in its list is Windows. Such patches show only the
        // title; all others are prefixed with the update uid and a space.
        boolean isWindows = updatePatch.getOsList().stream().anyMatch(PgOs::isWindowsOs);
        return isWindows ? updatePatch.getTitle() : updatePatch.getUpdateUid() + " " + updatePatch.getTitle();
    }

    /**
     * Passes notCompliantOnly as false, so fully compliant computers with at least one installed
     * patch are listed too. Exemptions are matched to computers by endpoint name.
     */
    private List<RpComplianceBeanCollectionDs.Computer> populateComputers(List<ComputerCompliance> rpComputers, List<RpComplianceBeanCollectionDs.RequireAttention> requireAttention) {

        Map<String, List<RpComplianceBeanCollectionDs.RequireAttention>> exemptions = requireAttention.stream().collect(Collectors.groupingBy(RpComplianceBeanCollectionDs.RequireAttention::getComputerName));
        List<RpComplianceBeanCollectionDs.Computer> computers = new LinkedList<>();

        for (ComputerCompliance cc : rpComputers) {
            PgComputer rpComputer = getComputerIfApplicable(cc, false);
            if (rpComputer == null) {
                continue;
            }
            RpComplianceBeanCollectionDs.Computer computer = new RpComplianceBeanCollectionDs.Computer();
            computer.setName(rpComputer.getEndpointName());
            // Group names are joined with "," and no space, while exemption issues below are
            // joined with ", ".
            computer.setGroups(rpComputer.getGroups().stream().map(ComputerGroup::getName).collect(Collectors.joining(",")));
            computer.setOs(rpComputer.getOsName().getName());
            computer.setNumFailed(cc.getFailedCount());
            computer.setNumInstalled(cc.getInstalledCount());
            computer.setNumMissing(cc.getNotInstalledCount());
            computer.setExemption(createExemptionString(exemptions.get(rpComputer.getEndpointName())));
            MaintenanceWindow maintenanceWindow = rpComputer.getMaintenanceWindow();
            // A computer without a maintenance window shows "-" for both slot start and end.
            computer.setNextSlotStart(convertDateToString(maintenanceWindow == null ? null : maintenanceWindow.getNextTimeSlotStart()));
            computer.setNextSlotEnd(convertDateToString(maintenanceWindow == null ? null : maintenanceWindow.getNextTimeSlotEnd()));

            computers.add(computer);
        }
        return computers;
    }

    /**
     * Null dates become "-". Formatting is synchronized because dateFormat is shared across calls.
     */
    private String convertDateToString(Date date) {
        if (date == null) {
            return "-";
        }
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    private String createExemptionString(List<RpComplianceBeanCollectionDs.RequireAttention> requireAttention) {
        // A computer absent from the exemptions map gets an empty string; two issues A and B give
        // "A, B".
        if (requireAttention == null) {
            return "";
        }
        return requireAttention.stream().map(RpComplianceBeanCollectionDs.RequireAttention::getIssue).collect(Collectors.joining(", "));
    }

    /**
     * Only computers with missing or failed patches are considered. Each issue the helper reports
     * becomes its own row, so one computer with two issues yields two rows.
     */
    private List<RpComplianceBeanCollectionDs.RequireAttention> populateRequireAttention(RemediationPlan remediationPlan, List<ComputerCompliance> rpComputerComplianceList) {
        List<RpComplianceBeanCollectionDs.RequireAttention> requireAttentionList = new LinkedList<>();

        for (ComputerCompliance cc : rpComputerComplianceList) {
            PgComputer computer = getComputerIfApplicable(cc, true);
            if (computer == null) {
                continue;
            }

            RequireAttentionComplianceDto requireAttentionComplianceDto = new RequireAttentionComplianceDto();
            requireAttentionHelper.fillRequireAttentionDto(computer, requireAttentionComplianceDto, remediationPlan, true, null);

            // The helper fills the DTO first; the rows are then taken from the DTO's
            // require-attention list.
            for (com.branovia.patchgovernance.RequireAttention requireAttention : requireAttentionComplianceDto.toRequireAttentionList(false)) {
                RpComplianceBeanCollectionDs.RequireAttention ra = new RpComplianceBeanCollectionDs.RequireAttention();
                ra.setComputerName(computer.getEndpointName());
                ra.setGroups(computer.getGroups().stream().map(ComputerGroup::getName).collect(Collectors.joining(",")));
                ra.setIssue(requireAttention.getPrettyName());
                requireAttentionList.add(ra);
            }
        }
        return requireAttentionList;
    }

    /**
     * Returns null when the entry does not count. A computer with nothing missing and nothing
     * failed is always skipped when notCompliantOnly is true, and otherwise only when nothing is
     * installed either. For example, 3 installed, 0 missing and 0 failed is kept for the computer
     * rows but skipped for require attention.
     */
    private PgComputer getComputerIfApplicable(ComputerCompliance cc, boolean notCompliantOnly) {
        if (cc.getNotInstalledCount() == 0 && cc.getFailedCount() == 0 && (notCompliantOnly || cc.getInstalledCount() == 0)) {
            return null; // Not applicable to RP
        }
        PgComputer computer = cc.getComputer();
        // Entries with no computer, or with a computer marked deleted, are left out of both lists.
        if (computer == null || computer.getDeleted().equals(Boolean.TRUE)) {
            return null;
        }
        return computer;
    }
}
