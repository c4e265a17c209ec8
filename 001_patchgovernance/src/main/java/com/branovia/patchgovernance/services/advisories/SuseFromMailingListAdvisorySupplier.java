/*
 * Supplies SUSE advisories from the sle-updates mailing list archive. It hands the list URL, its
 * last-seen and reinit setting keys, SuseAnnounceContentParser and the supplier name to
 * MailingListAdvisorySupplierHelper, which fetches and parses the announcements. Each advisory the
 * helper yields passes through filter, which forwards only those whose operating system is set.
 * Reinit decisions also go through the helper, which reads the same reinit key.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.services.PgComputerService;

import java.io.IOException;
import java.util.Collections;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SuseFromMailingListAdvisorySupplier implements AdvisorySupplier {

    private static final String ORIGIN_NAME = "SuseMailingList";

    @Autowired
    private MailingListAdvisorySupplierHelper helper;

    @Autowired
    private SuseAnnounceContentParser parser;

    @Autowired
    private PgComputerService computerService;

    static final String MAILING_LIST_URL = "http://lists.suse.com/pipermail/sle-updates/";
    static final String LAST_SEEN_ANNOUNCE_KEY = "advisory.collect.suse.last-seen-announce";
    private static final String REINIT_PACKAGES_KEY = "advisory.collect.suse.reinit-packages";

    @Override
    public void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {
        helper.getAdvisories(advisoryDto -> filter(advisoryDto, advisoryDtoConsumer), LAST_SEEN_ANNOUNCE_KEY, MAILING_LIST_URL, REINIT_PACKAGES_KEY, parser, getSupplierName());
    }

    @Override
    public String getSupplierName() {
        return "SUSE announce mailing list";
    }

    /**
     * Drops any advisory whose operating system is null; all others reach the caller's consumer
     * unchanged.
     */
    private void filter(AdvisoryDto advisoryDto, Consumer<AdvisoryDto> advisoryDtoConsumer) {
        String operationSystem = advisoryDto.getOperationSystem();
        if (operationSystem != null) {
            advisoryDtoConsumer.accept(advisoryDto);
        }
    }

    @Override
    public UpdateOrigin getOrigin() {
        return helper.getOrigin(ORIGIN_NAME);
    }

    @Override
    public boolean hasToRun() {
        // Checks only the exact LINUX_SUSE_11 value, without expanding to child OS entries as the
        // other suppliers do.
        return computerService.countComputersByOsList(Collections.singletonList(OsName.LINUX_SUSE_11)) > 0;
    }

    @Override
    public boolean hasToReinitPackages() {
        return helper.hasToReinitPackages(REINIT_PACKAGES_KEY);
    }
}
