/*
 * Create, read, update and delete operations for automatic remediation plan rules, plus bulk
 * validation, an unconditional save and lookup by schedule entries. Create, update, delete,
 * validateAndUpdateAll and readAllScopedSorted declare PermissionException. Read,
 * saveUnconditionally and findAllByScheduleEntryIn do not.
 */
package com.branovia.patchgovernance.services;

import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.utils.Pair;
import java.util.Collection;
import java.util.List;

public interface AutoRPRuleService {

    AutoRPRule create(AutoRPRule autoRPRule) throws PermissionException;
    AutoRPRule update(AutoRPRule autoRPRule) throws PermissionException;
    Pair<List<AutoRPRule>, List<Boolean>> readAllScopedSorted() throws PermissionException;
    AutoRPRule read(Long id);
    void delete(AutoRPRule autoRPRule) throws PermissionException;
    void validateAndUpdateAll(List<AutoRPRule> rules) throws PermissionException;
    AutoRPRule saveUnconditionally(AutoRPRule rule);
    List<AutoRPRule> findAllByScheduleEntryIn(Collection<ScheduleEntry> entries);
}
