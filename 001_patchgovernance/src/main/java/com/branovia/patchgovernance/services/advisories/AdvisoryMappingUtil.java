/*
 * Declares the mapping from packages reported by an endpoint to known ComputerPackage records and
 * their updates. This covers setting compliance status, comparing versions, computing highest
 * versions over a collection of packages, and finding the update ids relevant to an installation.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.EndpointPackageDto;
import com.branovia.patchgovernance.dtos.PatchInstallationDto;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AdvisoryMappingUtil {

    /**
     * Takes two caches: packages with no OS keyed by name, and packages keyed by name under each
     * OsName. getPackagesByNameForNullOs returns a map of the first shape.
     */
    ComputerPackage setComplianceStatus(PgComputer computer, EndpointPackageDto packageFromEndpointDto,
                                        Map<String, ComputerUpdateStatus> updateStatusMap,
                                        QuadPredicate<PgComputer, UpdatePatch, ComputerPackage, String> addMissing,
                                        Map<String, List<ComputerPackage>> nullOsPackages,
                                        Map<OsName, Map<String, List<ComputerPackage>>> cachedPackagesForOsName);

    /**
     * Returns an int for the stored package against the endpoint package at the given version.
     */
    int compare(ComputerPackage computerPackage, EndpointPackageDto packageFromEndpointDto, String version);

    Collection<EndpointPackageDto> calculateHighestVersion(Collection<EndpointPackageDto> packages);

    String getOsMajorVersion(String ver);

    Set<Long> getInstallationRelevantUpdateIdSet(PatchInstallationDto installation, Collection<ComputerUpdateStatus> statuses);

    Map<String, List<ComputerPackage>> getPackagesByNameForNullOs(List<String> packageNames);
}
