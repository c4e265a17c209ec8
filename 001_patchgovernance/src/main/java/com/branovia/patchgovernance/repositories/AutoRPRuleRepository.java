/*
 * Spring Data repository for AutoRPRule entities, with lookups by schedule entry and by linked
 * workflow.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.management.patch.workflow.management.api.dtos.UsedByAutoRPRuleDto;
import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.patchgovernance.entities.AutoRPRule;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface AutoRPRuleRepository extends JpaRepository<AutoRPRule, Long> {
	List<AutoRPRule> findAllByScheduleEntryIn(Collection<ScheduleEntry> scheduleEntries);

	/**
	 * The inner join over workFlows matches only rules linked to the given workflow, and the
	 * constructor expression returns just id and name instead of whole entities.
	 */
	@Query("SELECT new com.branovia.management.patch.workflow.management.api.dtos.UsedByAutoRPRuleDto(arule.id, arule.name) from AutoRPRule arule join arule.workFlows wf where wf.id = :workFlowId")
	List<UsedByAutoRPRuleDto> findAllByWorkFlowId(Long workFlowId);
}
