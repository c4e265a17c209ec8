/*
 * Spring Data repository with inherited CRUD, paging and sorting for SequencePlan entities keyed
 * by Long ids.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.SequencePlan;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SequencePlanRepository extends JpaRepository<SequencePlan, Long> {

}
