/*
 * Periodically pulls advisories from every AdvisorySupplier bean and saves them through
 * AdvisoryCollectionService, running as the system user. For each supplier that says it has to
 * run, the job first registers the cleanup callback and then requests advisories. Each advisory is
 * saved with the supplier's origin and flags as the supplier hands it over.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.event.AsyncContext;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AdvisoryCollectionJob {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    private AdvisoryCollectionService advisoryCollectionService;

    @Autowired
    private Collection<AdvisorySupplier> suppliers;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private UpdatesService updatesService;

    /**
     * Deletes updates of the given origin whose uid is not in the list; a null or empty list is
     * ignored, so that no update of the origin gets deleted.
     */
    private final Consumer<Pair<UpdateOrigin, List<String>>> onClean = originAndUids -> {
        List<String> allUids = originAndUids.getSec();
        if (allUids != null && !allUids.isEmpty()) {
            updatesService.deleteByUidNotInAndOrigin(allUids, originAndUids.getFirst());
        }
    };

    private void pollAdvisorySuppliers() {
        for (AdvisorySupplier supplier : suppliers) {
            if (supplier.hasToRun()) {
                try {
                    supplier.onCleanObsolete(onClean);
                    supplier.getAdvisories(advisoryDto ->
                            advisoryCollectionService.saveAdvisoryFromDto(advisoryDto,
                                    supplier.getOrigin(),
                                    supplier.hasToReinitPackages(),
                                    supplier.isAdvisoryVisible(),
                                    false));
                } catch (Exception e) {
                    logger.error("Failed getting advisories from origin: "
                            + supplier.getSupplierName(), e);
                }
            }
        }
    }

    /**
     * Appending "000" turns the seconds properties into milliseconds: the default 30 gives 30000
     * ms before the first run, and 120 gives 120000 ms from the end of one run to the start of the
     * next.
     */
    @Scheduled(initialDelayString = "${advisory.collect.job.initial.delay.sec:30}000",
            fixedDelayString = "${advisory.collect.job.interval.sec:120}000")
    public void run() {
        // Returns before any polling for the JetAgent product type; getProductType must not return
        // null here.
        if (branoviaProperties.getProductType().equals("JetAgent")) {
            return;
        }
        // Exceptions from polling are logged inside the system-user block rather than passed on to
        // the scheduler.
        asyncContext.runAsSystemUser(() -> {
            try {
                logger.debug("Advisory collection job: start");
                pollAdvisorySuppliers();
                logger.debug("Advisory collection job: end");
            } catch (Exception ex) {
                logger.error("Advisory collection job: failure", ex);
            }
        });
    }
}
