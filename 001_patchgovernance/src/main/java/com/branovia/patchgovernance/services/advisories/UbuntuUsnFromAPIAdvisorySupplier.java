/*
 * Supplies Ubuntu advisories from the USN API by handing the consumer and a fixed configuration
 * key to AdvisoryUbuntuUsnFromApiHelper, which performs all the collection work. hasToRun always
 * returns false, so the supplier reports that it has nothing to run.
 */
package com.branovia.patchgovernance.services.advisories;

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
public class UbuntuUsnFromAPIAdvisorySupplier implements AdvisorySupplier {
    private static final Logger log = LoggerFactory.getLogger(UbuntuUsnFromAPIAdvisorySupplier.class);
    @Autowired
    private PgComputerService computerService;

    @Autowired
    private AdvisoryUbuntuUsnFromApiHelper helper;
    static final String ORIGIN_NAME = "UbuntuUsnApi";

    private static final String LAST_SEEN_ANNOUNCE_KEY = "advisory.collect.ubuntu.usn.api.last-seen-usn";


    @Override
    public void getAdvisories(final Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {
        try {
            // Any Exception from the helper is logged and swallowed, so the declared IOException
            // never leaves this method; Errors still propagate.
            helper.getAdvisories(advisoryDtoConsumer, LAST_SEEN_ANNOUNCE_KEY);
        } catch (Exception exception) {
            log.error("Error during getting advisories from USN API " , exception);
        }
    }

    @Override
    public UpdateOrigin getOrigin() {
        return helper.getOrigin(ORIGIN_NAME);
    }

    @Override
    public boolean hasToRun() {
        // Disabled
        return false;
    }

    @Override
    public String getSupplierName() {
        return "Ubuntu USN from API";
    }
}
