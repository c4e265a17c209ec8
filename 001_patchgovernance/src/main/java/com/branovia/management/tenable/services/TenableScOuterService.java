/*
 * Removes, in one transaction, each TenableScComputerCompliance that a PgComputer links to, and
 * logs how many computers were affected.
 */
package com.branovia.management.tenable.services;

import com.branovia.management.tenable.entities.TenableScComputerCompliance;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The program side of the Tenable SC integration: the data it keeps of its own. */
@Service
public class TenableScOuterService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @PersistenceContext
    private EntityManager em;

    /** Drops the vulnerability counts Tenable SC reported for the computers. */
    @Transactional
    public void clearInnerData() {
        // Only computers that still have compliance data are loaded.
        final List<PgComputer> computers = em.createQuery(
                "select c from PgComputer c where c.tenableScComputerCompliance is not null", PgComputer.class)
                .getResultList();
        for (PgComputer computer : computers) {
            final TenableScComputerCompliance compliance = computer.getTenableScComputerCompliance();
            // The link is cleared before the removal, so the computer no longer refers to the
            // deleted row when the transaction flushes.
            computer.setTenableScComputerCompliance(null);
            em.remove(compliance);
        }
        logger.info("Tenable SC data of {} computers cleared", computers.size());
    }
}
