/*
 * Serves REST endpoints for automatic remediation plan rules: create, update, read, delete, list,
 * list with validation, and generating a plan on demand. Requests pass through
 * AutoRPRuleConverter.toEntity to AutoRPRuleService, and results come back through toDto. After a
 * create or update, a plan is generated only when the saved rule's createNow is TRUE, and that
 * plan's id and name are added to the response. The createNow endpoint generates a plan every
 * time. Checked service exceptions are rethrown as IllegalStateException or
 * IllegalArgumentException.
 */
package com.branovia.patchgovernance.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.branovia.dtos.PageDto;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.AutoRPRuleDto;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.services.AutoRPRuleService;
import com.branovia.patchgovernance.services.AutoRemediationPlanEvaluationService;
import com.branovia.patchgovernance.utils.UniqueConstraintViolationHelper;
import com.branovia.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * A controller for managing Auto Remediation Plan rules
 */
@RestController
@RequestMapping(value = "/experimental/patch-governance/auto-rp-rules", produces = MediaType.APPLICATION_JSON_VALUE)
public final class AutoRPRuleController {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Path suffixes relative to the class mapping; for example CREATE_NOW resolves to
     * /experimental/patch-governance/auto-rp-rules/{id}/createNow.
     */
    private static final String WITH_ID = "/{id}";
    private static final String CREATE_NOW = "/{id}/createNow";
    private static final String VALIDATE = "/validation";

    private AutoRPRuleService autoRPRuleService;
    private AutoRPRuleConverter autoRPRuleConverter;
    private UniqueConstraintViolationHelper uniqueConstraintViolationHelper;
    private AutoRemediationPlanEvaluationService autoRemediationPlanEvaluationService;

    // region Setters
    @Autowired
    public void setAutoRemediationPlanEvaluationService(
        AutoRemediationPlanEvaluationService autoRemediationPlanEvaluationService) {
        this.autoRemediationPlanEvaluationService = autoRemediationPlanEvaluationService;
    }

    @Autowired
    public void setAutoRPRuleConverter(AutoRPRuleConverter autoRPRuleConverter) {
        this.autoRPRuleConverter = autoRPRuleConverter;
    }

    @Autowired
    public void setAutoRPRuleService(AutoRPRuleService autoRPRuleService) {
        this.autoRPRuleService = autoRPRuleService;
    }

    @Autowired
    public void setUniqueConstraintViolationHelper(
            UniqueConstraintViolationHelper uniqueConstraintViolationHelper) {
        this.uniqueConstraintViolationHelper = uniqueConstraintViolationHelper;
    }
    // endregion

    @RequestMapping(value = "", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<AutoRPRuleDto> createAutoRPRule(@RequestBody AutoRPRuleDto autoRPRuleDto)
       throws PermissionException {

        // Conversion runs outside the try, so its errors propagate unchanged and are neither
        // logged here nor mapped.
        AutoRPRule autoRPRule = autoRPRuleConverter.toEntity(autoRPRuleDto);
        AutoRPRule persisted;
        try {
            persisted = autoRPRuleService.create(autoRPRule);
        } catch (Exception e) {
            logger.error("Cannot create Automatic Remediation Plan rule {}", autoRPRule, e);
            if (uniqueConstraintViolationHelper.isUniqueConstraintViolationException(e))
                throw new IllegalStateException("Automatic Remediation Plan rule with name '" +
                    autoRPRule.getName() + "' already exists", e);
            else throw e;
        }
        // Plan generation uses the persisted rule and happens only after the save succeeded. It
        // yields null unless createNow is TRUE.
        RemediationPlan plan = createAutoRemediationPlan(persisted);
        AutoRPRuleDto resDto = autoRPRuleConverter.toDto(persisted);
        // The plan fields are filled only when a plan was generated; otherwise they keep whatever
        // toDto left in them.
        if (plan != null)
            resDto.setPlanId(plan.getId())
                  .setPlanName(plan.getName());

        return new ResponseEntity<>(resDto, HttpStatus.CREATED);
    }

    @RequestMapping(value = WITH_ID, method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<AutoRPRuleDto> updateAutoRPRule(@PathVariable Long id,
                                                          @RequestBody AutoRPRuleDto autoRPRuleDto)
                                                          throws PermissionException {
        // The id from the path overwrites any id in the body, so the update always targets the
        // rule named in the URL.
        autoRPRuleDto.setId(id);
        AutoRPRule autoRPRule = autoRPRuleConverter.toEntity(autoRPRuleDto);
        AutoRPRule persisted;
        try {
            persisted = autoRPRuleService.update(autoRPRule);
        } catch (Exception e) {
            logger.error("Cannot update Automatic Remediation Plan rule {}", autoRPRule, e);
            if (uniqueConstraintViolationHelper.isUniqueConstraintViolationException(e))
                throw new IllegalStateException("Automatic Remediation Plan rule with name '" +
                    autoRPRule.getName() + "' already exists", e);
            else throw e;
        }
        // As in create, an update whose createNow is TRUE generates another plan on every call.
        RemediationPlan plan = createAutoRemediationPlan(persisted);
        AutoRPRuleDto resDto = autoRPRuleConverter.toDto(persisted);
        if (plan != null)
            resDto.setPlanId(plan.getId())
                  .setPlanName(plan.getName());

        return new ResponseEntity<>(resDto, HttpStatus.OK);
    }

    @RequestMapping(value = CREATE_NOW, method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<AutoRPRuleDto> createNow(@PathVariable Long id) {
        // Unlike create and update, this ignores the rule's createNow flag and always generates a
        // plan. The plan is dereferenced directly, so it must not be null.
        AutoRPRule rule = autoRPRuleService.read(id);
        RemediationPlan plan = doCreateAutoRemediationPlan(rule);
        AutoRPRuleDto resDto = autoRPRuleConverter.toDto(rule).setPlanId(plan.getId()).setPlanName(plan.getName());
        return new ResponseEntity<>(resDto, HttpStatus.OK);
    }

    /**
     * Boolean.TRUE.equals makes a null createNow behave as false.
     */
    private RemediationPlan createAutoRemediationPlan(AutoRPRule rule)   {
        if (Boolean.TRUE.equals(rule.getCreateNow()))
            return doCreateAutoRemediationPlan(rule);

        return null;
    }

    private RemediationPlan doCreateAutoRemediationPlan(AutoRPRule rule)  {
        try {
            // The checked exceptions of the evaluation service are rethrown as
            // IllegalStateException, keeping only the message.
            return autoRemediationPlanEvaluationService.createNewAutoRemediationPlan(
                rule, true);
        } catch (BranoviaException | PermissionException | JsonProcessingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    @RequestMapping(value = WITH_ID, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<AutoRPRuleDto> getAutoRPRule(@PathVariable Long id) {
        AutoRPRule autoRPRule = autoRPRuleService.read(id);
        return new ResponseEntity<>(autoRPRuleConverter.toDto(autoRPRule), HttpStatus.OK);
    }

    @RequestMapping(value = WITH_ID, method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> deleteAutoRPRule(@PathVariable Long id) throws PermissionException {
        AutoRPRule autoRPRule = autoRPRuleService.read(id);
        // The evaluation service is notified while the rule still exists; only then is the rule
        // deleted.
        autoRemediationPlanEvaluationService.notifyBeforeRuleDeleted(autoRPRule);
        autoRPRuleService.delete(autoRPRule);
        return new ResponseEntity<>(String.format("The Automatic Remediation Plan rule with ID %d was deleted", id),
            HttpStatus.OK);
    }

    @RequestMapping(value = "", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public PageDto<AutoRPRuleDto> getAutoRPRules() {
        // The pair holds the rules first and, second, one canManage flag per rule at the same
        // index.
        Pair<List<AutoRPRule>, List<Boolean>> res = getAutoRPRulesSearchResult();
        return convert(res);
    }

    @RequestMapping(value = VALIDATE, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public PageDto<AutoRPRuleDto> getAutoRPRulesWithValidation()  throws PermissionException {
        Pair<List<AutoRPRule>, List<Boolean>> res = getAutoRPRulesSearchResult();
        // Validation runs on the same rule instances that are converted afterwards, before
        // conversion happens.
        autoRPRuleService.validateAndUpdateAll(res.getFirst());
        return convert(res);
    }

    private Pair<List<AutoRPRule>, List<Boolean>> getAutoRPRulesSearchResult()   {
        try {
            return autoRPRuleService.readAllScopedSorted();
        } catch (PermissionException e) {
            // A PermissionException from the scoped read is rethrown wrapped in
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    private PageDto<AutoRPRuleDto> convert(Pair<List<AutoRPRule>, List<Boolean>> res)    {
        PageDto<AutoRPRuleDto> dto = new PageDto<>();
        List<AutoRPRule> rules = res.getFirst();
        List<Boolean> canManageList = res.getSec();
        // canManageList is indexed in step with rules, so it must be at least as long as rules. A
        // null flag counts as false.
        int size = rules.size();
        List<AutoRPRuleDto> cdto = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            AutoRPRule autoRPRule = rules.get(i);
            AutoRPRuleDto autoRPRuleDto = autoRPRuleConverter.toDto(autoRPRule, Boolean.TRUE.equals(canManageList.get(i)));

            if (autoRPRuleDto != null)
                cdto.add(autoRPRuleDto);
        }

        // The total is the number of DTOs collected, so the page holds the whole list with no
        // paging.
        return dto.setTotal(cdto.size())
            .setContent(cdto);
    }

}
