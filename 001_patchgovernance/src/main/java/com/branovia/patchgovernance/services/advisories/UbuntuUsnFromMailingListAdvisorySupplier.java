/*
 * Supplies Ubuntu advisories from the security-announce mailing list archive by handing its URL,
 * two configuration keys, the announcement parser and the supplier name to
 * MailingListAdvisorySupplierHelper. hasToRun returns true only when computerService counts at
 * least one computer whose OS is in the Ubuntu Linux hierarchy.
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
public class UbuntuUsnFromMailingListAdvisorySupplier implements AdvisorySupplier {
    private static final Logger log = LoggerFactory.getLogger(UbuntuUsnFromMailingListAdvisorySupplier.class);

    @Autowired
    UbuntuUsnAnnounceContentParser parser;

    @Autowired
    MailingListAdvisorySupplierHelper helper;

    @Autowired
    private PgComputerService computerService;
    static final String ORIGIN_NAME = "UbuntuUsnMailingList";
    private static final String MAILING_LIST_URL = "https://lists.ubuntu.com/archives/ubuntu-security-announce/";
    private static final String LAST_SEEN_ANNOUNCE_KEY = "advisory.collect.ubuntu.usn.last-seen-announce";

    private static final String UBUNTU_USN_REGULAR_REINIT_PACKAGES_KEY = "advisory.collect.ubuntu.usn.reinit-packages";


    @Override
    public void getAdvisories(final Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {
        // The last-seen and reinit-packages keys are passed in that order, followed by the
        // UbuntuUsnAnnounceContentParser bean and this supplier's display name.
        helper.getAdvisories(advisoryDtoConsumer, LAST_SEEN_ANNOUNCE_KEY, MAILING_LIST_URL,
                UBUNTU_USN_REGULAR_REINIT_PACKAGES_KEY,  parser, getSupplierName() );
    }

    @Override
    public UpdateOrigin getOrigin() {
        return helper.getOrigin(ORIGIN_NAME);
    }

    @Override
    public boolean hasToRun() {
        return computerService.countComputersByOsList(OsName.LINUX_UBUNTU.getHierarchyToChildren()) > 0;
    }

    @Override
    public String getSupplierName() {
        return "Ubuntu USN mailing list";
    }
}
