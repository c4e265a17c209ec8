/*
 * Finds patch limitation rules by the patch filters or smart-group saved filters they are linked
 * to.
 */
package com.branovia.pg.patchlimit.repositories;

import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PatchLimitationRuleRepository extends JpaRepository<PatchLimitationRule, Long> {

    /**
     * Returns every rule linked to at least one given filter, valid or not; distinct drops repeats
     * when a rule links several of them.
     */
    @Query("select distinct r from PatchLimitationRule r join r.patchFilters f where f in :filters")
    List<PatchLimitationRule> findByPatchFilters(@Param("filters") Collection<PatchFilter> filters);

    /**
     * Unlike findByPatchFilters, only rules with valid = true are returned.
     */
    @Query("select distinct r from PatchLimitationRule r join r.savedFilters s where s.id in :ids and r.valid = true")
    List<PatchLimitationRule> findValidBySavedFilterIds(@Param("ids") Collection<Long> savedFilterIds);
}
