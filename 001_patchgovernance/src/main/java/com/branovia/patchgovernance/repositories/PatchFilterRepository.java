/*
 * Gives the standard Spring Data CRUD and paging operations for PatchFilter entities.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.PatchFilter;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PatchFilterRepository extends JpaRepository<PatchFilter, Long> {

}
