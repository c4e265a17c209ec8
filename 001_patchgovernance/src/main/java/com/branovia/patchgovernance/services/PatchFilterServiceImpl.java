/*
 * Stores, validates, searches and deletes patch bundles held as PatchFilter entities. Create,
 * update, read, search and delete all go through PatchFilterValidator.canManage. Create and update
 * pass the entity through validateAndUpdate, which parses and validates the filter text into
 * PatchFilterError entries; the call throws if the bundle is invalid, before anything is saved.
 * Update and delete refuse a bundle tied to Automatic Remediation Plan rules, and delete also
 * refuses one used by patch limitation rules. Changes and deletions are announced as
 * PatchFilterChangeEvent, and create, update and delete each write an INFO audit entry.
 */
package com.branovia.patchgovernance.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.event.EventType;
import com.branovia.event.PatchFilterChangeEvent;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.CanManageEntity;
import com.branovia.patchgovernance.PgUpdateSearchDefinition;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PatchFilterError;
import com.branovia.patchgovernance.repositories.PatchFilterRepository;
import com.branovia.patchgovernance.utils.PatchFilterParser;
import com.branovia.patchgovernance.utils.PatchFilterValidator;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.pg.patchlimit.services.PatchLimitationRulesService;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.security.PermitAll;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class PatchFilterServiceImpl implements PatchFilterService {

    @Autowired
    private PatchFilterRepository patchFilterRepository;

    @Autowired
    private QueryEngineService queryService;

    @Autowired
    private LogService logService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private PgUpdateSearchDefinition pgUpdateSearchDefinition;

    @Autowired
    private PatchFilterParser patchFilterParser;

    @Autowired
    private PatchFilterValidator patchFilterValidator;

    /**
     * Injected lazily, so the service is resolved on its first call rather than when this bean is
     * built; validateAndUpdate uses it only when an enabled rule with an id must be switched off.
     */
    @Autowired
    @Lazy
    private AutoRPRuleService autoRPRuleService;

  /**
   * Also lazy; getPatchLimitationRules, and through it delete, is its only user here.
   */
  @Autowired
    @Lazy
    private PatchLimitationRulesService patchLimitationRulesService;

    @Override
    @Transactional
    @PermitAll
    public PatchFilter create(PatchFilter patchFilter) throws PermissionException {

        AppUser user = authorizationService.readLoggedInUser();
        // The caller becomes both creator and last modifier before validation, so the audit user
        // and the stored owner match.
        patchFilter.setCreatedBy(user).setModifiedBy(user);
        // persist is false, so validation here only records errors on the object; the single save
        // happens below, and only when the bundle is valid.
        patchFilter = validateAndUpdate(patchFilter, false);
        if (!patchFilter.isValid()) {
            throwFilterInvalidException(patchFilter);
        }
        final PatchFilter persisted = patchFilterRepository.save(patchFilter);
        // save may return a different instance than the one passed in, so the field values held on
        // the input are copied over before log reads them through fieldValuesToString.
        persisted.setFieldsValues(patchFilter.getFieldsValues());
        log("patch.bundle.created", persisted, user);
        return persisted;
    }

    @Override
    @Transactional
    @PermitAll
    public PatchFilter update(PatchFilter patchFilter) throws PermissionException {

        Validate.notNull(patchFilter, "Patch Bundle object cannot be null");
        Validate.notNull(patchFilter.getId(), "Patch Bundle ID cannot be null");
        Validate.notNull(patchFilter.getName(), "Patch Bundle name cannot be null");

        // read throws EntityNotFoundException for an unknown id and PermissionException when the
        // caller may not manage the stored bundle, so the input object is never trusted for
        // ownership.
        PatchFilter persisted = read(patchFilter.getId());
        Set<AutoRPRule> autoRPRules = persisted.getAutoRPRules();
        if (autoRPRules != null && !autoRPRules.isEmpty()) {
            String rulesNames = autoRPRules.stream().map(AutoRPRule::getName).collect(Collectors.joining(","));
            throw new IllegalStateException("The Patch Bundle '"
                + persisted.getName()
                + "' cannot be updated, as it is assigned to Automatic Remediation Plan rules: " + rulesNames);
        }

        // Clears tracked changes on the loaded entity so the setters below record only this call's
        // edits.
        persisted.clearChanges();
        AppUser user = authorizationService.readLoggedInUser();
        boolean needUpdate = false;
        // needUpdate turns true if any of modifier, name, description or filter text differs.
        // Example: resubmitting the same name, description and filters as the last modifier leaves
        // it false, so nothing is saved and no event is sent, yet the update is still logged.
        if (!Objects.equals(user, persisted.getModifiedBy())) {
            persisted.setModifiedBy(user);
            needUpdate = true;
        }
        if (!Objects.equals(patchFilter.getName(), persisted.getName())) {
            persisted.setName(patchFilter.getName());
            needUpdate = true;
        }

        if (!Objects.equals(patchFilter.getDescription(), persisted.getDescription())) {
            persisted.setDescription(patchFilter.getDescription());
            needUpdate = true;
        }

        if (!Objects.equals(patchFilter.getFilters(), persisted.getFilters())) {
            persisted.setFilters(patchFilter.getFilters());
            needUpdate = true;
        }

        // The merged entity is re-validated, because new filter text can add or clear errors; an
        // invalid result throws before save, so the stored row keeps its old content.
        persisted = validateAndUpdate(persisted, false);
        if (!persisted.isValid()) {
            throwFilterInvalidException(persisted);
        }

        if (needUpdate) {
            persisted = patchFilterRepository.save(persisted);
            eventPublisher.publishEvent(new PatchFilterChangeEvent(this).setObject(persisted).setType(EventType.CHANGE));
        }
        log("patch.bundle.updated", persisted, user);
        return persisted;
    }

    private void throwFilterInvalidException(PatchFilter patchFilter) {
        // Builds one message from every error text, joined by ". ", for example "Patch bundle  'X'
        // is invalid. e1. e2".
        throw new IllegalStateException("Patch bundle  " + "'" + patchFilter.getName() + "' is invalid. " + patchFilter.getErrors().stream().map(PatchFilterError::getError)
                .collect(Collectors.joining(". ")));
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public SearchResult<PatchFilter> search(JsonQuery query) {
        Validate.notNull(query, "Query object cannot be empty");
        // The query runs unfiltered; bundles the caller may not manage are dropped afterwards and
        // the logged-in user is read once for the INFO log entries.
        SearchResult<PatchFilter> patchFilterSearchResult = queryService.executeQuery(PatchFilter.class, query);
        List<PatchFilter> results = patchFilterSearchResult.getResults();
        AppUser appUser = authorizationService.readLoggedInUser();
        List<PatchFilter> filters = results.stream().filter(f -> {
            try {
                return patchFilterValidator.canManage(f);
            } catch (PermissionException e) {
                logService.log(LogLevel.INFO, String.format("Patch Filter %s is not manageable for current user", f.getName()), null, appUser);
                return false;
            }
        }).collect(Collectors.toList());
        // The total is the size after filtering, not the query's own count. Example: 10 hits with
        // 3 unmanageable give a result of 7 items and a total of 7, while the facets still come
        // from all 10.
        return new SearchResult<>(filters, filters.size(), patchFilterSearchResult.getFieldFacets());
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public PatchFilter read(Long id) throws PermissionException {
        // A missing id gives EntityNotFoundException; a found bundle that canManage rejects gives
        // PermissionException, so a caller cannot tell an absent bundle from a forbidden one by
        // return value alone.
        PatchFilter persisted = patchFilterRepository.findById(id).orElse(null);
        if (persisted == null) {
            throw new EntityNotFoundException(String.format("Patch Bundle with ID %d is NOT found", id));
        }

        if (patchFilterValidator.canManage(persisted)) {
            return persisted;
        } else {
            throw new PermissionException("RBAC: access is denied for patch bundle with ID=" + id);
        }

    }

    @Transactional
    @PermitAll
    public void delete(PatchFilter patchFilter) throws PermissionException {
        delete(patchFilter.getId());
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<Pair<String, List<Long>>> getFilterNameToGroupIds(List<Long> groupIds) {
        // Selects bundles whose filters text contains "groupId", ignoring case;
        // toFilterNameToGroupIds then extracts the ids, and bundles without a match are dropped by
        // the nonNull filter. No canManage check is made on these results.
        JsonQuery jsonQuery = new JsonQuery(new Filter("{\"filters\":{\"$like_nocase\":\"groupId\"}}"));
        List<PatchFilter> results = queryService.executeQuery(PatchFilter.class, jsonQuery).getResults();
        return results.stream()
                .map(this::toFilterNameToGroupIds)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private Pair<String, List<Long>> toFilterNameToGroupIds(PatchFilter patchFilter) {
        // Captures the body of a "groupId":{"$in":[...]} array. Example: filters containing
        // "groupId":{"$in":[4,7]} yield the pair (name, [4, 7]). Only the first match is used, and
        // values are not trimmed, so "4, 7" makes Long.valueOf throw NumberFormatException.
        Pattern pattern = Pattern.compile("\"groupId\":\\{\"\\$in\":\\[([^\\]]+)]}");
        Matcher matcher = pattern.matcher(patchFilter.getFilters());
        if (matcher.find()) {
            String groupIds = matcher.group(1);
            List<Long> longList = Stream.of(groupIds.split(",")).map(Long::valueOf).collect(Collectors.toList());
            return Pair.of(patchFilter.getName(), longList);
        }
        return null;
    }

    @Override
    @Transactional
    @PermitAll
    public void delete(Long id) throws PermissionException {
        PatchFilter persisted = read(id);
        // check that patch filter is not assign to AutoRemediationPlan
        Set<AutoRPRule> autoRPRules = persisted.getAutoRPRules();
        if (autoRPRules != null && !autoRPRules.isEmpty()) {
            String rulesNames = autoRPRules.stream().map(AutoRPRule::getName).collect(Collectors.joining(","));
            throw new IllegalStateException("The Patch Bundle '"  + persisted.getName() + "' cannot be deleted, as it is assigned to Automatic Remediation Plan rules: " + rulesNames);
        }

        // getPatchLimitationRules leaves out bundles with no rules, so get returns null here and
        // CollectionUtils.isEmpty treats that the same as an empty list.
        Collection<PatchLimitationRule> patchLimitationRules = getPatchLimitationRules(Collections.singletonList(persisted)).get(persisted);
        if (!CollectionUtils.isEmpty(patchLimitationRules)) {
            throw new IllegalArgumentException("The Patch Bundle '"  + persisted.getName() + "' cannot be deleted, as it is assigned to Patch Compliance rules: "
                + patchLimitationRules.stream().map(PatchLimitationRule::getName).collect(Collectors.joining(",")));
        }

        // The DELETE event is published while the entity still exists in the repository, before
        // the delete call.
        eventPublisher.publishEvent(new PatchFilterChangeEvent(this).setObject(persisted).setType(EventType.DELETE));
        patchFilterRepository.delete(persisted);
        validate(persisted);
        log("patch.bundle.deleted", persisted, authorizationService.readLoggedInUser());
    }

    @Override
    @Transactional
    @PermitAll
    public PatchFilter validateAndUpdate(PatchFilter patchFilter, final boolean persist) throws PermissionException {
        // Only a PermissionException from canManage stops the call; a false result does not.
        patchFilterValidator.canManage(patchFilter);
        Set<PatchFilterError> errors = validate(patchFilter);
        // When the fresh errors match the stored ones by filter name and text, the entity is
        // returned untouched: no error reset, no rule disabling, no save and no event, even if
        // persist is true.
        if (!checkErrorsTheSame(errors, patchFilter.getErrors())) {
            patchFilter.clearErrors();
            for (PatchFilterError error : errors) {
                patchFilter.addError(error);
            }
            // An invalid bundle switches off every enabled Automatic Remediation Plan rule that
            // uses it; rules without an id are only changed in memory, since they have not been
            // stored yet.
            if (!patchFilter.isValid()) {
                Set<AutoRPRule> autoRPRules = patchFilter.getAutoRPRules();
                if (autoRPRules != null) {
                    autoRPRules.forEach(r -> {
                        if (Boolean.TRUE.equals(r.getEnabled())) {
                            r.setEnabled(Boolean.FALSE);
                            if (r.getId() != null) {
                                autoRPRuleService.saveUnconditionally(r);
                            }
                        }
                    });
                }

            }
            if (persist) {
                patchFilter = patchFilterRepository.save(patchFilter);
                // Records a "valid" change entry on the saved entity before the CHANGE event, so
                // listeners receive it with the event.
                patchFilter.setChange("valid", !patchFilter.isValid());
                eventPublisher.publishEvent(new PatchFilterChangeEvent(this).setObject(patchFilter).setType(EventType.CHANGE));
            }
        }
        return patchFilter;
    }


    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public Map<PatchFilter, Collection<PatchLimitationRule>> getPatchLimitationRules(Collection<PatchFilter> patchFilters) {
        // Turns the rules-to-bundles relation into bundle to rules. Example: rule R1 on bundles A
        // and B and rule R2 on A give A→[R1, R2] and B→[R1]. A rule's other bundles become keys
        // too, even if they were not asked for, and keys depend on PatchFilter equality.
        Map<PatchFilter, Collection<PatchLimitationRule>> filterToRuleMap = new HashMap<>();
        for (PatchLimitationRule rule : patchLimitationRulesService.findByPatchFilters(patchFilters)) {
            for (PatchFilter filter : rule.getPatchFilters()) {
                filterToRuleMap.computeIfAbsent(filter, f -> new LinkedList<>()).add(rule);
            }
        }
        return filterToRuleMap;
    }

    private Set<PatchFilterError> validate(PatchFilter patchFilter) {
        // The parser produces the initial error set and the validator adds to that same set, so
        // parse must run first.
        Set<PatchFilterError> errors = patchFilterParser.parse(patchFilter);
        patchFilterValidator.validate(patchFilter, errors, pgUpdateSearchDefinition);
        return errors;
    }

    /**
     * Two null sets count as equal, and one null set or different sizes count as different.
     * Otherwise errors are matched by filter name and compared by text; if two errors in one set
     * share a filter name, Collectors.toMap throws IllegalStateException.
     */
    private boolean checkErrorsTheSame(Set<PatchFilterError> first, Set<PatchFilterError> sec) {
        if (first == null && sec == null) {
            return true;
        }

        if (first != null && sec != null && first.size() == sec.size()) {
            Map<String, PatchFilterError> firstMap = first.stream().collect(Collectors.toMap(PatchFilterError::getFilterName, Function.identity()));
            Map<String, PatchFilterError> secMap = sec.stream().collect(Collectors.toMap(PatchFilterError::getFilterName, Function.identity()));
            for (Map.Entry<String, PatchFilterError> e : firstMap.entrySet()) {
                PatchFilterError pfe = secMap.get(e.getKey());
                if (!(pfe != null && Objects.equals(pfe.getError(), e.getValue().getError()))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private void log(final String desc, PatchFilter patchFilter, AppUser user) {
        // Details list name, description and the field values rendered through the update search
        // definition, one per line; the message key is filled with the bundle name.
        String details = "Patch Bundle Name = " + patchFilter.getName() + "\nPatch Bundle Description = " + patchFilter.getDescription() + "\nPatch Filters = "
            + patchFilter.fieldValuesToString(pgUpdateSearchDefinition);
        logService.log(LogLevel.INFO, Messages.message(desc, patchFilter.getName()), details, user);
    }

    @PermitAll
    @Transactional(readOnly = true)
    @Override
    public CanManageEntity resolveCanManageEntityState(PatchFilter patchFilter) {
        return patchFilterValidator.resolveCanManageEntityState(patchFilter);
    }

    @PermitAll
    @Transactional
    @Override
    public PatchFilter saveUnconditionally(PatchFilter patchFilter) {
        // Saves with no permission check, no validation, no event and no log entry.
        return patchFilterRepository.save(patchFilter);
    }
}
