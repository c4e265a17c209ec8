/*
 * Creates and updates automatic remediation plan rules, each call in its own new transaction. Both
 * paths validate the rule's patch filter against its stored state and throw if the filter is
 * invalid. They then record the logged-in user and save the rule. Create attaches the new rule to
 * the stored filter and computes its schedule slot. Update loads the stored rule, copies over only
 * the fields that differ and saves only when something changed. Both return a Result carrying the
 * saved rule and whether its schedule entry was changed, so the caller can decide whether to
 * re-run schedule evaluation.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PatchFilterError;
import com.branovia.patchgovernance.repositories.AutoRPRuleRepository;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AutoRPRuleHelperServiceImpl implements AutoRPRuleHelperService {

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ScheduleEntryService scheduleEntryService;

    @Autowired
    private PatchFilterService patchFilterService;

    @Autowired
    private AutoRPRuleRepository autoRPRuleRepository;

    @Autowired
    private TimeService timeService;

    /**
     * REQUIRES_NEW suspends any caller transaction, so the new rule is committed when this method
     * returns, independently of the caller. A null rule, filter or filter ID fails
     * Validate.notNull with a NullPointerException before anything is read or written.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @PermitAll
    public Result createAutoRPRule(AutoRPRule autoRPRule) throws PermissionException {
        Validate.notNull(autoRPRule, "Automatic Remediation Plan rule object cannot be null");
        PatchFilter patchFilter = autoRPRule.getPatchFilter();
        Validate.notNull(patchFilter, "Automatic Remediation Plan rule's filter object cannot be null");
        Validate.notNull(patchFilter.getId(), "Automatic Remediation Plan rule's filter ID cannot be null");

        // Validate that the patch filter to be associated with the new AutoRPRule is still valid
        PatchFilter persistedFilter = patchFilterService.read(patchFilter.getId());
        persistedFilter = patchFilterService.validateAndUpdate(persistedFilter, true);
        // An invalid filter aborts creation with an IllegalStateException listing the filter's
        // errors, and nothing is saved.
        if (!persistedFilter.isValid()) {
            throwFilterInvalidException(persistedFilter);
        }

        // Make sure that both sides of the relation are consistent
        persistedFilter.addAutoRPRule(autoRPRule);

        // Setup the sides of the relation between the AutoRPRule and AppUser
        AppUser user = authorizationService.readLoggedInUser();
        // The setters chain, so both creator and last modifier are set to the same current user.
        autoRPRule.setCreatedBy(user).setModifiedBy(user);

        // The returned flag becomes Result.scheduleChanged. The entry is updated before the save
        // so the stored rule carries the result.
        boolean scheduleChanged = scheduleEntryService.updateEntryWithNextSlot(autoRPRule.getScheduleEntry());
        AutoRPRule persisted = autoRPRuleRepository.save(autoRPRule);

        return new Result(scheduleChanged, persisted);
    }


    /**
     * This runs in its own new transaction like create. Only fields that differ from the stored
     * rule are copied, and needUpdate tracks whether any did.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @PermitAll
    public Result updateAutoRPRule(AutoRPRule autoRPRule) throws PermissionException {
        Validate.notNull(autoRPRule, "Automatic Remediation Plan rule object cannot be null");
        Validate.notNull(autoRPRule.getId(), "Automatic Remediation Plan rule ID cannot be null");
        PatchFilter patchFilter = autoRPRule.getPatchFilter();
        Validate.notNull(patchFilter, "Automatic Remediation Plan rule's filter object cannot be null");
        Validate.notNull(patchFilter.getId(), "Automatic Remediation Plan rule's filter ID cannot be null");

        // Throws EntityNotFoundException if no rule has this ID.
        AutoRPRule persistedRule = read(autoRPRule.getId());
        boolean needUpdate = false;

        PatchFilter persistedPatchFilter = persistedRule.getPatchFilter();
        // When the caller's filter is not equal to the stored one, the rule is detached from its
        // old filter and attached to the newly loaded one.
        if (!Objects.equals(persistedPatchFilter, patchFilter)) {
            persistedPatchFilter.removeAutoRPRule(persistedRule);
            patchFilter = patchFilterService.read(patchFilter.getId());
            patchFilter.addAutoRPRule(persistedRule);
            needUpdate = true;
        }

        // Validate respective patch filter's internal state
        persistedPatchFilter = persistedRule.getPatchFilter();
        // The return value is discarded, and validity is then checked on the same object that was
        // passed in.
        patchFilterService.validateAndUpdate(persistedPatchFilter, true);
        if (!persistedPatchFilter.isValid()) {
            throwFilterInvalidException(persistedPatchFilter);
        }

        AppUser user = authorizationService.readLoggedInUser();
        // Any edit by a user other than the last modifier counts as a change on its own and forces
        // a save.
        if (!Objects.equals(user, persistedRule.getModifiedBy())) {
            persistedRule.setModifiedBy(user);
            needUpdate = true;
        }

        if (!Objects.equals(persistedRule.getName(), autoRPRule.getName())) {
            persistedRule.setName(autoRPRule.getName());
            needUpdate = true;
        }

        if (!Objects.equals(persistedRule.getSlaEndPeriodDays(), autoRPRule.getSlaEndPeriodDays())) {
            persistedRule.setSlaEndPeriodDays(autoRPRule.getSlaEndPeriodDays());
            needUpdate = true;
        }

        boolean scheduleChanged = false;
        // Only a differing schedule entry is recomputed, and scheduleChanged is then reported as
        // true whatever updateEntryWithNextSlot returns.
        if (!Objects.equals(persistedRule.getScheduleEntry(), autoRPRule.getScheduleEntry())) {
            scheduleEntryService.updateEntryWithNextSlot(autoRPRule.getScheduleEntry());
            persistedRule.setScheduleEntry(autoRPRule.getScheduleEntry());
            needUpdate = true;
            scheduleChanged = true;
        }
        if (!Objects.equals(persistedRule.getCreateNow(), autoRPRule.getCreateNow())) {
            persistedRule.setCreateNow(autoRPRule.getCreateNow());
            needUpdate = true;
        }
        if (!Objects.equals(persistedRule.getAutoActivate(), autoRPRule.getAutoActivate())) {
            persistedRule.setAutoActivate(autoRPRule.getAutoActivate());
            needUpdate = true;
        }
        if (!Objects.equals(persistedRule.getEnabled(), autoRPRule.getEnabled())) {
            persistedRule.setEnabled(autoRPRule.getEnabled());
            needUpdate = true;
        }
        if (!Objects.equals(persistedRule.getEmergency(), autoRPRule.getEmergency())) {
            persistedRule.setEmergency(autoRPRule.getEmergency());
            needUpdate = true;
        }
        if (!Objects.equals(persistedRule.getMaintenanceWindowId(), autoRPRule.getMaintenanceWindowId())) {
            persistedRule.setMaintenanceWindowId(autoRPRule.getMaintenanceWindowId());
            needUpdate = true;
        }
        if (!Objects.equals(persistedRule.getItsmTemplateSysId(), autoRPRule.getItsmTemplateSysId())) {
            persistedRule.setItsmTemplateSysId(autoRPRule.getItsmTemplateSysId());
            needUpdate = true;
        }
        // A null incoming notification never clears an existing one. When both exist, their values
        // are copied into the stored object instead of replacing it.
        if (persistedRule.getNotification() == null && autoRPRule.getNotification() != null) {
            persistedRule.setNotification(autoRPRule.getNotification());
            needUpdate = true;
        } else if (persistedRule.getNotification() != null && autoRPRule.getNotification() != null &&
                !persistedRule.getNotification().isSameValues(autoRPRule.getNotification())) {
            persistedRule.getNotification().copyValues(autoRPRule.getNotification());
            needUpdate = true;
        }
        List<WorkFlow> persistedWorkflows = persistedRule.getWorkFlows();
        List<WorkFlow> newWorkflows = autoRPRule.getWorkFlows();
        // Workflows are compared ignoring order, so stored [A, B] against new [B, A] is no change.
        // A null new list replaces a non-empty stored list, but an empty new list does not replace
        // an empty or null one.
        if (persistedWorkflows != null && !persistedWorkflows.isEmpty()) {
            if (newWorkflows == null || !CollectionUtils.isEqualCollection(persistedWorkflows, newWorkflows)) {
                persistedRule.setWorkFlows(newWorkflows);
                needUpdate = true;
            }
        } else if (newWorkflows != null && !newWorkflows.isEmpty()) {
            persistedRule.setWorkFlows(newWorkflows);
            needUpdate = true;
        }
        // If nothing differed, the loaded entity is returned without calling save.
        if (needUpdate) {
            persistedRule = autoRPRuleRepository.save(persistedRule);
        }
        return new Result(scheduleChanged, persistedRule);
    }

    /**
     * Always throws. The message joins each error's simple string with ", ", so two errors produce
     * "e1, e2".
     */
    private void throwFilterInvalidException(PatchFilter patchFilter) {
        throw new IllegalStateException("Patch filter '" + patchFilter.getName() + "' is invalid. Errors: " +
                patchFilter.getErrors().stream()
                        .map(PatchFilterError::toSimpleString)
                        .collect(Collectors.joining(", "))
                );
    }

    /**
     * Turns an empty Optional from the repository into an EntityNotFoundException that names the
     * missing ID.
     */
    private AutoRPRule read(Long id) {
        AutoRPRule persisted = autoRPRuleRepository.findById(id).orElse(null);
        if (persisted == null) {
            throw new EntityNotFoundException(String.format("Automatic Remediation Plan rule with ID %d is NOT found", id));
        }
        return persisted;
    }

}
