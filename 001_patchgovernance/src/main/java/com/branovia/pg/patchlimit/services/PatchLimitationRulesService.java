package com.branovia.pg.patchlimit.services;

import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.pg.patchlimit.repositories.PatchLimitationRuleRepository;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.QueryEngineService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The patch compliance rules: which patches count on the computers of which smart groups. */
@Service
public class PatchLimitationRulesService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private PatchLimitationRuleRepository repository;
    @Autowired
    private QueryEngineService queryEngineService;

    /** The rules that use any of the patch filters. */
    @Transactional(readOnly = true)
    public List<PatchLimitationRule> findByPatchFilters(Collection<PatchFilter> patchFilters) {
        if (patchFilters == null || patchFilters.isEmpty()) {
            return Collections.emptyList();
        }
        return repository.findByPatchFilters(patchFilters);
    }

    /**
     * Checks every rule: it needs a smart group and patch filters that are all valid. A rule that
     * fails is kept but not applied until it passes again.
     */
    @Transactional
    public void validateRules() {
        for (PatchLimitationRule rule : repository.findAll()) {
            final List<String> errors = new ArrayList<>();
            if (rule.getSavedFilters().isEmpty()) {
                errors.add("no smart group");
            }
            if (rule.getPatchFilters().isEmpty()) {
                errors.add("no patch bundle");
            }
            rule.getPatchFilters().stream().filter(f -> !f.isValid())
                    .forEach(f -> errors.add("patch bundle '" + f.getName() + "' is not valid"));
            final String error = errors.isEmpty() ? null : String.join("; ", errors);
            if (rule.isValid() != (error == null) || !Objects.equals(rule.getValidationError(), error)) {
                logger.info("Patch compliance rule '{}' is {}", rule.getName(), error == null ? "valid" : "not applied: " + error);
                rule.setValid(error == null).setValidationError(error);
            }
        }
    }

    /**
     * Ids of the patches required on computers in the smart groups, or null when no valid rule
     * applies to them (every patch is required).
     */
    @Transactional(readOnly = true)
    public Set<Long> findRequiredPatchIds(Collection<Long> savedFilterIds) {
        if (savedFilterIds == null || savedFilterIds.isEmpty()) {
            return null;
        }
        final List<PatchLimitationRule> rules = repository.findValidBySavedFilterIds(savedFilterIds);
        if (rules.isEmpty()) {
            return null;
        }
        final Set<Long> required = new HashSet<>();
        rules.forEach(rule -> required.addAll(findRequiredPatchIds(rule)));
        return required;
    }

    /** Ids of the patches the rule's patch filters select. */
    @Transactional(readOnly = true)
    public Set<Long> findRequiredPatchIds(PatchLimitationRule rule) {
        final Set<Long> required = new HashSet<>();
        for (PatchFilter filter : rule.getPatchFilters()) {
            queryEngineService.executeQuery(UpdatePatch.class, new JsonQuery(new Filter(filter.getFilters())))
                    .getResults().forEach(patch -> required.add(patch.getId()));
        }
        return required;
    }
}
