/*
 * Maps PatchFilter entities to PatchFilterDto objects and back. toDto copies the scalar fields and
 * turns the creating and modifying users into name-and-email records. It reduces the linked auto
 * RP rules and the caller-supplied patch limitation rules to lists of distinct names, and copies
 * any errors. toEntity copies only id, name, description and filters, so rules, errors and audit
 * users are never taken from a DTO.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.core.users.dtos.SimpleUserDto;
import com.branovia.model.AppUser;
import com.branovia.patchgovernance.dtos.PatchFilterDto;
import com.branovia.patchgovernance.dtos.PatchFilterErrorDto;
import com.branovia.patchgovernance.entities.AutoRPRule;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PatchFilterError;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class PatchFilterConverter {

    /**
     * Converts entity to DTO.
     *
     * @param patchFilter        entity
     * @param limitationRulesMap patch limitation rules
     * @return dto
     */
    public PatchFilterDto toDto(final PatchFilter patchFilter, final Map<PatchFilter, Collection<PatchLimitationRule>> limitationRulesMap) {
        // Null creator or modifier stays null instead of reaching convertUser, which would
        // dereference it.
        final PatchFilterDto dto = new PatchFilterDto()
            .setId(patchFilter.getId())
            .setName(patchFilter.getName())
            .setDescription(patchFilter.getDescription())
            .setFilters(patchFilter.getFilters())
            .setCreatedBy(patchFilter.getCreatedBy() == null ? null : convertUser(patchFilter.getCreatedBy()))
            .setModifiedBy(patchFilter.getModifiedBy() == null ? null : convertUser(patchFilter.getModifiedBy()));

        final Set<AutoRPRule> autoRPRules = patchFilter.getAutoRPRules();
        // A null or empty set leaves the DTO's rule list unset. Duplicate names collapse, so two
        // rules both named "A" yield ["A"].
        if (autoRPRules != null && !autoRPRules.isEmpty()) {
            dto.setAutoRPRules(autoRPRules.stream().map(AutoRPRule::getName).distinct().collect(Collectors.toList()));
        }

        // Callers may pass a null map, which skips limitation rules entirely.
        if (limitationRulesMap != null) {
            // The lookup depends on PatchFilter equality, so the key must match this filter as the
            // map's builder stored it.
            final Collection<PatchLimitationRule> limitationRules = limitationRulesMap.get(patchFilter);
            if (limitationRules != null && !limitationRules.isEmpty()) {
                dto.setPatchLimitationRules(
                        limitationRules.stream().map(PatchLimitationRule::getName).distinct().collect(Collectors.toList())
                );
            }
        }

        final Set<PatchFilterError> errors = patchFilter.getErrors();
        // Errors are not deduplicated; each one becomes its own filter-name and error pair.
        if (errors != null && !errors.isEmpty()) {
            dto.setErrors(
                    errors.stream()
                            .map(e -> new PatchFilterErrorDto().setFilterName(e.getFilterName()).setError(e.getError()))
                            .collect(Collectors.toList())
            );
        }
        return dto;
    }

    /**
     * Copies only first name, last name and email from the user.
     */
    private SimpleUserDto convertUser(final AppUser user) {
        return new SimpleUserDto()
            .setFirstName(user.getFirstName())
            .setLastName(user.getLastName())
            .setEmail(user.getEmail());
    }

    /**
     * Converts DTO to entity.
     *
     * @param dto dto
     * @return entity
     */
    public PatchFilter toEntity(final PatchFilterDto dto) {
        return new PatchFilter()
            .setId(dto.getId())
            .setName(dto.getName())
            .setDescription(dto.getDescription())
            .setFilters(dto.getFilters());
    }

}
