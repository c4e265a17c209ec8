/*
 * Spring Data repository that finds the suspension record of a computer.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.PgComputer;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ComputerSuspensionRepository extends JpaRepository<ComputerSuspension, Long> {
    ComputerSuspension findByComputer(PgComputer computer);
}
