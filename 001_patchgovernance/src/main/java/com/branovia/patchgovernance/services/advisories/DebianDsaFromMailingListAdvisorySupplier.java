/*
 * Plugs the Debian security announce mailing list into advisory collection by handing its archive
 * URL and configuration keys to DebianDsaMailingListAdvisorySupplierHelper, which does the
 * fetching, parsing and bookkeeping.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.services.PgComputerService;

import java.io.IOException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DebianDsaFromMailingListAdvisorySupplier implements AdvisorySupplier {

    private static final Logger log = LoggerFactory.getLogger(DebianDsaFromMailingListAdvisorySupplier.class);

    @Autowired
    DebianDsaAnnounceContentParser parser;
    @Autowired
    DebianDsaMailingListAdvisorySupplierHelper helper;

    @Autowired
    private PgComputerService computerService;

    /**
     * Passed to the helper to look up the update origin of this supplier.
     */
    static final String ORIGIN_NAME = "DebianDsaMailingList";
    private static final String MAILING_LIST_URL = "https://lists.debian.org/debian-security-announce/";
    /**
     * The helper reads the last-seen announce link from the first key and, after a run, resets the
     * reinit-packages flag under the second key to "false".
     */
    private static final String LAST_SEEN_ANNOUNCE_KEY = "advisory.collect.debian.dsa.last-seen-announce";
    private static final String DEBIAN_DSA_REGULAR_REINIT_PACKAGES_KEY = "advisory.collect.debian.dsa.reinit-packages";


    @Override
    public void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {
        helper.getAdvisories(advisoryDtoConsumer, LAST_SEEN_ANNOUNCE_KEY, MAILING_LIST_URL,
                DEBIAN_DSA_REGULAR_REINIT_PACKAGES_KEY, getSupplierName());
    }

    @Override
    public UpdateOrigin getOrigin() {
        return helper.getOrigin(ORIGIN_NAME);
    }

    @Override
    public boolean hasToRun() {
        // Runs only when at least one managed computer has Debian, or an OS below it in the
        // hierarchy, as its OS.
        return computerService.countComputersByOsList(OsName.LINUX_DEBIAN.getHierarchyToChildren()) > 0;
    }

    @Override
    public String getSupplierName() {
        return "Debian DSA mailing list";
    }
}
