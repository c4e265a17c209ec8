/*
 * Supplies CentOS 8 advisories by passing version strings and an end date of the current time plus
 * one day to NewerCentOsAdvisorySupplierHelper, which sends the advisories to the consumer. The
 * same osesToParse array drives both the versions requested and the check whether any managed
 * computer runs those systems, and origin and reinit checks are delegated to the helper.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.core.time.services.TimeService;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.services.PgComputerService;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;

public class NewerCentOsAdvisorySupplier implements AdvisorySupplier {

	private static final String ORIGIN_NAME= "NewerCentOS";

	private static final OsName [] osesToParse = new OsName[] {
			OsName.LINUX_CENTOS_8_X
	};


	@Autowired private NewerCentOsAdvisorySupplierHelper	helper;
	@Autowired private TimeService							timeService;
	@Autowired private PgComputerService					computerService;





	@Override
	public void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {

		// The end date is one day of milliseconds past the time service's current time.
		helper.getNotSeenAdvisoryNames(mapToOSVersion(),new Date(timeService.readCurrentTimeMs() + TimeUnit.DAYS.toMillis(1)), advisoryDtoConsumer);
	}

	private List<String> mapToOSVersion() {
		List<String> osVersions = new LinkedList<>();
		for(OsName os : osesToParse) {
			// Only CentOS 8.x is mapped, to "8", so any other entry added to osesToParse would
			// contribute no version.
			if(os == OsName.LINUX_CENTOS_8_X) {
				osVersions.add("8");
			}
		}

		return  osVersions;
	}

	@Override
	public UpdateOrigin getOrigin() {
		return helper.getOrigin(ORIGIN_NAME);
	}

	@Override
	public boolean hasToRun() {
		Set<OsName> toCheck = new HashSet<>();
		for(OsName os : osesToParse) {
			// The sets returned by getHierarchyToChildren are merged, so duplicates collapse
			// before the count query.
			toCheck.addAll(os.getHierarchyToChildren());
		}

		return computerService.countComputersByOsList(toCheck) > 0;
	}

	@Override
	public String getSupplierName() {
		return "Newer CentOS advisories supplier";
	}

	@Override
	public boolean hasToReinitPackages() {
		return helper.hasToReinitPackages();
	}

	@Override
	public boolean isAdvisoryVisible() {
		// Always false for this supplier.
		return false;
	}

}
