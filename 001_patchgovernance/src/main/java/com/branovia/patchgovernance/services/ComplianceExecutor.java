package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.PgComputer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/** Queues compliance calculation for many computers at once (all of them, or those with no compliance rows yet). */
@Component
public class ComplianceExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ComplianceExecutor.class);

    @Autowired
    @Lazy
    private PgComputerService computerService;

    @Autowired
    @Lazy
    private ComputerComplianceService computerComplianceService;

    /** Recalculates the compliance of every computer that is not deleted. */
    public void calculateCompliance() {
        List<PgComputer> computers = computerService.readAllNotDeleted();
        logger.info("Queueing compliance calculation for {} computers", computers.size());
        computers.forEach(c -> computerComplianceService.calculateCompliance(c.getId()));
    }

    /** Calculates compliance for the computers that have no compliance rows. */
    public void fixNonExistingCompliance() {
        List<Long> ids = computerService.readAllWithoutCompliance();
        if (!ids.isEmpty()) {
            logger.info("Queueing compliance calculation for {} computers without compliance", ids.size());
            ids.forEach(computerComplianceService::calculateCompliance);
        }
    }
}
