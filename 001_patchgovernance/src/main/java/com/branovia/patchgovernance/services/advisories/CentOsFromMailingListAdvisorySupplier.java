/*
 * Collects advisories from the regular CentOS announce list and keeps those whose OS normalises to
 * CentOS 7 when version 7 is configured. Fetching mails, last-seen bookkeeping and the reinit flag
 * are delegated to MailingListAdvisorySupplierHelper under this class's keys, and each mail is
 * parsed by CentOsAnnounceContentParser. It runs only while some managed computer reports a CentOS
 * OS.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.utils.PgComputerOsPropertiesNormalizer;
import com.branovia.properties.BranoviaProperties;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CentOsFromMailingListAdvisorySupplier implements AdvisorySupplier {
    private final Logger log = org.slf4j.LoggerFactory.getLogger(CentOsFromMailingListAdvisorySupplier.class);

    /**
     * The CR list supplier also uses this name, so both suppliers share one origin.
     */
    static final String ORIGIN_NAME = "CentOsMailingList";

    @Autowired
    private MailingListAdvisorySupplierHelper helper;

    @Autowired
    private CentOsAnnounceContentParser parser;

    @Autowired
    private PgComputerService computerService;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private PgComputerOsPropertiesNormalizer osPropertiesNormalizer;

    static final String MAILING_LIST_URL = "https://lists.centos.org/pipermail/centos-announce/";

    private static final String LAST_SEEN_ANNOUNCE_KEY = "advisory.collect.centos.last-seen-announce";

    private static final String CENTOS_REGULAR_REINIT_PACKAGES_KEY = "advisory.collect.centos.reinit-packages";

    @Override
    public void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {
        helper.getAdvisories(advisoryDto -> filter(advisoryDto, advisoryDtoConsumer), LAST_SEEN_ANNOUNCE_KEY, MAILING_LIST_URL,
                CENTOS_REGULAR_REINIT_PACKAGES_KEY, parser, getSupplierName());
    }

    @Override
    public String getSupplierName() {
        return "CentOS announce mailing list";
    }

    /**
     * Unlike the CR supplier, no date window applies. An advisory without a parsed OS is logged
     * and dropped, and an OS the normaliser cannot name becomes UNKNOWN, which no configured
     * version accepts.
     */
    private void filter(AdvisoryDto advisoryDto, Consumer<AdvisoryDto> advisoryDtoConsumer) {
        String operationSystem = advisoryDto.getOperationSystem();
        if (operationSystem == null) {
            log.error("Operating system cannot be parsed for advisory {}", advisoryDto);
            return;
        }
        OsName norm = osPropertiesNormalizer.normalizeName(operationSystem);
        OsName osName = norm == null ? OsName.UNKNOWN : norm;
        if (Stream.of(branoviaProperties.getAdvisoryCollectCentosVersions()).noneMatch(osVer -> compareOsVersion(osName, osVer))) {
            return;
        }
        advisoryDtoConsumer.accept(advisoryDto);
    }

    /**
     * Only the string '7' paired with CentOS 7 matches, so other configured versions accept
     * nothing.
     */
    private boolean compareOsVersion(OsName osName, String osVer) {
        return OsName.LINUX_CENTOS_7_X.equals(osName) && "7".equals(osVer);
    }

    @Override
    public UpdateOrigin getOrigin() {
        return helper.getOrigin(ORIGIN_NAME);
    }

    @Override
    public boolean hasToRun() {
        // Counts computers whose OS is CentOS or any child in its hierarchy.
        return computerService.countComputersByOsList(OsName.LINUX_CENTOS.getHierarchyToChildren()) > 0;
    }

    @Override
    public boolean hasToReinitPackages() {
        // Whether packages are reinitialised is decided by the helper from the reinit key used in
        // getAdvisories.
        return helper.hasToReinitPackages(CENTOS_REGULAR_REINIT_PACKAGES_KEY);
    }
}
