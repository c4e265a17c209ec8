/*
 * Spring Data JPA repository for RemediationCycle entities keyed by Long, adding queries that find
 * cycles having at least one step whose group is in a given collection.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.model.ComputerGroup;
import com.branovia.patchgovernance.entities.RemediationCycle;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface RemediationCycleRepository extends JpaRepository<RemediationCycle, Long> {

    /**
     * Joining steps yields one row per matching step, so distinct keeps each cycle once.
     */
    @Query("select distinct cycle from RemediationCycle cycle join cycle.steps step where step.group in ?1")
    List<RemediationCycle> findByCyclesByGroups(Collection<ComputerGroup> remediationPlan);

    /**
     * Same filter, returning only the ids.
     */
    @Query("select distinct cycle.id from RemediationCycle cycle join cycle.steps step where step.group in ?1")
    List<Long> findCycleIdsByGroups(Collection<ComputerGroup> groups);

}
