/*
 * Decides whether a computer can be patched now, records which attention conditions apply to it,
 * and turns a requireAttention filter into a detailed JSON query. isComputerSuitableForRP runs the
 * checks in a fixed order and returns the first failing reason, or null when the computer passes.
 * fillRequireAttentionDto runs largely the same checks without stopping early and sets a flag to 1
 * on the DTO for each condition found. buildRequireAttentionQuery replaces the filter's name list
 * with an "$or" of clauses that test the stored fields behind those conditions. The suspension,
 * maintenance-window and connector/untested helpers are shared by these paths and take an optional
 * DTO, so they can either set flags or only return a reason.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.agents.services.BranoviaAgentFeatureSupportUtil;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.maintenancewindow.MaintenanceWindowCalculator;
import com.branovia.management.maintenancewindow.StartNowMwCalculator;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowsCheckResponse;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.ComputerGroup;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.HardwareState;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.patchgovernance.RequireAttention;
import com.branovia.patchgovernance.RequireAttentionHelper;
import com.branovia.patchgovernance.SuspensionConverter;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.entities.ComputerCompliance;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.pg.endpointreadiness.services.EndpointPatchingReadinessHelper;
import com.branovia.pg.endpointreadiness.services.ReadinessSettingsService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.ComputerManagement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean; every collaborator is field-injected except remediationService,
 * which comes through the setter at the end of the class.
 */
@Component
public class RequireAttentionHelperImpl implements RequireAttentionHelper {

    @Autowired
    private MaintenanceWindowService maintenanceWindowService;

    @Autowired
    private ComputerComplianceService computerComplianceService;

    @Autowired
    private SuspensionConverter suspensionConverter;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private PgComputerHelper pgComputerHelper;

    @Autowired
    private EndpointPatchingReadinessHelper patchingReadinessHelper;

    @Autowired
    private TimeService timeService;

    @Autowired
    private BranoviaAgentFeatureSupportUtil branoviaAgentFeatureSupportUtil;

    @Autowired
    private ReadinessSettingsService readinessSettingsService;

    /**
     * Assigned only through setRemediationService and read only by getEmergencyMaintenanceWindow,
     * so emergency-window lookups depend on that setter having run.
     */
    private RemediationService remediationService;

    /**
     * Key whose "$in" array is found and replaced inside an incoming query string by the public
     * buildRequireAttentionQuery.
     */
    private static final String REQUIRE_ATTENTION_QUERY = "requireAttention";

    /**
     * Both placeholders receive the same readiness field name, which must be non-null and equal
     * NOT_READY on endpoints flagged for patching readiness. The trailing comma lets the result be
     * appended directly as one alternative in onlyForManaged.
     */
    private static final String READINESS_QRY_TMPLT = """
            {"$and":[{"endpointServerFlags":{"$like":"PATCHING_READINESS"}},{"%s":{"$ne":null}},{"%s":{"$eq":"NOT_READY"}}]},""";
    /**
     * Placeholders in order: field name, field name again, operator and value for that field, then
     * operator and value for repositoryReady; like the template above, the result ends with a
     * comma.
     */
    private static final String REPO_ATTR_READINESS_QRY_TMPLT = """
            {"$and":[{"endpointServerFlags":{"$like":"PATCHING_READINESS"}},{"%s":{"$ne":null}},{"%s":{"%s":"%s"}},{"repositoryReady":{"%s":"%s"}}]},""";

    /**
     * Passes false so that suspension and the maintenance window are checked as well as the
     * endpoint state.
     */
    public String isComputerSuitableForRP(final PgComputer computer,
            final RemediationPlan remediationPlan) {
        return isComputerSuitableForRP(computer, remediationPlan, false);
    }

    /**
     * Returns null when the computer is fit for the plan, otherwise a human-readable reason from
     * the first failing check. The order is management type, endpoint server, patching readiness,
     * power, endpoint status, suspension, maintenance window. The helpers receive a null DTO here,
     * so they only produce reason strings and record no flags.
     */
    @Override
    public String isComputerSuitableForRP(final PgComputer computer,
            final RemediationPlan remediationPlan, final boolean skipMWAndSuspension){
        if (computer.getComputerManagement() != ComputerManagement.MANAGED) {
            return "Computer is not managed, but " + computer.getComputerManagement();
        }


        final EndpointServer endpointServer = computer.getEndpointServer();
        if (endpointServer == null) {
            return "Endpoint server is null";
        }

        // A non-null value from the readiness helper is the reason itself and ends the check here.
        final String reasonNAP = patchingReadinessHelper.allowedForPatching(computer);
        if (reasonNAP != null) {
            return reasonNAP;
        }

         final EndpointServerPowerState powerState = endpointServer.getPowerState();
        // Any state other than ON, null included, is rejected; an OFF server, for example, gives
        // "PowerState OFF is not ON".
        if (powerState != EndpointServerPowerState.ON) {
            return "PowerState " + powerState + " is not ON";
        }

        final EndpointServerStatus epStatus = endpointServer.getStatus();

        if (epStatus == null) {
            // A missing status is handled like UNKNOWN, through the untested check, and the reason
            // is suffixed so the two cases can be told apart.
            final String reasonUntested = checkUntested(null, endpointServer);
            if (reasonUntested != null) {
                return reasonUntested + ", epStatus = null";
            }
        } else {
            switch (epStatus) {
                // These three statuses reject the computer outright, whatever the last task or
                // connector shows.
                case INVALID_CREDENTIALS, UNACCESSIBLE, BLOCKED_BY_QUESTION:
                    return "EndpointServerStatus is " + epStatus;
                case OK:
                    final AgentTaskItem lastTaskItem = endpointServer.getLastTaskItem();
                    if (lastTaskItem == null) {
                        final String reasonCS = checkConnectorStatus(null, endpointServer);
                        if (reasonCS != null) {
                            return reasonCS + ", lastTaskItem = null";
                        }
                    } else {
                        final AgentTaskItemStatus status = lastTaskItem.getStatus();
                        // The connector is checked only when the last task is not UNKNOWN or
                        // QUEUED; a null task status is neither, so it also leads to the connector
                        // check.
                        if (status != AgentTaskItemStatus.UNKNOWN
                                && status != AgentTaskItemStatus.QUEUED) {
                            final String reasonCS = checkConnectorStatus(null, endpointServer);
                            if (reasonCS != null) {
                                return reasonCS + ", lastTaskItem.status = " + status;
                            }
                        }
                    }
                    break;
                case UNKNOWN:
                    final String reasonUntested = checkUntested(null, endpointServer);
                    if (reasonUntested != null) {
                        return reasonUntested + ", epStatus = UNKNOWN";
                    }
                    break;
                default:
                    break;
            }
        }

        // With the skip flag set, passing the endpoint checks is enough; suspension and
        // maintenance windows are not consulted.
        if (skipMWAndSuspension) {
            return null;
        }

        // Suspension is tested before the window, so a suspended computer reports suspension even
        // when it is also outside its window.
        if (isComputerSuspended(computer, remediationPlan)) {
            return "Computer is suspended";
        }
        // A null calculator makes isInMW use a StartNowMwCalculator, and a null DTO means no flags
        // are set; the result is null when the computer is inside its window.
        return isInMW(computer, null, remediationPlan, null);
    }

    /**
     * Without a plan, only the computer's own window is evaluated. With a plan, the plan's
     * emergency flag, its emergency window (possibly null) and the computer's window all go to the
     * service, which makes the choice between them.
     */
    public MaintenanceWindowsCheckResponse getMaintenanceWindowsCheckResponse(
            final PgComputer computer, final RemediationPlan remediationPlan) {
        if (remediationPlan == null) {
            return maintenanceWindowService.isInMaintenanceWindow(computer.getMaintenanceWindow());
        }

        final MaintenanceWindow emergencyMaintenanceWindow
                = getEmergencyMaintenanceWindow(computer, remediationPlan);

        return maintenanceWindowService.getMaintenanceWindowResponse(
                remediationPlan.isEmergencyPlan(),
                emergencyMaintenanceWindow,
                computer.getMaintenanceWindow()
        );
    }

    /**
     * Returns a window only for an emergency plan that has a remediation cycle. It asks for the
     * windows defined for that cycle and for the ids of all the computer's groups, and takes the
     * first one returned. For example, groups 7 and 9 with windows [A, B] returned gives A.
     * Otherwise the result is null.
     */
    @Override
    public MaintenanceWindow getEmergencyMaintenanceWindow(final PgComputer computer,
            final RemediationPlan remediationPlan) {

        if (remediationPlan.isEmergencyPlan()) {
            final RemediationCycle remediationCycle = remediationPlan.getRemediationCycle();

            if (remediationCycle == null) {
                return null;
            }

            final List<MaintenanceWindow> maintenanceWindows
                    = remediationService.getMaintenanceWindowByCycleAndGroups(
                            remediationCycle.getId(),
                            computer.getGroups().stream().map(ComputerGroup::getId)
                                    .collect(Collectors.toList()));

            if (!maintenanceWindows.isEmpty()) {
                return maintenanceWindows.get(0);
            }
        }

        return null;
    }

    /**
     * Sets a DTO flag to 1 for every condition that applies and returns true when at least one was
     * found. Unlike isComputerSuitableForRP it keeps going after a match, so one computer can
     * carry several flags. fillSuspension only controls the user-suspension flag; the suspension
     * DTO and the return value are set either way.
     */
    @Override
    public boolean fillRequireAttentionDto(final PgComputer computer,
                                           final RequireAttentionComplianceDto requireAttentionCompliance,
                                           final RemediationPlan remediationPlan, final boolean fillSuspension,
                                           final MaintenanceWindowCalculator mwCalculator) {
        // Computers of this management type get only the unknown-endpoint flag; no other check
        // runs for them.
        if (computer.getComputerManagement() == ComputerManagement.VULNERABILITY_PARSER) {
            requireAttentionCompliance.setUnknownEndpoint(1);
            return true;
        }

        boolean result = false;

        // Boolean.TRUE.equals treats a null timeout as false.
        if (Boolean.TRUE.equals(computer.getMaintenanceWindowTimeout())) {
            requireAttentionCompliance.setMaintenanceWindowTimeout(1);
            result = true;
        }

        // PARTIAL computers are flagged as patching-inapplicable and skip the suspension,
        // maintenance-window, failure-count and PowerShell checks; the group and endpoint checks
        // below still apply to them.
        if (computer.getComputerManagement() == ComputerManagement.PARTIAL) {
            requireAttentionCompliance.setPatchingInapplicable(1);
            result = true;
        } else {
            if (isComputerSuspended(computer, remediationPlan)) {
                result = true;

                // Only user and pending-reboot suspensions get their own flag; any other reason
                // still makes the result true and fills the suspension DTO.
                switch (computer.getSuspension().getReason()) {
                    case USER_SUSPENSION:
                        if (fillSuspension) {
                            requireAttentionCompliance.setSuspendedByUser(1);
                        }
                        break;
                    case PENDING_REBOOT:
                        requireAttentionCompliance.setPendingRebootSuspension(1);
                        break;
                    default:
                        break;
                }

                requireAttentionCompliance.setSuspension(
                        suspensionConverter.toSuspensionDto(computer));
            }

            // Passing the DTO lets isInMW set whichever window flag applies; any non-null reason
            // means the computer needs attention.
            if (isInMW(computer, requireAttentionCompliance, remediationPlan, mwCalculator) != null) {
                result = true;
            }

            // The failure count comes from the compliance record for this computer and plan, so
            // without a plan this check is skipped.
            if (remediationPlan != null) {
                final ComputerCompliance ccs
                        = computerComplianceService.findByComputerAndRemediationPlan(
                            computer, remediationPlan);

                if (ccs != null) {
                    final Integer failedCC = ccs.getFailedCount();
                    if (failedCC != null && failedCC > 0) {
                        result = true;
                        requireAttentionCompliance.setFailed(1);
                    }
                }
            }

            // A null PowerShell-support value counts as unsupported, the same as false.
            if (!Boolean.TRUE.equals(computer.getPowerShellVersionSupported())) {
                result = true;
                requireAttentionCompliance.setPowershellVersionNotSupported(1);
            }
        }

        // The group must be READY; any other group status, including null, sets the updating-group
        // flag.
        if (computer.getGroupStatus() != GroupStatus.READY) {
            requireAttentionCompliance.setUpdatingEndpointGroup(1);
            result = true;
        }

        // With no endpoint server, the hardware, power, status and readiness checks cannot run, so
        // the flags gathered so far decide the result.
        final EndpointServer endpointServer = computer.getEndpointServer();
        if (endpointServer == null) {
            return result;
        }

        final HardwareState hardwareState = endpointServer.getHardwareState();
        if (hardwareState != null && hardwareState.isLowDiskSpace()) {
            result = true;
            requireAttentionCompliance.setLowDiskSpace(1);
        }

        final EndpointServerPowerState powerState = endpointServer.getPowerState();
        // A null power state flags nothing, as the exemption queries ($nin keeps nulls) and the
        // exemption audit treat it.
        if (powerState != null) {
        switch (powerState) {
            case SUSPENDED:
                result = true;
                requireAttentionCompliance.setPowerSuspended(1);
                break;
            case OFF:
                result = true;
                requireAttentionCompliance.setPoweredOff(1);
                break;
            case UNKNOWN:
                result = true;
                requireAttentionCompliance.setPowerUnknown(1);
                break;
            case ON:
                // This branch runs the same status logic as isComputerSuitableForRP, but it sets
                // flags instead of returning, and hands the DTO to the helpers so they set their
                // own flags.
                final EndpointServerStatus epStatus = endpointServer.getStatus();

                if (epStatus == null) {
                    if (checkUntested(requireAttentionCompliance, endpointServer) != null) {
                        result = true;
                    }
                } else {
                    switch (epStatus) {
                        case UNACCESSIBLE:
                            result = true;
                            requireAttentionCompliance.setNotReachable(1);
                            break;
                        case INVALID_CREDENTIALS:
                            result = true;
                            requireAttentionCompliance.setInvalidCredentials(1);
                            break;
                        case BLOCKED_BY_QUESTION:
                            result = true;
                            requireAttentionCompliance.setPendingUserAction(1);
                            break;
                        case OK:
                            final AgentTaskItem lastTaskItem = endpointServer.getLastTaskItem();
                            if (lastTaskItem == null) {
                                if (checkConnectorStatus(requireAttentionCompliance,
                                        endpointServer) != null) {
                                    result = true;
                                }
                            } else {
                                final AgentTaskItemStatus status = lastTaskItem.getStatus();
                                // Because && short-circuits, checkConnectorStatus runs, and sets
                                // its flags, only when the task status is neither UNKNOWN nor
                                // QUEUED.
                                if (status != AgentTaskItemStatus.UNKNOWN
                                        && status != AgentTaskItemStatus.QUEUED
                                        && checkConnectorStatus(requireAttentionCompliance,
                                        endpointServer) != null) {
                                    result = true;
                                }
                            }
                            break;
                        case UNKNOWN:
                            if (checkUntested(requireAttentionCompliance, endpointServer) != null) {
                                result = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        }

        // The readiness helper runs only when the agent's vLink flags report patching-readiness
        // support. Calling it before "|| result" makes it fill its flags even when result is
        // already true.
        if (branoviaAgentFeatureSupportUtil.isPatchingReadiness(
                endpointServer.getVlinkFlagsAsList())) {
            result = patchingReadinessHelper.populateRequireAttention(endpointServer,
                    requireAttentionCompliance) || result;
        }

        return result;
    }

    /**
     * Rewrites an incoming query so that its requireAttention "$in" filter becomes the expanded
     * "$or" clause. The input comes back unchanged when it is empty, when the key is missing, or
     * when the closing "]}}" is never found.
     */
    @Override
    public String buildRequireAttentionQuery(final String orig) {

        if (StringUtils.isEmpty(orig)) {
            return orig;
        }

        // The pattern starts after the key's opening quote, so ridInd points at the key's first
        // letter and ridInd - 1 at its opening quote.
        final String str = REQUIRE_ATTENTION_QUERY + "\":{\"$in\":[";
        final int ridInd = orig.indexOf(str);

        if (ridInd > -1) {
            final int start = ridInd + str.length();
            // "]}}" closes the array, then the "$in" object, then the object that encloses the
            // filter; end marks the "]".
            final int end = orig.indexOf("]}}", start);

            if (end > -1) {
                final String rattArrStr = orig.substring(start, end);
                // An array body such as "A","B" splits into "A" and "B" with their quotes still
                // on; the private builder strips them.
                final String[] ratt = rattArrStr.split(",");

                final String res = buildRequireAttentionQuery(ratt);

                // Splice the expanded query in place of the requireAttention filter;
                // when nothing was built, the filter and its separator are dropped
                if (!StringUtils.isEmpty(res)) {
                    // For {"x":1,"requireAttention":{"$in":[...]}} the prefix is {"x":1, and the
                    // suffix keeps only the final closing brace, so the key-value pair "$or":[...]
                    // takes exactly the place of the old pair.
                    return orig.substring(0, ridInd - 1) + res + orig.substring(end + 2);
                } else {
                    return orig.substring(0, ridInd - 3) + res + orig.substring(end + 3);
                }
            }
        }

        return orig;
    }

    /**
     * Returns null when maintenance windows are ignored by configuration, when the computer is
     * inside its window, or when it has no window and none is required. Otherwise it returns a
     * reason and, if a DTO is supplied, sets the matching window flag. The emergency window of an
     * emergency plan takes precedence over the computer's own window.
     */
    public String isInMW(final PgComputer computer,
                         final RequireAttentionComplianceDto requireAttentionCompliance,
                         final RemediationPlan remediationPlan,
                         final MaintenanceWindowCalculator mwCalculator) {
        final MaintenanceWindowCalculator calc
                = (mwCalculator == null) ? new StartNowMwCalculator() : mwCalculator;

        // The service is assigned before the ignore check, so a caller-supplied calculator gets it
        // even when the method returns early.
        calc.setMwService(maintenanceWindowService);

        if (branoviaProperties.getMaintenanceWindowsIgnore()) {
            return null;
        }

        final MaintenanceWindow currentMW;

        if (remediationPlan == null) {
            currentMW = computer.getMaintenanceWindow();
        } else {
            final MaintenanceWindow emergencyMaintenanceWindow
                    = getEmergencyMaintenanceWindow(computer, remediationPlan);
            currentMW = (emergencyMaintenanceWindow == null)
                    ? computer.getMaintenanceWindow()
                    : emergencyMaintenanceWindow;
        }

        // When windows are mandatory and neither an emergency window nor the computer's window
        // exists, the computer is blocked with "MW is required".
        final boolean mwMust = pgComputerHelper.isMaintenanceWindowAMust();
        if (mwMust && currentMW == null) {
            if (requireAttentionCompliance != null) {
                requireAttentionCompliance.setMaintenanceWindowRequired(1);
            }

            return "MW is required";
        }

        // By the branches below, 0 means inside the window, a negative value means expired and a
        // positive value means awaiting. A missing, optional window counts as 0, which lets the
        // computer through.
        final int mwResult = currentMW == null
                ? 0
                : calc.isInMaintenanceWindow(currentMW);

        if (mwResult != 0) {
            String reason = null;

            if (requireAttentionCompliance != null) {
                // With a DTO, a window that has no schedule times is reported as "No maintenance
                // entry", ahead of the expired and awaiting cases.
                if (maintenanceWindowService.countScheduleTimesByMaintenanceWindow(
                        currentMW) == 0) {
                    requireAttentionCompliance.setNoMaintenanceEntry(1);
                    reason = "No maintenance entry";
                } else {
                    if (mwResult < 0) {
                        requireAttentionCompliance.setMaintenanceWindowExpired(1);
                        reason = "MW expired";
                    } else {
                        requireAttentionCompliance.setAwaitingMaintenanceWindow(1);
                        reason = "Awaiting MW";
                    }
                }
            }

            // Without a DTO no reason has been set, so one is built from the window's next slot
            // start; a null start gives "Not in MW, MW expired".
            return (reason == null) ? getNotInMwReason(currentMW.getNextTimeSlotStart()) : reason;
        }

        return null;
    }

    /**
     * A non-null slot start is rendered by the time service in the UTC zone and appended to the
     * fixed prefix.
     */
    private String getNotInMwReason(final Date nextTimeSlotStart) {
        return nextTimeSlotStart == null
                ? "Not in MW, MW expired"
                : ("Not in MW, next slot start (UTC): " + timeService.dateToStringWithTimeZone(
                        nextTimeSlotStart, "UTC"));
    }

    /**
     * True only when the helper reports the computer as suspended at the current time and the
     * suspension still applies to this plan. Emergency plans ignore suspension unless the override
     * property is set. For example, an emergency plan with the property false gives false even for
     * a suspended computer.
     */
    public boolean isComputerSuspended(final PgComputer computer,
            final RemediationPlan remediationPlan) {
        return pgComputerHelper.updateSuspensionByCurrentTimeAndCheckIfSuspended(computer)
            && (remediationPlan == null
                || !remediationPlan.isEmergencyPlan()
                || branoviaProperties.getSuspensionOverridesEmergencyRemediation());
    }

    /**
     * Returns a reason when the connector is missing, down or disconnected, otherwise null. A null
     * DTO only suppresses the flags. A null vLink status is treated as not installed, and the
     * vLink state is consulted only when a connector is installed.
     */
    private String checkConnectorStatus(RequireAttentionComplianceDto dto, EndpointServer endpointServer){
        VLinkStatus vlinkStatus = endpointServer.getVlinkStatus();

        if (vlinkStatus == null || vlinkStatus == VLinkStatus.NOT_INSTALLED) {
            if (dto != null) {
                dto.setConnectorNotInstalled(1);
            }
            return "Connector not installed";
        } else {
            VLinkState vlinkState = endpointServer.getVlinkState();

            if (vlinkState == VLinkState.CONNECTOR_DOWN) {
                if (dto != null) {
                    dto.setConnectorDown(1);
                }

                return "Connector is down";
            } else if (vlinkState == VLinkState.NOT_CONNECTED) {
                if (dto != null) {
                    dto.setDisconnected(1);
                }

                return "Disconnected";
            }
        }

        return null;
    }


    /**
     * A missing last task item, or a last status that is null, DONE, FAILED or CANCELLED, marks
     * the endpoint as untested; any other status returns null. The DTO flag is set only when a DTO
     * is given.
     */
    private String checkUntested(RequireAttentionComplianceDto dto, EndpointServer endpointServer) {
        final AgentTaskItem lastTaskItem = endpointServer.getLastTaskItem();
        if (lastTaskItem == null) {
            if (dto != null) {
                dto.setUntestedEndpoint(1);
            }

            return "Untested, lastTaskItem = null";
        }

        final AgentTaskItemStatus status = lastTaskItem.getStatus();
        if (status == null
                || status == AgentTaskItemStatus.DONE
                || status == AgentTaskItemStatus.FAILED
                || status == AgentTaskItemStatus.CANCELLED
        ) {
            if (dto != null) {
                dto.setUntestedEndpoint(1);
            }

            return "Untested, status = " + status;
        }

        return null;
    }

    /**
     * Builds the text "$or":[...] from requireAttention names, or "" when nothing applies. bld
     * collects top-level alternatives and onlyForManaged collects alternatives that are later
     * restricted to MANAGED computers. Each fragment ends with a comma that is trimmed when it is
     * closed. Power states, endpoint statuses and connector problems are gathered in lists and
     * emitted once, after the loop.
     */
    private String buildRequireAttentionQuery(String[] reqAtStrs) {
        if (reqAtStrs == null || reqAtStrs.length == 0) {
            return "";
        }

        StringBuilder bld = new StringBuilder(1024);
        StringBuilder onlyForManaged = new StringBuilder(256);
        List<String> serverPowerState = new ArrayList<>(3);
        List<String> endpointServerStatus = new ArrayList<>(3);
        List<String> connectorDownOrDisconnected = new ArrayList<>(2);
        boolean unknownEndpoint = false;
        boolean connectorNotInstalled = false;
        // Both readiness settings are read once per call. When readiness is disabled, the
        // readiness-specific names add no clause.
        boolean patchingReadinessEnabled = Boolean.TRUE.equals(
                readinessSettingsService.getProperty(ReadinessSettingsService.Properties.ENABLED));
        boolean exemptionByRepo = (Boolean) readinessSettingsService.getProperty(
                ReadinessSettingsService.Properties.REPO_NOT_MATCH_EXEMPTION);

        for (String ra : reqAtStrs) {

            // Quotes left over from the split are removed before lookup; names that match no enum
            // constant give null and are skipped.
            RequireAttention val = RequireAttention.getEnumByUiFilterRequestName(
                    ra.replace("\"", ""));

            if (val != null) {
                switch (val) {
                    case SUSPENDED_BY_USER:
                        // The current time is read in milliseconds; the clause matches a user
                        // suspension whose from-date is before now and whose to-date is after now.
                        String now = String.valueOf(timeService.readCurrentTimeMs());
                        onlyForManaged.append("{\"$and\":[")
                                .append("{\"suspensionFromDate\":{\"$lt\":").append(now).append("}},")
                                .append("{\"suspensionToDate\":{\"$gt\":").append(now).append("}},")
                                .append("{\"suspensionReason\":\"USER_SUSPENSION\"}]},");
                        break;
                    case SUSPENDED_PENDING_REBOOT:
                        String curTime = String.valueOf(timeService.readCurrentTimeMs());
                        onlyForManaged.append("{\"$and\":[")
                                .append("{\"suspensionFromDate\":{\"$lt\":").append(curTime).append("}},")
                                .append("{\"suspensionToDate\":{\"$gt\":").append(curTime).append("}},")
                                .append("{\"suspensionReason\":\"PENDING_REBOOT\"}]},");
                        break;
                    // Matches MANAGED computers for which every exemption clause is false. The
                    // clauses require: a power state outside OFF, SUSPENDED and UNKNOWN; no
                    // blocking status while ON; supported PowerShell; no window timeout; all
                    // cached window and disk flags false; a READY group; and a maintenance entry.
                    // Further clauses follow for readiness, suspension, untested endpoints and
                    // connectors.
                    case NO_EXEMPTIONS:
                        bld.append("{\"$and\":[")
                                .append("{\"managedBy\":{\"$eq\":\"").append(
                                        ComputerManagement.MANAGED.name()).append("\"}},")
                                .append("{\"serverPowerState\":{\"$nin\":[\"")
                                .append(EndpointServerPowerState.OFF.name()).append("\",\"")
                                .append(EndpointServerPowerState.SUSPENDED.name()).append("\",\"")
                                .append(EndpointServerPowerState.UNKNOWN.name()).append("\"")
                                .append("]}},")
                                .append("{\"$or\":[")
                                .append("{\"serverPowerState\":{\"$ne\":\"")
                                .append(EndpointServerPowerState.ON.name()).append("\"}},")
                                .append("{\"endpointServerStatus\":{\"$nin\":[\"")
                                .append(EndpointServerStatus.INVALID_CREDENTIALS.name())
                                .append("\",\"")
                                .append(EndpointServerStatus.UNACCESSIBLE.name())
                                .append("\",\"")
                                .append(EndpointServerStatus.BLOCKED_BY_QUESTION.name())
                                .append("\"]}}]},")
                                .append("{\"powerShellVersionSupported\":{\"$eq\":true}},")
                                .append("{\"maintenanceWindowTimeout\":{\"$eq\":false}},")
                                .append("{\"isMaintenanceWindowRequiredCached\":{\"$eq\":false}},")
                                .append("{\"isAwaitingMaintenanceWindowCached\":{\"$eq\":false}},")
                                .append("{\"isMaintenanceWindowExpiredCached\":{\"$eq\":false}},")
                                .append("{\"isLowDiskSpaceCached\":{\"$eq\":false}},")
                                .append("{\"computerGroupStatus\":{\"$in\":[\"")
                                .append(GroupStatus.READY.name())
                                .append("\"]}},")
                                .append("{\"noMaintenanceEntry\":{\"$eq\":false}},");

                        // Either the endpoint lacks the PATCHING_READINESS flag, or none of the
                        // four readiness fields is NOT_READY (null is accepted), and the
                        // repository clause below also holds.
                        if (patchingReadinessEnabled) {
                            bld.append("{\"$or\":[")
                                    .append("{\"endpointServerFlags\":{\"$not_like\":\"PATCHING_READINESS\"}},")
                                    .append("{\"$and\":[")
                                    .append("{\"$or\":[")
                                            .append("{\"subscriptionReady\":{\"$eq\":null}},")
                                            .append("{\"subscriptionReady\":{\"$ne\":\"NOT_READY\"}}]},")
                                    .append("{\"$or\":[")
                                            .append("{\"psPolicyReady\":{\"$eq\":null}},")
                                            .append("{\"psPolicyReady\":{\"$ne\":\"NOT_READY\"}}]},")
                                    .append("{\"$or\":[")
                                            .append("{\"wuaCommunicationReady\":{\"$eq\":null}},")
                                            .append("{\"wuaCommunicationReady\":{\"$ne\":\"NOT_READY\"}}]},")
                                    .append("{\"$or\":[")
                                            .append("{\"wsusAutomaticUpdatesReady\":{\"$eq\":null}},")
                                            .append("{\"wsusAutomaticUpdatesReady\":{\"$ne\":\"NOT_READY\"}}]},");

                                    // With the repository exemption, the repository must be null
                                    // or READY and, when READY, advisories and packages must be
                                    // null or READY. Without it, only NOT_READY values are
                                    // excluded.
                                    if (exemptionByRepo) {
                                        bld.append("{\"$or\":[{\"repositoryReady\":{\"$eq\":null}},");
                                        bld.append("{\"$and\":[{\"repositoryReady\":{\"$eq\":\"READY\"}},");
                                        bld.append("{\"$or\":[{\"advisoriesReady\":{\"$eq\":null}},{\"advisoriesReady\":{\"$eq\":\"READY\"}}]},");
                                        bld.append("{\"$or\":[{\"packagesReady\":{\"$eq\":null}},{\"packagesReady\":{\"$eq\":\"READY\"}}]}]}]}");

                                    } else {
                                        bld.append("{\"$or\":[{\"repositoryReady\":{\"$eq\":null}},");
                                        bld.append("{\"$and\":[{\"repositoryReady\":{\"$ne\":\"NOT_READY\"}},");
                                        bld.append("{\"$or\":[{\"advisoriesReady\":{\"$eq\":null}},{\"advisoriesReady\":{\"$ne\":\"NOT_READY\"}}]},");
                                        bld.append("{\"$or\":[{\"packagesReady\":{\"$eq\":null}},{\"packagesReady\":{\"$ne\":\"NOT_READY\"}}]}]}]}");
                                    }
                            // Closes the inner "$and" and the outer "$or" of the readiness clause.
                            bld.append("]}]},");
                        }

                        // Negates the suspension clauses: a null or future from-date, or a null or
                        // past to-date, means the computer is not suspended now.
                        String nowTime = String.valueOf(timeService.readCurrentTimeMs());
                        bld.append("{\"$or\":[")
                                .append("{\"suspensionFromDate\":{\"$eq\":null}},")
                                .append("{\"suspensionFromDate\":{\"$gte\":").append(nowTime).append("}},")
                                .append("{\"suspensionToDate\":{\"$eq\":null}},")
                                .append("{\"suspensionToDate\":{\"$lte\":").append(nowTime).append("}}]},");

                        // Exact negation of the UNTESTED_ENDPOINT clause further down.
                        bld.append("{\"$or\":[{\"serverPowerState\":{\"$ne\":\"")
                                .append(EndpointServerPowerState.ON.name())
                                .append("\"}},")
                                .append("{\"endpointServerStatus\":{\"$nin\":[null,\"")
                                .append(EndpointServerStatus.UNKNOWN.name())
                                .append("\"]}},")
                                .append("{\"$and\":[")
                                .append("{\"lastTaskItemId\":{\"$ne\":null}},")
                                .append("{\"lastTaskItemStatus\":{\"$nin\":[null,\"")
                                .append(AgentTaskItemStatus.DONE.name())
                                .append("\",\"")
                                .append(AgentTaskItemStatus.FAILED.name())
                                .append("\",\"")
                                .append(AgentTaskItemStatus.CANCELLED.name())
                                .append("\"]}}]}]},");

                        // Exact negation of the clause that
                        // buildRequireAttentionQueryConnectorStatus emits when both connector
                        // flags are set. A server that is not ON, not OK, has an UNKNOWN or QUEUED
                        // task, or has a healthy installed connector passes.
                        bld.append("{\"$or\":[{\"serverPowerState\":{\"$ne\":\"")
                                .append(EndpointServerPowerState.ON.name())
                                .append("\"}},")
                                .append("{\"endpointServerStatus\":{\"$ne\":\"")
                                .append(EndpointServerStatus.OK.name())
                                .append("\"}},")
                                .append("{\"$and\":[")
                                .append("{\"lastTaskItemId\":{\"$ne\":null}},")
                                .append("{\"lastTaskItemStatus\":{\"$in\":[\"")
                                .append(AgentTaskItemStatus.UNKNOWN.name())
                                .append("\",\"")
                                .append(AgentTaskItemStatus.QUEUED.name())
                                .append("\"]}}]},")
                                .append("{\"$and\":[{\"connectorStatus\":{\"$nin\":[null,\"")
                                .append(VLinkStatus.NOT_INSTALLED.name())
                                .append("\"]}},")
                                .append("{\"connectorState\":{\"$nin\":[\"")
                                .append(VLinkState.CONNECTOR_DOWN.name())
                                .append("\",\"")
                                .append(VLinkState.NOT_CONNECTED.name())
                                .append("\"]}}]}]}");
                        // Closes the "$and" opened at the start of NO_EXEMPTIONS.
                        bld.append("]},");
                        break;
                    // Matches the cases where checkUntested is reached and fails: power ON, a null
                    // or UNKNOWN status, and a missing task or a task status of null, DONE, FAILED
                    // or CANCELLED.
                    case UNTESTED_ENDPOINT:
                        bld.append("{\"$and\":[")
                                .append("{\"serverPowerState\":{\"$eq\":\"")
                                .append(EndpointServerPowerState.ON.name())
                                .append("\"}},")
                                .append("{\"endpointServerStatus\":{\"$in\":[null,\"")
                                .append(EndpointServerStatus.UNKNOWN.name())
                                .append("\"]}},")
                                .append("{\"$or\":[")
                                .append("{\"lastTaskItemId\":{\"$eq\":null}},")
                                .append("{\"lastTaskItemStatus\":{\"$in\":[null,\"")
                                .append(AgentTaskItemStatus.DONE.name())
                                .append("\",\"")
                                .append(AgentTaskItemStatus.FAILED.name())
                                .append("\",\"")
                                .append(AgentTaskItemStatus.CANCELLED.name())
                                .append("\"")
                                .append("]}}]}]},");
                        break;
                    // The three connector names are only recorded here, so they can be merged into
                    // a single clause after the loop.
                    case CONNECTOR_NOT_INSTALLED:
                        connectorNotInstalled = true;
                        break;
                    case CONNECTOR_DOWN:
                        connectorDownOrDisconnected.add(VLinkState.CONNECTOR_DOWN.name());
                        break;
                    case DISCONNECTED:
                        connectorDownOrDisconnected.add(VLinkState.NOT_CONNECTED.name());
                        break;
                    // Wrapped later together with the MANAGED restriction, because
                    // fillRequireAttentionDto checks PowerShell support only for non-PARTIAL
                    // computers.
                    case POWERSHELL_VERSION_NOT_SUPPORTED:
                        onlyForManaged.append("{\"powerShellVersionSupported\":{\"$eq\":false}},");
                        break;
                    case MAINTENANCE_WINDOW_TIMEOUT:
                        bld.append("{\"maintenanceWindowTimeout\":{\"$eq\":true}},");
                        break;
                    // Power states are gathered into a single "$in" list after the loop.
                    case POWER_UNKNOWN:
                        serverPowerState.add(EndpointServerPowerState.UNKNOWN.name());
                        break;
                    // Statuses are gathered into one list that is later combined with power ON, as
                    // the status checks only happen for powered-on servers.
                    case PENDING_USER_ACTION:
                        endpointServerStatus.add(EndpointServerStatus.BLOCKED_BY_QUESTION.name());
                        break;
                    case NOT_REACHABLE:
                        endpointServerStatus.add(EndpointServerStatus.UNACCESSIBLE.name());
                        break;
                    case INVALID_CREDENTIALS:
                        endpointServerStatus.add(EndpointServerStatus.INVALID_CREDENTIALS.name());
                        break;
                    // Matches PARTIAL computers directly; this alternative is not restricted to
                    // MANAGED.
                    case PATCHING_INAPPLICABLE:
                        bld.append("{\"managedBy\":{\"$eq\":\"")
                            .append(ComputerManagement.PARTIAL.name()).append("\"}},");
                        break;
                    // Only noted here; it changes how the whole query is assembled at the end.
                    case UNKNOWN_ENDPOINT:
                        unknownEndpoint = true;
                        break;
                    case NO_MAINTENANCE_ENTRY:
                        onlyForManaged.append("{\"noMaintenanceEntry\":{\"$eq\":true}},");
                        break;
                    case MAINTENANCE_WINDOW_REQUIRED:
                        onlyForManaged.append("{\"isMaintenanceWindowRequiredCached\":{\"$eq\":true}},");
                        break;
                    case AWAITING_MAINTENANCE_WINDOW:
                        onlyForManaged.append("{\"isAwaitingMaintenanceWindowCached\":{\"$eq\":true}},");
                        break;
                    case MAINTENANCE_WINDOW_EXPIRED:
                        onlyForManaged.append("{\"isMaintenanceWindowExpiredCached\":{\"$eq\":true}},");
                        break;
                    case POWER_SUSPENDED:
                        serverPowerState.add(EndpointServerPowerState.SUSPENDED.name());
                        break;
                    case POWER_OFF:
                        serverPowerState.add(EndpointServerPowerState.OFF.name());
                        break;
                    case LOW_DISK_SPACE:
                        bld.append("{\"isLowDiskSpaceCached\":{\"$eq\":true}},");
                        break;
                    case UPDATING_ENDPOINT_GROUP:
                        bld.append("{\"computerGroupStatus\":{\"$ne\":\"")
                                .append(GroupStatus.READY.name())
                                .append("\"}},");
                        break;
                    // Each readiness name adds a clause only when readiness is enabled; otherwise
                    // the name is accepted but matches nothing.
                    case SUBSCRIPTION_MISSING:
                        if (patchingReadinessEnabled) {
                            onlyForManaged.append(String.format(
                                    READINESS_QRY_TMPLT,
                                    "subscriptionReady",
                                    "subscriptionReady"));
                        }
                        break;
                    case POWERSHELL_POLICY_IS_NOT_COMPATIBLE:
                        if (patchingReadinessEnabled) {
                            onlyForManaged.append(String.format(
                                    READINESS_QRY_TMPLT,
                                    "psPolicyReady",
                                    "psPolicyReady"));
                        }
                        break;
                    case WSUS_COMMUNICATION_PROBLEMS:
                        if (patchingReadinessEnabled) {
                            onlyForManaged.append(String.format(
                                    READINESS_QRY_TMPLT,
                                    "wuaCommunicationReady",
                                    "wuaCommunicationReady"));
                        }
                        break;
                    case WSUS_AUTOMATIC_UPDATE_PROBLEMS:
                        if (patchingReadinessEnabled) {
                            onlyForManaged.append(String.format(
                                    READINESS_QRY_TMPLT,
                                    "wsusAutomaticUpdatesReady",
                                    "wsusAutomaticUpdatesReady"));
                        }
                        break;
                    // With the exemption, this gives repositoryReady $ne READY twice; without it,
                    // repositoryReady $eq NOT_READY twice.
                    case WRONG_REPOSITORIES_CONFIGURATION:
                        if (patchingReadinessEnabled) {
                            if (exemptionByRepo) {
                                onlyForManaged.append(String.format(
                                        REPO_ATTR_READINESS_QRY_TMPLT,
                                        "repositoryReady",
                                        "repositoryReady",
                                        "$ne",
                                        "READY",
                                        "$ne",
                                        "READY"));
                            } else {
                                onlyForManaged.append(String.format(
                                        REPO_ATTR_READINESS_QRY_TMPLT,
                                        "repositoryReady",
                                        "repositoryReady",
                                        "$eq",
                                        "NOT_READY",
                                        "$eq",
                                        "NOT_READY"));
                            }
                        }
                        break;
                    // With the exemption, this gives packagesReady $ne READY and repositoryReady
                    // $eq READY. Without it, it gives packagesReady $eq NOT_READY and
                    // repositoryReady $ne NOT_READY, so packages are blamed only when the
                    // repository itself is not the problem.
                    case PACKAGES_NOT_EXIST:
                        if (patchingReadinessEnabled) {
                            if (exemptionByRepo) {
                                onlyForManaged.append(String.format(
                                        REPO_ATTR_READINESS_QRY_TMPLT,
                                        "packagesReady",
                                        "packagesReady",
                                        "$ne",
                                        "READY",
                                        "$eq",
                                        "READY"));
                            } else {
                                onlyForManaged.append(String.format(
                                        REPO_ATTR_READINESS_QRY_TMPLT,
                                        "packagesReady",
                                        "packagesReady",
                                        "$eq",
                                        "NOT_READY",
                                        "$ne",
                                        "NOT_READY"));
                            }
                        }
                        break;
                    // Same pattern as the packages case, applied to advisoriesReady.
                    case ADVISORIES_NOT_EXIST:
                        if (patchingReadinessEnabled) {
                            if (exemptionByRepo) {
                                onlyForManaged.append(String.format(
                                        REPO_ATTR_READINESS_QRY_TMPLT,
                                        "advisoriesReady",
                                        "advisoriesReady",
                                        "$ne",
                                        "READY",
                                        "$eq",
                                        "READY"));
                            } else {
                                onlyForManaged.append(String.format(
                                        REPO_ATTR_READINESS_QRY_TMPLT,
                                        "advisoriesReady",
                                        "advisoriesReady",
                                        "$eq",
                                        "NOT_READY",
                                        "$ne",
                                        "NOT_READY"));
                            }
                        }
                        break;

                    // Values without a case add nothing.
                    default:
                }
            }
        }

        // States appear in request order; POWER_OFF followed by POWER_SUSPENDED, for example,
        // gives {"serverPowerState":{"$in":["OFF","SUSPENDED"]}}.
        if (!serverPowerState.isEmpty()) {
            bld.append("{\"serverPowerState\":{\"$in\":[");

            for (String s : serverPowerState) {
                bld.append('\"').append(s).append("\",");
            }

            // Drops the comma after the last quoted item before closing the array.
            bld.deleteCharAt(bld.length() - 1).append("]}},");
        }

        // Combines the collected statuses with power ON, since fillRequireAttentionDto flags them
        // only for powered-on servers.
        if (!endpointServerStatus.isEmpty()) {
            bld.append("{\"$and\":[{\"serverPowerState\":{\"$eq\":\"")
                    .append(EndpointServerPowerState.ON.name())
                    .append("\"}},")
                    .append("{\"endpointServerStatus\":{\"$in\":[");

            for (String s : endpointServerStatus) {
                bld.append('\"').append(s).append("\",");
            }

            bld.deleteCharAt(bld.length() - 1).append("]}}]},");
        }

        // Appends the connector clause directly to bld, so it is never limited to MANAGED
        // computers.
        buildRequireAttentionQueryConnectorStatus(
                connectorNotInstalled, connectorDownOrDisconnected, bld);

        // Conditions that only apply to fully managed computers
        if (onlyForManaged.length() > 0) {
            // The comma after the last collected alternative is removed, and the alternatives are
            // ORed inside an "$and" with managedBy MANAGED.
            bld.append("{\"$and\":[{\"$or\":[")
                    .append(onlyForManaged.deleteCharAt(onlyForManaged.length() - 1))
                    .append("]},{\"managedBy\":{\"$eq\":\"")
                    .append(ComputerManagement.MANAGED.name())
                    .append("\"}}]},");
        }

        // Unknown endpoints match on their own; all other conditions are restricted to the rest
        if (unknownEndpoint) {
            // When no other clause was built, the query matches only vulnerability-parser
            // computers.
            if (bld.length() == 0) {
                bld.append("{\"managedBy\":{\"$eq\":\"")
                        .append(ComputerManagement.VULNERABILITY_PARSER.name())
                        .append("\"}},");
            } else {
                // When other clauses exist, vulnerability-parser computers match on their own, and
                // the earlier clauses, with bld's trailing comma removed, apply only to computers
                // of any other management type.
                final StringBuilder tmp = new StringBuilder(bld.length() + 128);
                tmp.append("{\"managedBy\":{\"$eq\":\"")
                        .append(ComputerManagement.VULNERABILITY_PARSER.name())
                        .append("\"}},");

                tmp.append("{\"$and\":[{\"managedBy\":{\"$ne\":\"")
                        .append(ComputerManagement.VULNERABILITY_PARSER.name())
                        .append("\"}},{\"$or\":[").append(bld.deleteCharAt(bld.length() - 1))
                        .append("]}]},");

                bld = tmp;
            }
        }

        final String query = bld.toString();
        // The result is a bare key-value pair rather than a braced object, which fits the splice
        // in the public method; with no clauses it is "".
        return query.isEmpty() ? "" : ("\"$or\":[" + query.substring(0, query.length() - 1) + "]");
    }

    /**
     * Appends one clause, only when a connector name was requested. It requires power ON, status
     * OK, and a missing last task or one that is not UNKNOWN or QUEUED, matching where
     * fillRequireAttentionDto calls checkConnectorStatus. The connector conditions come after
     * that.
     */
    private void buildRequireAttentionQueryConnectorStatus(final boolean connectorNotInstalled,
            final List<String> connectorDownOrDisconnectedList, StringBuilder bld) {

        boolean connectorDownOrDisconnected = !connectorDownOrDisconnectedList.isEmpty();

        if (connectorDownOrDisconnected || connectorNotInstalled) {
            bld.append("{\"$and\":[")
                .append("{\"serverPowerState\":{\"$eq\":\"")
                    .append(EndpointServerPowerState.ON.name())
                    .append("\"}},")
                .append("{\"endpointServerStatus\":{\"$eq\":\"")
                    .append(EndpointServerStatus.OK.name())
                    .append("\"}},")
                .append("{\"$or\":[")
                    .append("{\"lastTaskItemId\":{\"$eq\":null}},")
                    .append("{\"lastTaskItemStatus\":{\"$nin\":[\"")
                        .append(AgentTaskItemStatus.UNKNOWN.name())
                        .append("\",\"")
                        .append(AgentTaskItemStatus.QUEUED.name())
                        .append("\"]}}]},");

            // When both kinds were requested, the two connector conditions are alternatives inside
            // an "$or", separated by the comma added below.
            boolean both = connectorDownOrDisconnected && connectorNotInstalled;

            if (both) {
                bld.append("{\"$or\":[");
            }

            // A null connector status counts as not installed, as in checkConnectorStatus.
            if (connectorNotInstalled) {
                bld.append("{\"connectorStatus\":{\"$in\":[null,\"")
                        .append(VLinkStatus.NOT_INSTALLED.name())
                        .append("\"]}}");
            }

            if (both) {
                bld.append(',');
            }

            // Down or disconnected states count only when a connector is installed, matching the
            // order of checks in checkConnectorStatus.
            if (connectorDownOrDisconnected) {
                bld.append("{\"$and\":[{\"connectorState\":{\"$in\":[");

                for (String s : connectorDownOrDisconnectedList) {
                    bld.append('\"').append(s).append("\",");
                }

                bld.deleteCharAt(bld.length() - 1)
                    .append("]}},")
                    .append("{\"connectorStatus\":{\"$nin\":[null,\"")
                    .append(VLinkStatus.NOT_INSTALLED.name())
                    .append("\"]}}]}");
            }

            if (both) {
                bld.append("]}");
            }

            // Closes the "$and" and adds the comma expected on every fragment in bld.
            bld.append("]},");
        }
    }

    /**
     * Setter injection for the field used by getEmergencyMaintenanceWindow; until it runs, that
     * method fails for emergency plans that have a cycle.
     */
    @Autowired
    public void setRemediationService(final RemediationService remediationService) {
        this.remediationService = remediationService;
    }
}
