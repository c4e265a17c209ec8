/*
 * Supplies CentOS 8 advisories from a third-party source. It passes
 * ThirdPartyNewerCentOsAdvisorySupplierHelper the set of major version strings derived from
 * osesToParse, and the helper delivers the advisories to the consumer. The supplier runs only if
 * some computer has one of those OS values or a child of them. Its advisories are marked not
 * visible, and it always asks for packages to be reinitialised.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.services.PgComputerService;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThirdPartyNewerCentOsAdvisorySupplier implements AdvisorySupplier {
    private static final String ORIGIN_NAME = "3partyNewerCentOS";

    private static final OsName[] osesToParse = new OsName[] {OsName.LINUX_CENTOS_8_X} ;

    @Autowired
    private PgComputerService computerService;

    @Autowired
    private ThirdPartyNewerCentOsAdvisorySupplierHelper helper;

    @Override
    public void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {
        helper.getNotSeenAdvisoryNames(mapToOSVersion(), advisoryDtoConsumer);
    }

    /**
     * Only LINUX_CENTOS_8_X has a mapping, to "8"; an OS added to osesToParse without a matching
     * branch adds no version.
     */
    private Set<String> mapToOSVersion() {
        Set<String> osVersions = new HashSet<>();
        for (OsName os : osesToParse) {
            if (os == OsName.LINUX_CENTOS_8_X) {
                osVersions.add("8");
            }
        }
        return osVersions;
    }

    @Override
    public UpdateOrigin getOrigin() {
        return helper.getOrigin(ORIGIN_NAME);
    }

    @Override
    public boolean hasToRun() {
        // Gathers each listed OS together with its children into one set, so a single count query
        // covers the whole hierarchy.
        Set<OsName> toCheck = new HashSet<>();
        for (OsName os : osesToParse) {
            toCheck.addAll(os.getHierarchyToChildren());
        }
        return computerService.countComputersByOsList(toCheck) > 0;
    }

    @Override
    public String getSupplierName() {
        return "Third Party Newer CentOS advisories supplier";
    }

    @Override
    public boolean isAdvisoryVisible() {
        return false;
    }

    @Override
    public boolean hasToReinitPackages() {
        return true;
    }
}
