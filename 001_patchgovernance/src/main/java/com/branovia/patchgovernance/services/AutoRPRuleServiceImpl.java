/*
 * Public service for automatic remediation plan rules. Create and update delegate to the helper
 * service, which commits in its own transaction. This service then writes an audit log entry and,
 * if the rule's schedule changed, triggers the evaluation job. Scoped reads filter rules by the
 * logged-in user's endpoint scope and pair each rule with whether that user may manage it. Delete
 * evicts the cached rule, detaches it from its patch filter, saves the filter and then removes the
 * rule.
 */
package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.patch.workflow.management.api.dtos.UsedByAutoRPRuleDto;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.CanManageEntity;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.repositories.AutoRPRuleRepository;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AutoRPRuleServiceImpl implements AutoRPRuleService {

    @Autowired
    private AutoRPRuleRepository autoRPRuleRepository;

    /**
     * Lazy injection supplies a proxy that is resolved on first use. The evaluation job in turn
     * lazily injects this service, so the cycle between the two beans does not block startup.
     */
    @Lazy
    @Autowired
    private PatchFilterService patchFilterService;

    @Autowired
    private LogService logService;

    @Autowired
    private AuthorizationService authorizationService;

    @Lazy @Autowired
    private AutoRemediationPlanEvaluationJob autoRemediationPlanEvaluationJob;

    @PersistenceUnit
    private EntityManagerFactory entityManagerFactory;

    /**
     * The helper's methods run with REQUIRES_NEW, so their writes are committed before this
     * class's own transaction completes.
     */
    @Autowired
    private AutoRPRuleHelperService autoRPRuleServiceHelper;

    private ScopeByServersUtil scopeByServersUtil;
    @Autowired
    public void setScopeByServersUtil(ScopeByServersUtil scopeByServersUtil) {
        this.scopeByServersUtil = scopeByServersUtil;
    }

    @Override
    @Transactional
    @PermitAll
    public AutoRPRule create(AutoRPRule autoRPRule) throws PermissionException {
        AutoRPRuleHelperService.Result result = autoRPRuleServiceHelper.createAutoRPRule(autoRPRule);
        AutoRPRule persisted = result.getPersisted();

        // log the operation
        log("autoRPRule.created", persisted, persisted.getModifiedBy());
        // The job is another bean, so the call goes through its Spring proxy and @Async returns at
        // once while evaluation runs elsewhere.
        if (result.isScheduleChanged()) {
            autoRemediationPlanEvaluationJob.evaluateScheduledEntries();
        }

        return persisted;
    }

    @Transactional
    @Override
    @PermitAll
    public AutoRPRule update(AutoRPRule autoRPRule) throws PermissionException {
        AutoRPRuleHelperService.Result result = autoRPRuleServiceHelper.updateAutoRPRule(autoRPRule);
        AutoRPRule persisted = result.getPersisted();

        // log the operation
        log("autoRPRule.updated", persisted, persisted.getModifiedBy());
        if (result.isScheduleChanged()) {
            autoRemediationPlanEvaluationJob.evaluateScheduledEntries();
        }
        return persisted;
    }

    /**
     * Returns two parallel lists: element i of the second list says whether the user can manage
     * rule i of the first.
     */
    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Pair<List<AutoRPRule>, List<Boolean>> readAllScopedSorted() throws PermissionException {
        AppUser appUser = authorizationService.readLoggedInUser();
        UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope(appUser, false);
        // Users whose endpoint scope is forbidden get a PermissionException before any rule is
        // read.
        if (allUserEndpointsScope.isForbidden()) {
            throw new PermissionException("RBAC: Access is denied for auto RP rules");
        }
        List<AutoRPRule> rules = autoRPRuleRepository.findAll();
        rules.sort(Comparator.comparing(AutoRPRule::getName));
        // Users who manage smart groups see every rule, sorted by name, each marked as manageable.
        if (allUserEndpointsScope.managesSmartGroups()) {
            return new Pair<>(rules, rules.stream()
                    .map(r -> Boolean.TRUE)
                    .collect(Collectors.toList()));
        } else {
            // The map caches the resolved state per filter, so a filter shared by several rules is
            // resolved once. For example, R1 and R2 on manageable F1 and R3 on view-only F2 give
            // [R1, R2, R3] and [true, true, false].
            Map<PatchFilter, CanManageEntity> map = new HashMap<>();
            List<AutoRPRule> res = new LinkedList<>();
            List<Boolean> canManageList = new LinkedList<>();
            rules.forEach(r -> {
                PatchFilter patchFilter = r.getPatchFilter();
                // Rules without a filter, and rules whose filter resolves to a state other than
                // VIEW or MANAGE, are left out of both lists.
                if (patchFilter != null) {
                    CanManageEntity canManageEntity = map.computeIfAbsent(patchFilter, pf ->
                            patchFilterService.resolveCanManageEntityState(pf));
                    switch (canManageEntity) {
                        case VIEW: {
                            res.add(r);
                            canManageList.add(Boolean.FALSE);
                            break;
                        }
                        case MANAGE: {
                            res.add(r);
                            canManageList.add(Boolean.TRUE);
                            break;
                        }
                    }
                }
            });
            return new Pair<>(res, canManageList);
        }
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public AutoRPRule read(Long id) {
        AutoRPRule persisted = autoRPRuleRepository.findById(id).orElse(null);
        if (persisted == null) {
            throw new EntityNotFoundException(String.format("Automatic Remediation Plan rule with ID %d is NOT found", id));
        }
        return persisted;
    }

    @Override
    @Transactional
    @PermitAll
    public void delete(final AutoRPRule autoRPRule) throws PermissionException {
        // make sure that we will pick a fresh entity next time someone requires this exact rule
        entityManagerFactory.getCache().evict(AutoRPRule.class, autoRPRule.getId());
        // ensure that the patch filter is attached to the current TX and the corresponding
        // persistence context (that's important when trying to mutate the entity)
        PatchFilter patchFilter = patchFilterService.read(autoRPRule.getPatchFilter().getId());

        // log the operation
        log("autoRPRule.deleted", autoRPRule, authorizationService.readLoggedInUser());

        // remove the automatic remediation rule association with the patch filter
        patchFilter.removeAutoRPRule(autoRPRule);

        // Save the patch filter with its updated rule association
        patchFilterService.saveUnconditionally(patchFilter);

        // Remove the entity
        autoRPRuleRepository.delete(autoRPRule);
    }

    @Override
    @Transactional
    @PermitAll
    public void validateAndUpdateAll(List<AutoRPRule> rules) throws PermissionException {
        if (rules == null || rules.isEmpty()) {
            return;
        }
        // A null or empty list returns at once, and rules without a filter are skipped. A filter
        // shared by several rules is validated once per rule.
        for (AutoRPRule rule : rules) {
           if (rule.getPatchFilter() != null) {
              patchFilterService.validateAndUpdate(rule.getPatchFilter(), true);
           }
        }
    }

    @Override
    @Transactional
    @PermitAll
    public AutoRPRule saveUnconditionally(AutoRPRule rule) {
        return autoRPRuleRepository.save(rule);
    }

    // =========================
    // Private methods
    // =========================

    private void log(final String desc, final AutoRPRule autoRPRule, final AppUser appUser) {
       // The details assume the rule has a patch filter and a schedule entry. A missing creator
       // prints "<No information>", and a null enabled or autoActivate flag reads as Disabled or
       // No.
       String details = "Rule Name = " + autoRPRule.getName() + "\n"
               + "Patch Filter = " + autoRPRule.getPatchFilter().getName() + "\n"
               + "Created By = " + (autoRPRule.getCreatedBy() == null ? "<No information>" : autoRPRule.getCreatedBy()) + "\n"
               + "Automatic Creation = " + (Boolean.TRUE.equals(autoRPRule.getEnabled()) ? "Enabled" : "Disabled") + "\n"
               + "Repeat Schedule = " + autoRPRule.getScheduleEntry().toReadableString() + "\n"
               + "Automatic Activation = " + (Boolean.TRUE.equals(autoRPRule.getAutoActivate()) ? "Yes" : "No");
        logService.log(LogLevel.INFO, Messages.message(desc, autoRPRule.getName()), details, appUser);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<AutoRPRule> findAllByScheduleEntryIn(Collection<ScheduleEntry> entries) {
        return autoRPRuleRepository.findAllByScheduleEntryIn(entries);
    }

    /**
     * Returns the repository's DTO projection of the rules that reference the given workflow ID.
     */
    public List<UsedByAutoRPRuleDto> findAllByWorkflow(Long workflowId) {
        return autoRPRuleRepository.findAllByWorkFlowId(workflowId);
    }
}
