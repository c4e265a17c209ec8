/*
 * Keeps one external change-request ticket per remediation plan in step with an ITSM ticketing
 * provider, from creation or reopening through approval, closing and cancelling. A correlation id
 * built from the plan's id and creation time ties the provider ticket to the local
 * PgExternalTicket record. The status of that record steers later calls: applyStatusByIds only
 * accepts REQUESTED tickets, a REJECTED ticket on a PENDING plan may be reopened, and CLOSE_FAILED
 * or CANCEL_FAILED tickets are retried by retryClosingItsmTickets. Ticket content comes from
 * detailedDescriptionBuilder and getTicketProperties, which read plan updates, cycle steps,
 * affected computers and their maintenance windows through the remediation and compliance
 * services. Most provider and I/O failures are logged and turned into a null or false result
 * rather than thrown.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.management.externaltickets.entities.ApprovalMode;
import com.branovia.management.externaltickets.entities.ExternalTicketStatus;
import com.branovia.management.externaltickets.exceptions.TicketImportStateError;
import com.branovia.management.externaltickets.services.ItsmCiMapper;
import com.branovia.management.externaltickets.services.NameIp;
import com.branovia.management.externaltickets.services.NameIpSysId;
import com.branovia.management.externaltickets.services.TicketingProvider;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.model.AppUser;
import com.branovia.model.ComputerGroup;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComplianceReport;
import com.branovia.patchgovernance.entities.CycleStep;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgExternalTicket;
import com.branovia.patchgovernance.entities.PgExternalTicketStatus;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.entities.RemediationCycle;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.repositories.PgExternalTicketRepository;
import com.branovia.properties.BranoviaProperties;
import com.branovia.properties.ItsmProperties;
import com.branovia.properties.ItsmPropertiesUtil;
import com.branovia.utils.ComputerConfigurationItem;
import com.branovia.utils.HostnameUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Public methods open a Spring transaction per call through the proxy; private helpers and
 * internal calls such as findByStatus from retryClosingItsmTickets run inside the caller's
 * transaction.
 */
@Service
public final class PgExternalTicketServiceImpl implements PgExternalTicketService {

    /**
     * toCorrelationId prepends this prefix, and findRpIdFromCorrelationId skips exactly its
     * length, so changing it breaks parsing of correlation ids already stored or sent to the
     * provider.
     */
    private static final String CORRELATION_ID_PREFIX = "BranoviaRP_";

    /**
     * The short description is this text followed by the plan id, for example plan 42 gives the
     * text ending in "42"; closeTicketOnCancel spells the same text out itself.
     */
    private static final String SHORT_DESC = "Request to approve RP ";

    /**
     * Soft cap on the description: the group loop stops once the text passes it, and the text is
     * then cut back to this many characters plus "...".
     */
    private static final int DESCRIPTION_FIELD_MAX_LEN = 3500;

    /**
     * Variable name under which the earliest maintenance window start is offered when it is listed
     * in the ITSM variables; defaults to start_date.
     */
    @Value("${itsm.start-date.field:start_date}")
    private String startDateField;

    /**
     * Variable name for the latest maintenance window end, paired with startDateField; defaults to
     * end_date.
     */
    @Value("${itsm.end-date.field:end_date}")
    private String endDateField;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Every provider call in this service goes through the bean registered under this qualifier.
     */
    @Qualifier("CompositeTicketingProvider")
    @Autowired
    private TicketingProvider ticketingProvider;

    @Autowired
    private PgExternalTicketRepository pgExternalTicketRepository;

    @Autowired
    private PgComputerReadService pgComputerReadService;

    /**
     * Injected as a lazy proxy, so the real bean is resolved on first use instead of at startup;
     * remediationService below is injected the same way.
     */
    @Autowired
    @Lazy
    private ComplianceReportService complianceReportService;

    @Autowired
    @Lazy
    private RemediationService remediationService;

    @Autowired
    private LogService logService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private BranoviaProperties properties;

    /**
     * Supplies the variable name list, fixed text properties, time offset and timezone used when
     * building ticket properties and formatting dates.
     */
    private ItsmProperties itsmProperties;

    @Autowired
    public void setItsmProperties(ItsmProperties itsmProperties) {
        this.itsmProperties = itsmProperties;
    }

    /**
     * When false, no CI list is attached after creation, even when the provider offers a CI
     * mapper.
     */
    @Value("${itsm.ci-list.enabled:true}")
    private boolean itsmCiListEnabled;

    /**
     * When false (the default), cmdb_ci gets only the host-name prefix of the endpoint name; when
     * true, the full endpoint name.
     */
    @Value("${itsm.cmdb_ci.use-full-name:false}")
    private boolean itsmCmdbCiUseFullName;

    /**
     * Returns the existing ticket id unchanged unless the plan is PENDING and its ticket is
     * REJECTED, which is the only case that sends a second request. Returns null when reopening or
     * creating fails.
     */
    @Transactional
    @PermitAll
    public String createOrReopenTicketForRemediationPlan(RemediationPlan remediationPlan) throws BranoviaException {
        PgExternalTicket existingPgExternalTicket = pgExternalTicketRepository.findByRemediationPlan(remediationPlan);
        boolean reactivate = false;
        if (existingPgExternalTicket != null) {
            // Example: plan PENDING with ticket APPROVED gives reactivate false, so the stored
            // ticket id is returned without contacting the provider.
            reactivate = remediationPlan.getStatus() == RemediationPlanStatus.PENDING
                    && existingPgExternalTicket.getStatus() == PgExternalTicketStatus.REJECTED;
            if (!reactivate) {
                return existingPgExternalTicket.getTicketId();
            }
            // With create-new-on-reopen set, the old record is deleted and control falls through
            // to a brand-new ticket; its correlation id equals the old one because it depends only
            // on plan id and creation time.
            if (properties.isItsmPgTicketCreateNewOnReopen()) {
                pgExternalTicketRepository.delete(existingPgExternalTicket);
                reactivate = false;
            }
        }

        String correlationId = toCorrelationId(remediationPlan);
        if (reactivate) {
            try {
                // The reopen reuses the provider ticket id; existingPgExternalTicket is non-null
                // here because reactivate can only become true inside the null check above.
                String res = reopenTicketForRemediationPlan(remediationPlan, correlationId,
                        existingPgExternalTicket.getTicketId());
                // Moving the record back to REQUESTED lets applyStatusByIds accept a new decision;
                // the change is made on the entity loaded in this transaction, with no explicit
                // save call.
                existingPgExternalTicket.setStatus(PgExternalTicketStatus.REQUESTED);
                logger.info("Ticket {} was reopened for RP {}", existingPgExternalTicket.getTicketId(),
                        remediationPlan.getId());
                return res;
            } catch (IOException | TicketImportStateError | PermissionException e) {
                logger.error("Cannot update ticket with correlation id: " + correlationId, e);
                return null;
            }
        }
        return createTicketForRemediationPlan(remediationPlan, correlationId);
    }

    /**
     * Creates the provider ticket, optionally attaches CIs, advances its state and saves a local
     * record; the ticket id is returned only when a record was saved.
     */
    private String createTicketForRemediationPlan(RemediationPlan remediationPlan, String correlationId) throws BranoviaException {
        // Duplicate guard: a lookup by correlation id alone that finds any status other than
        // NOT_FOUND aborts with null. If the status cannot be read, the failure is only logged and
        // creation goes ahead.
        if (properties.isItsmPgTicketCheckBeforeCreate()) {
            try {
                final ExternalTicketStatus status = ticketingProvider.readStatus(correlationId, null);
                if (status.getStatus() != ExternalTicketStatus.Status.NOT_FOUND) {
                    logger.error("Ticket already exists with the correlation id: {}", correlationId);
                    return null;
                }
            } catch (IOException | BranoviaException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("Couldn't retrieve the status of ticket that correlate to remediation plan ID: "
                            + remediationPlan.getId() + " due to: " + e);
                }
            }
        }
        String shortDescription = SHORT_DESC + remediationPlan.getId();
        String ticketId = null;
        PgExternalTicket pgExternalTicket = null;
        try {
            // The description is built first, so a PermissionException from it reaches the catch
            // below before anything is created.
            String description = detailedDescriptionBuilder(remediationPlan);
            List<PgComputer> rpComputers = new LinkedList<>();
            // getTicketProperties runs as an argument before createTicket and fills rpComputers as
            // a side effect, so the list holds the plan's affected computers when the CI mapping
            // reads it. It stays empty when no ITSM variables are configured.
            ticketId = ticketingProvider.createTicket(correlationId, description, shortDescription,
                    getTicketProperties(remediationPlan, rpComputers), true, remediationPlan.getItsmTemplateSysId());
            final ItsmCiMapper itsmCiMapper = ticketingProvider.getItsmCiMapper();
            if (itsmCiMapper != null && itsmCiListEnabled) {
                // A set of host-name prefix and IP pairs, so computers with the same prefix and
                // IPs collapse into one entry.
                final Set<NameIp> nameIpList = rpComputers.stream()
                        .map(computer -> new NameIp(HostnameUtil.getHostNamePrefix(computer.getEndpointName()),
                                computer.getIps()))
                        .collect(Collectors.toSet());
                // nameIpCompare decides, for each persisted CI, whether it matches a selected
                // pair; the resulting sys_id string is passed as it stands to addCiListToTicket.
                final String ciSysIds = itsmCiMapper.mapNamesToSysId(nameIpList, this::nameIpCompare);
                if (!StringUtils.isBlank(ciSysIds)) {
                    logger.info("Matched sys_id list for CI: {}", ciSysIds);
                    ticketingProvider.addCiListToTicket(ticketId, ciSysIds);
                } else {
                    logger.error("Empty CI match from names: {}",
                            nameIpList.stream().map(NameIp::getName).collect(Collectors.joining(",")));
                }
            }

            // The state update runs after the CI attach and before the record is saved; an
            // IOException here or above leaves no record, so null is returned.
            ticketingProvider.updateState(ticketId);
            pgExternalTicket = create(remediationPlan, ticketId, PgExternalTicketStatus.REQUESTED);
            logger.info("Ticket {} was opened for RP {}", ticketId, remediationPlan.getId());
        } catch (TicketImportStateError ex) {
            // The provider created the ticket but rejected it on import. The record is saved as
            // REJECTED with the provider's ticket id, and that id is returned, so a later call on
            // a PENDING plan can reopen it.
            ticketId = ex.getTicketId();
            pgExternalTicket = create(remediationPlan, ticketId, PgExternalTicketStatus.REJECTED);
            logger.warn("Ticket {} was rejected for RP {} due to the error: {}", ticketId, remediationPlan.getId(),
                    ex.getMessage());
            logService.logBySystemUser(LogLevel.WARN,
                    "Ticket '" + ticketId + "' was rejected for RP #" + remediationPlan.getId() + " due to error",
                    ex.getMessage());
        } catch (PermissionException e) {
            logger.error(e.getMessage());
        } catch (IOException e) {
            logger.error("Failed to add CI to ticket: " + ticketId, e);
        }
        // Null whenever no record was saved: an existing ticket found by the duplicate check, a
        // permission failure or an I/O failure.
        return pgExternalTicket != null ? ticketId : null;
    }

    /**
     * With both comparisons disabled, nothing ever matches. A disabled comparison counts as
     * passed: with only name comparison on, hosts with different IPs still match. With both on,
     * the names must match and at least one IP must be shared.
     */
    private boolean nameIpCompare(NameIpSysId persisted, NameIp selected) {
        final boolean serviceNowCiCompareName = properties.isServiceNowCiCompareName();
        final boolean serviceNowCiCompareIp = properties.isServiceNowCiCompareIp();
        if (!serviceNowCiCompareName && ! serviceNowCiCompareIp) {
            logger.warn("Both settings 'serviceNow.ci.compare-name' and 'serviceNow.ci.compare-ip' are false. " +
                    "Ignoring CI match");
            return false;
        }
        final boolean nameMatch = serviceNowCiCompareName ?
            HostnameUtil.matchHostName(persisted.getName(), selected.getName()) : true;
        final boolean ipMatch = serviceNowCiCompareIp ?
            !CollectionUtils.intersection(persisted.getIp(), selected.getIp()).isEmpty() : true;
        return nameMatch && ipMatch;
    }

    /**
     * Sends the same description, short description and variables as creation, but passes a
     * throwaway computer list because reopening does no CI mapping.
     */
    private String reopenTicketForRemediationPlan(RemediationPlan remediationPlan, String correlationId,
            String ticketId) throws IOException, BranoviaException, TicketImportStateError, PermissionException {
        String description = detailedDescriptionBuilder(remediationPlan);
        String shortDescription = SHORT_DESC + remediationPlan.getId();
        return ticketingProvider.reopenTicket(correlationId, description, shortDescription,
                getTicketProperties(remediationPlan, new LinkedList<>()), true, ticketId);
    }

    /**
     * Only names listed in the ITSM variables setting that also have a supplier here are added.
     * Each value is computed by its supplier only when listed, and null values are dropped with a
     * warning.
     */
    private Map<String, Object> getTicketProperties(RemediationPlan remediationPlan, List<PgComputer> computerList) {
        Map<String, Object> ticketProperties = new HashMap<>();

        final String varProperties = itsmProperties.getVariables();
        if (varProperties != null && !varProperties.isEmpty()) {
            final Map<String, Supplier<Object>> vars = new HashMap<>();
            // The computers are fetched once, as soon as any variable is listed, even if no listed
            // variable needs them; the same call also fills the caller's computerList.
            final List<PgComputer> computers = getRemediationPlanComputers(remediationPlan, computerList);
            // Takes the first computer in endpoint-name order, or "NONE" when the plan has no
            // affected computers.
            vars.put("cmdb_ci", () -> computers.isEmpty() ? "NONE" : getEndpointName(computers.get(0)));
            vars.put("configuration_items", () -> convertComputers(computers));
            vars.put("remediation_plan_description", remediationPlan::getDescription);
            vars.put("emergency_remediation_plan", remediationPlan::isEmergencyPlan);
            // Full name of the user who last modified the plan: first name, a space, then last
            // name.
            vars.put("requested_by", () -> {
                AppUser modifiedBy = remediationPlan.getModifiedBy();
                return modifiedBy.getFirstName() + " " + modifiedBy.getLastName();
            });
            // Both date suppliers share this one holder, so start and end come from a single
            // calculation.
            StartEndDates dates = new StartEndDates(null, null);
            vars.put(startDateField, getStartDateCalculator(remediationPlan, computers, dates));
            vars.put(endDateField, getEndDateCalculator(remediationPlan, computers, dates));


            // The regex trims whitespace around commas: "cmdb_ci , requested_by" gives two names.
            // A name with no supplier is skipped without a warning.
            for (String varName : varProperties.split("\\s*,\\s*")) {
                final Supplier<Object> valueSupplier = vars.get(varName);
                if (valueSupplier != null) {
                    final Object val = valueSupplier.get();
                    if (val != null) {
                        ticketProperties.put(varName, val);
                    } else {
                        logger.warn("The value is NULL for the parameter '{}', skipping", varName);
                    }
                }
            }
        }
        // Fixed text properties are added after the variables, so a text entry with the same key
        // replaces a variable value; time offset properties are then filled into the same map.
        ticketProperties.putAll(itsmProperties.getText());
        ItsmPropertiesUtil.fillTimeOffsetProperties(itsmProperties.getTimeOffset(), itsmProperties.getTimezone(),
                ticketProperties);

        return ticketProperties;
    }

    /**
     * Takes a single computer despite the parameter name; which form of the name is returned
     * depends on itsmCmdbCiUseFullName.
     */
    private String getEndpointName(PgComputer computers) {
        String endpointName = computers.getEndpointName();
        return itsmCmdbCiUseFullName ? endpointName : HostnameUtil.getHostNamePrefix(endpointName);
    }

    /**
     * Loads only the ids in the second element of the compliance count result, sorts them by
     * endpoint name, and appends them to result, which is also the list returned, so the caller's
     * list object receives the entries.
     */
    private List<PgComputer> getRemediationPlanComputers(RemediationPlan remediationPlan, List<PgComputer> result) {
        List<Long> computerIds = remediationService.getRemediationPlanComputerIds(remediationPlan);

        final Set<Long> affectedComputers =
                complianceReportService.getCountRequiredActionsAndAffectedComputers(remediationPlan.getId(),
                computerIds, remediationPlan.isEmergencyPlan())
                .getSec();
        return pgComputerReadService.readByIds(affectedComputers).stream()
                .sorted(Comparator.comparing(PgComputer::getEndpointName))
                .collect(Collectors.toCollection(() -> result));
    }

    /**
     * On first use, the supplier computes both dates and caches them in dates, so the end supplier
     * then finds endDate set. If no window gives dates, both stay null: each call recalculates and
     * yields null, which getTicketProperties drops.
     */
    Supplier<Object> getStartDateCalculator(RemediationPlan remediationPlan, List<PgComputer> computers,
            StartEndDates dates) {
        return () -> {
            if (dates.startDate == null) {
                calculateStartEndDates(remediationPlan, computers, dates);
            }
            return convertToItsmDateString(dates.startDate);
        };
    }

    /**
     * Mirrors getStartDateCalculator, reading endDate from the shared holder and calculating only
     * while endDate is still null.
     */
    Supplier<Object> getEndDateCalculator(RemediationPlan remediationPlan, List<PgComputer> computers,
            StartEndDates dates) {
        return () -> {
            if (dates.endDate == null) {
                calculateStartEndDates(remediationPlan, computers, dates);
            }
            return convertToItsmDateString(dates.endDate);
        };
    }

    /**
     * Finds the widest span over all windows that have both ends: the earliest start and the
     * latest end. Example: windows 09:00–11:00 and 10:00–12:00 give 09:00–12:00. If no window is
     * complete, both stay null. The identity holder is changed in place and returned.
     */
    private void calculateStartEndDates(RemediationPlan remediationPlan, List<PgComputer> computers, StartEndDates dates) {
        final StartEndDates calculated = getMwDates(remediationPlan, computers).stream()
                .filter(startEndDates -> startEndDates.startDate != null && startEndDates.endDate != null)
                .reduce(new StartEndDates(null, null),
                            (total, item) -> {
                            if (total.startDate == null || total.startDate.after(item.startDate)) {
                                total.startDate = item.startDate;
                            }
                            if (total.endDate == null || total.endDate.before(item.endDate)) {
                                total.endDate = item.endDate;
                            }
                            return total;
                        }
                    );
        dates.startDate = calculated.startDate;
        dates.endDate = calculated.endDate;
    }

    /**
     * Returns a collection of StartEndDates object based on selected calculation mode.
     * @param remediationPlan the remediation plan provided.
     * @param computers the computers list associated with the corresponding RP.
     * @return collection of StartEndDates object.
     */
    private Collection<StartEndDates> getMwDates(RemediationPlan remediationPlan, List<PgComputer> computers) {
        // For an emergency plan, dates come from the maintenance windows of the plan's remediation
        // cycle for the groups that hold the computers, not from the computers' own windows. A
        // plan with no cycle gets no dates.
        if (remediationPlan.isEmergencyPlan()) {
            final Set<Long> relevantGroups = computers.stream()
                    .flatMap(c -> c.getGroups().stream())
                    .map(ComputerGroup::getId)
                    .collect(Collectors.toSet());
            RemediationCycle remediationCycle = remediationPlan.getRemediationCycle();
            if (remediationCycle == null) {
                return Collections.emptyList();
            }
            return remediationService.getMaintenanceWindowByCycleAndGroups(remediationCycle.getId(), relevantGroups).stream()
                    .map(mw -> new StartEndDates(mw.getNextTimeSlotStart(), mw.getNextTimeSlotEnd())).collect(Collectors.toList());
        }
        // For other plans, each computer's own window is used and computers without one are
        // skipped; two computers sharing a window give two equal entries, which does not change
        // the earliest and latest result.
        return computers.stream()
                .map(PgComputer::getMaintenanceWindow)
                .filter(Objects::nonNull)
                .map(mw -> new StartEndDates(mw.getNextTimeSlotStart(), mw.getNextTimeSlotEnd()))
                .collect(Collectors.toList());
    }

    /**
     * Makes one item per computer with its endpoint name and next slot times in ITSM format. A
     * missing window or slot becomes "unknown" here, while the date variables return null instead.
     */
    private List<ComputerConfigurationItem> convertComputers(List<PgComputer> computers) {
        return computers.stream().map(c -> {
            final MaintenanceWindow maintenanceWindow = c.getMaintenanceWindow();
            final String startTime = (maintenanceWindow != null && maintenanceWindow.getNextTimeSlotStart() != null)
                    ? convertToItsmDateString(maintenanceWindow.getNextTimeSlotStart()) : "unknown";
            final String endTime = (maintenanceWindow != null && maintenanceWindow.getNextTimeSlotEnd() != null)
                    ? convertToItsmDateString(maintenanceWindow.getNextTimeSlotEnd()) : "unknown";
            return new ComputerConfigurationItem().setName(c.getEndpointName()).setStartTime(startTime).setEndTime(endTime);
        }).collect(Collectors.toList());
    }

    /**
     * Null passes through as null, so getTicketProperties can drop the value.
     */
    private String convertToItsmDateString(final Date time) {
        if (time == null) {
            return null;
        }
        return ItsmPropertiesUtil.convertDateToItsmString(time, itsmProperties.getTimezone());
    }

    /**
     * Does nothing when the plan has no ticket record. The stored correlation id is used when
     * present, and one is computed from the plan only when it is missing.
     */
    @Transactional
    @PermitAll
    public void closeTicket(RemediationPlan remediationPlan) {
        PgExternalTicket pgExternalTicket = pgExternalTicketRepository.findByRemediationPlan(remediationPlan);
        if (pgExternalTicket == null) {
            return;
        }
        String correlationId = pgExternalTicket.getCorrelationId() == null
            ? toCorrelationId(remediationPlan)
                : pgExternalTicket.getCorrelationId();
        closeTicket(pgExternalTicket, correlationId);
    }

    /**
     * Sets the record to CLOSED when the provider reports success, otherwise to CLOSE_FAILED so
     * retryClosingItsmTickets tries again. Keys are the configured close-code and close-notes
     * field names, with fixed values.
     */
    private void closeTicket(PgExternalTicket pgExternalTicket, String correlationId) {
        final Map<String, Object> params = new TreeMap<>();
        params.put(properties.getItsmPgTicketCloseCode(), "successful");
        params.put(properties.getItsmPgTicketCloseNotes(), "OK");
        fulfillReviewFields(pgExternalTicket.getRemediationPlan().getId(), params);
        boolean success = ticketingProvider.closeTicket(correlationId, pgExternalTicket.getTicketId(), params);
        if (success) {
            updatePgExternalTicketStatus(pgExternalTicket.getId(), PgExternalTicketStatus.CLOSED);
            logger.info("Ticket {} was closed for correlationId {}", pgExternalTicket.getTicketId(), correlationId);
        } else {
            updatePgExternalTicketStatus(pgExternalTicket.getId(), PgExternalTicketStatus.CLOSE_FAILED);
        }
    }

    /**
     * Adds the review status and notes under their configured field names, and returns early when
     * neither is configured. A PermissionException from reading the report is rethrown unchecked,
     * so it leaves the close or cancel call and marks the surrounding Spring transaction for
     * rollback.
     */
    private void fulfillReviewFields(Long remediationPlanId, Map<String, Object> params) {
        if (properties.getItsmPgTicketReviewStatus() == null && properties.getItsmPgTicketReviewNotes() == null) {
            return;
        }

        try {
            ComplianceReport complianceReport = complianceReportService.getComplianceReport(remediationPlanId, false);
            String reviewStatus = "Successful";
            String reviewNotes = "All endpoints patched successfully.";
            // Example: applied 3, not applied 0, failed 1 gives "Partially Successful" with notes
            // listing 3, 0 and 1; applied 0 and failed 2 gives "Unsuccessful". If neither not
            // applied nor failed is above zero, the defaults stay.
            if (complianceReport.getNotAppliedActions() > 0 || complianceReport.getFailedActions() > 0) {
                // Some actions may be not applied while others were applied, which counts as partial success
                if (complianceReport.getAppliedActions() > 0) {
                    reviewStatus = "Partially Successful";
                } else {
                    reviewStatus = "Unsuccessful";
                }

                reviewNotes = String.format(
                        "Patching Actions \n Applied: %d \n Not Applied: %d \n Failed: %d",
                        complianceReport.getAppliedActions(),
                        complianceReport.getNotAppliedActions(),
                        complianceReport.getFailedActions());
            }

            // Each field is written only when its name is configured, so one can be set without
            // the other.
            if (properties.getItsmPgTicketReviewStatus() != null) {
                params.put(properties.getItsmPgTicketReviewStatus(), reviewStatus);
            }
            if (properties.getItsmPgTicketReviewNotes() != null) {
                params.put(properties.getItsmPgTicketReviewNotes(), reviewNotes);
            }
        } catch (PermissionException e) {
            throw new RuntimeException(e);
        }
    }

    @Transactional
    @PermitAll
    public boolean closeTicketOnCancel(RemediationPlan remediationPlan) {
        PgExternalTicket pgExternalTicket = pgExternalTicketRepository.findByRemediationPlan(remediationPlan);
        if (pgExternalTicket == null) {
            return true;
        }
        // Example: with approved-only enabled, a REQUESTED ticket is left open at the provider and
        // its local record is not changed.
        if (properties.getItsmTicketCancelApprovedOnly() && (PgExternalTicketStatus.APPROVED != pgExternalTicket.getStatus())) {
            logger.warn(
                    "Cancel approved only is set while the change request has status {}, skipping the change request cancelling.",
                    pgExternalTicket.getStatus());
            return true;
        }
        AppUser modifiedBy = remediationPlan.getModifiedBy();
        // The cancellation note names the modifying user and modification time; it is sent only
        // when content update on cancel is enabled.
        String description = "Remediation plan was cancelled by " + modifiedBy.getUsername() + " on " + remediationPlan.getModificationTime() + "\n";
        String shortDescription = "Request to approve RP " + remediationPlan.getId();
        String correlationId = toCorrelationId(remediationPlan);
        // A failed content update is only logged; the cancellation itself still runs.
        if (properties.isItsmPgTicketContentUpdateOnCancel()) {
            try {
                ticketingProvider.updateTicket(correlationId, description, shortDescription,
                        getTicketProperties(remediationPlan, new LinkedList<>()), true, true, pgExternalTicket.getTicketId());
            } catch (IOException | BranoviaException | TicketImportStateError e) {
                logger.warn("Cannot update ticket properties during cancellation", e);
            }
        }
        return cancelTicket(pgExternalTicket, correlationId);
    }

    /**
     * Works like the private closeTicket, including the review fields, but sets CANCELED on
     * success or CANCEL_FAILED for the retry job.
     */
    private boolean cancelTicket(PgExternalTicket pgExternalTicket, String correlationId) {
        final Map<String, Object> params = new TreeMap<>();
        fulfillReviewFields(pgExternalTicket.getRemediationPlan().getId(), params);
        boolean res = ticketingProvider.cancelTicket(correlationId, pgExternalTicket.getTicketId(), params);
        if (res) {
            updatePgExternalTicketStatus(pgExternalTicket.getId(), PgExternalTicketStatus.CANCELED);
            logger.info("Ticket {} was cancelled for correlationId {}", pgExternalTicket.getTicketId(), correlationId);
        } else {
            updatePgExternalTicketStatus(pgExternalTicket.getId(), PgExternalTicketStatus.CANCEL_FAILED);
        }
        return res;
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<PgExternalTicket> findByStatus(PgExternalTicketStatus status) {
        // Used by retryClosingItsmTickets to collect the CLOSE_FAILED and CANCEL_FAILED records.
        return pgExternalTicketRepository.findByStatus(status);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public PgExternalTicket findByRemediationPlan(RemediationPlan plan) {
        return pgExternalTicketRepository.findByRemediationPlan(plan);
    }

    /**
     * Format is prefix, RP id, underscore, then creation time in epoch milliseconds; RP 42 created
     * at 5000 ms gives "BranoviaRP_42_5000". findRpIdFromCorrelationId depends on this layout.
     */
    private static String toCorrelationId(RemediationPlan remediationPlan) {
        // Identifies the ticket by RP ID and creation time
        return CORRELATION_ID_PREFIX + remediationPlan.getId() + "_" + remediationPlan.getCreationTime().getTime();
    }

    @Override
    @Transactional
    @PermitAll
    public void process(PgExternalTicket pgExternalTicket, ApprovalMode itsmApprovalMode) {
        if (ApprovalMode.AUTO.equals(itsmApprovalMode)) {
            updatePgExternalTicketStatus(pgExternalTicket.getId(), PgExternalTicketStatus.APPROVED);
            logService.logBySystemUser(LogLevel.AUDIT, "Remediation Plan #" + pgExternalTicket.getRemediationPlan().getId()
                + " was approved automatically", "");
        } else {
            try {
                ExternalTicketStatus ticketStatus = ticketingProvider.readStatus(
                        toCorrelationId(pgExternalTicket.getRemediationPlan()), pgExternalTicket.getTicketId());
                PgExternalTicketStatus resultStatus = null;
                LogLevel logLevel = LogLevel.AUDIT;

                // CANCELLED and FAILED both become CANCELED, and DONE becomes CLOSED. PENDING,
                // UNKNOWN and NOT_FOUND leave the record as it is and write no log, so a later
                // call can pick up the change. Any other value throws an IllegalStateException,
                // which is not caught here.
                switch (ticketStatus.getStatus()) {
                    case APPROVED:
                        resultStatus = PgExternalTicketStatus.APPROVED;
                        break;
                    case REJECTED:
                        resultStatus = PgExternalTicketStatus.REJECTED;
                        logLevel = LogLevel.WARN;
                        break;
                    case CANCELLED:
                    case FAILED:
                        resultStatus = PgExternalTicketStatus.CANCELED;
                        logLevel = LogLevel.WARN;
                        break;
                    case DONE:
                        resultStatus = PgExternalTicketStatus.CLOSED;
                        break;
                    case PENDING:
                    case UNKNOWN:
                    case NOT_FOUND:
                        break;
                    default:
                        throw new IllegalStateException("Failed to process ticket with status " + ticketStatus +
                            "since it is not supported by the system.  Enhance your logic.");
                }
                if (resultStatus != null) {
                    updatePgExternalTicketStatus(pgExternalTicket.getId(), resultStatus);
                    logService.logBySystemUser(logLevel, "Remediation plan #" + pgExternalTicket.getRemediationPlan().getId()
                            + " ticket was " + resultStatus.name().toLowerCase(), "");
                }
            } catch (IOException | BranoviaException e) {
                // A failed status read leaves the record's status unchanged.
                if (logger.isErrorEnabled()) {
                    logger.error("Couldn't retrieve the status of ticket " + pgExternalTicket.getTicketId() +
                            " by the ticketing provider due to: " + e);
                }
            }
        }
    }

    @Override
    @Transactional
    @PermitAll
    public boolean applyStatusByIds(String ticketId, String correlationId, PgExternalTicketStatus statusEnum,
            String reason) {
        PgExternalTicket ticket = null;
        String ticketDescriptor = null;
        if (ticketId != null) {
            ticket = pgExternalTicketRepository.findByTicketId(ticketId);
            ticketDescriptor = ticketId;
        } else {
            Long rpId = findRpIdFromCorrelationId(correlationId);
            if (rpId != null) {
                ticket = pgExternalTicketRepository.findByRemediationPlanId(rpId);
                ticketDescriptor = correlationId;
            }
        }
        if (ticket != null) {
            if (!PgExternalTicketStatus.REQUESTED.equals(ticket.getStatus())) {
                throw new IllegalStateException("The ticket '" + ticketDescriptor + "' is not in the status to be approved/rejected");
            }
            final Long rpId = ticket.getRemediationPlan().getId();
            LogLevel logLevel = LogLevel.AUDIT;
            String details = "Remediation plan id: " + rpId + ", name: " + ticket.getRemediationPlan().getName();
            // Only APPROVED and REJECTED are accepted; any other value throws an
            // IllegalArgumentException before the record is changed. A rejection reason is added
            // to the details only when it is non-empty.
            switch (statusEnum) {
                case REJECTED:
                    logLevel = LogLevel.WARN;
                    if (!StringUtils.isEmpty(reason)) {
                        details += ", rejection reason: " + reason;
                    }
                    break;
                case APPROVED:
                    break;
                default:
                    throw new IllegalArgumentException("Illegal approval status: '" + statusEnum +
                        "', only 'approved' or 'rejected' is allowed");
            }
            updatePgExternalTicketStatus(ticket.getId(), statusEnum);
            // This entry is attributed to the logged-in user, while the other log entries in this
            // service go to the system user.
            logService.log(logLevel, "Remediation plan #" + rpId + " ticket was " +
                    statusEnum.name().toLowerCase(), details, authorizationService.readLoggedInUser());
            return true;
        }
        return false;
    }

    /**
     * Takes the text between the first CORRELATION_ID_PREFIX.length() characters and the last
     * underscore; "BranoviaRP_42_5000" gives 42. A null id, a missing underscore or a non-numeric
     * middle part gives null.
     */
    private static Long findRpIdFromCorrelationId(String correlationId) {
        try {
            int lastIndex = correlationId.lastIndexOf("_");
            return Long.valueOf(correlationId.substring((CORRELATION_ID_PREFIX).length(), lastIndex));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reloads the record by id so the write goes to the current row; an unknown id is ignored.
     */
    private void updatePgExternalTicketStatus(long pgExternalTicketId, PgExternalTicketStatus status) {
        PgExternalTicket persisted = pgExternalTicketRepository.findById(pgExternalTicketId)
                .orElse(null);
        if (persisted != null) {
            persisted.setStatus(status);
            pgExternalTicketRepository.save(persisted);
        }
    }

    /**
     * The correlation id is recomputed from the plan with the same formula that was sent to the
     * provider.
     */
    private PgExternalTicket create(RemediationPlan remediationPlan, String ticketId, PgExternalTicketStatus status) {
        PgExternalTicket pgExternalTicket = new PgExternalTicket()
                .setRemediationPlan(remediationPlan).setTicketId(ticketId)
                .setStatus(status)
                .setCorrelationId(toCorrelationId(remediationPlan));

        return pgExternalTicketRepository.save(pgExternalTicket);
    }

    /**
     * Builds the text as a header line, action lines for each group, a blank line, the declined
     * patches, then an optional sequence note. Only updates that have an approval status are
     * counted.
     */
    private String detailedDescriptionBuilder(RemediationPlan remediationPlan) throws PermissionException {

        StringBuilder declinedPatchSb = new StringBuilder();
        StringBuilder perGroupPatchActionSb = new StringBuilder("Remediation Plan #"
                + remediationPlan.getId() + " was activated on " + remediationPlan.getModificationTime().toString() + "\n");
        perGroupPatchActionSb.append("JetPatch would like to:\n");
        Set<RemediationPlanUpdateStatus> patchSet = remediationService.getRemediationPlanUpdates(remediationPlan.getId())
                .stream()
                .filter(planUpdate -> planUpdate.getApprovalStatus() != null)
                .collect(Collectors.toSet());

        RemediationCycle remediationCycle = remediationPlan.getRemediationCycle();
        List<CycleStep> cycleStepList = remediationCycle == null ? Collections.emptyList() : remediationCycle.getSteps();

        // Keeps the first step for each saved-filter name, in cycle step order, so each group
        // appears once.
        List<CycleStep> distinctGroupSteps = cycleStepList.stream()
                .filter(distinctByKey(cs -> cs.getGroup().getSavedFilter().getName()))
                .collect(Collectors.toList());

        // peek appends declined patches while the list is collected, so declinedPatchSb is
        // complete once collect returns, before it is added after the group lines.
        List<RemediationPlanUpdateStatus> approvedPatches = patchSet.stream()
                .peek(update -> {
                    if (update.getApprovalStatus() == ApprovalStatus.DECLINED) {
                        declinedPatchSb.append("Decline patch ").append(resolvePatchTitle(update.getUpdatePatch())).append('\n');
                    }
                })
                .filter(update -> update.getApprovalStatus() == ApprovalStatus.APPROVED_INSTALL
                        || update.getApprovalStatus() == ApprovalStatus.APPROVED_REMOVE
                        || update.getApprovalStatus() == ApprovalStatus.UNAPPROVED)
                .collect(Collectors.toList());

        // Every listed patch is repeated for every distinct group: 2 groups and 3 patches give 6
        // lines. The length check runs after each whole group, so the text can pass the cap by up
        // to one group's lines before the loop stops.
        for (CycleStep step : distinctGroupSteps) {
            for (RemediationPlanUpdateStatus patch : approvedPatches) {
                ApprovalStatus approvalStatus = patch.getApprovalStatus();
                if (ApprovalStatus.APPROVED_INSTALL == approvalStatus) {
                    perGroupPatchActionSb.append("Install");
                } else if (ApprovalStatus.APPROVED_REMOVE == approvalStatus) {
                    perGroupPatchActionSb.append("Remove");
                } else if (ApprovalStatus.UNAPPROVED == approvalStatus) {
                    perGroupPatchActionSb.append("Not Approved");
                } else {
                    throw new IllegalStateException("Approval status: " + approvalStatus.name() + " is not supported");
                }
                perGroupPatchActionSb.append(" patch \"").append(resolvePatchTitle(patch.getUpdatePatch()))
                        .append("\" on all applicable servers from group \"")
                        .append(step.getGroup().getSavedFilter().getName()).append("\"\n");
            }
            if (perGroupPatchActionSb.length() > DESCRIPTION_FIELD_MAX_LEN) {
                break;
            }
        }

        // Example: a 3600-character text, declined section included, loses everything past
        // character 3500 and gains "...", ending at 3503 characters.
        perGroupPatchActionSb.append('\n').append(declinedPatchSb);
        // Limit the description length
        if (perGroupPatchActionSb.length() > DESCRIPTION_FIELD_MAX_LEN) {
            perGroupPatchActionSb.delete(DESCRIPTION_FIELD_MAX_LEN, perGroupPatchActionSb.length()).append("...");
        }
        // The sequence note is added after truncation, so the final text can be longer than the
        // cap by the note's length.
        if (remediationPlan.getSequenceRemediationPlan() != null) {
            perGroupPatchActionSb.append("This Remediation Plan is Part of Sequence Patching Plan "
                    + remediationPlan.getSequenceRemediationPlan().getSequencePlan().getName());
        }
        return perGroupPatchActionSb.toString();
    }

    /***
     * Return Update Title for windows Os, or update uid + update title for non-windows OS.
     */
    private String resolvePatchTitle(UpdatePatch patch) {
        // If any OS entry is Windows, the title alone is returned; a null or empty OS list counts
        // as non-Windows.
        List<PgOs> osList = patch.getOsList();
        if (osList != null && !osList.isEmpty()) {
            for (PgOs os : osList) {
                if (os.isWindowsOs()) {
                    return patch.getTitle();
                }
            }
        }
        String updateUid = patch.getUpdateUid();
        // Example: uid "U-7" with title "Fix U-7" returns the title unchanged; title "Fix" gives
        // "U-7 Fix".
        return patch.getTitle().contains(updateUid) ? patch.getTitle() : updateUid + " " + patch.getTitle();
    }

    /**
     * Stateful predicate: putIfAbsent returns null only the first time a key is seen, so later
     * elements with the same key are rejected. Each call builds a new map, so a predicate belongs
     * to one stream; the concurrent map keeps it consistent in a parallel stream.
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    @Override
    @PermitAll
    @Transactional
    public void deleteByRemediationPlan(RemediationPlan plan) {
        // Removes only the local record; the provider is not called.
        pgExternalTicketRepository.deleteByRemediationPlan(plan);
    }

    @PermitAll
    @Transactional
    public void retryClosingItsmTickets() {
        // Retries closing for CLOSE_FAILED records and then cancelling for CANCEL_FAILED ones,
        // with their stored correlation ids. Each attempt sets the success or failed status again,
        // so records that still fail stay queued.
        for (PgExternalTicket ticket : findByStatus(PgExternalTicketStatus.CLOSE_FAILED)) {
            closeTicket(ticket, ticket.getCorrelationId());
        }
        for (PgExternalTicket ticket : findByStatus(PgExternalTicketStatus.CANCEL_FAILED)) {
            cancelTicket(ticket, ticket.getCorrelationId());
        }
    }

    /**
     * Helper class for storing date chosen at last time.
     * It is used for caching last calculated start/end dates
     */
    static class StartEndDates {
        /**
         * Both fields stay null until calculateStartEndDates fills them; a null value makes the
         * matching supplier calculate again.
         */
        private Date startDate;
        private Date endDate;

        public StartEndDates(Date start, Date end) {
            this.startDate = start;
            this.endDate = end;
        }
    }
}
