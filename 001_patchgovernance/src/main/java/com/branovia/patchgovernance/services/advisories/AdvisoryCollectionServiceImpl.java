/*
 * Turns incoming advisory DTOs into stored update patches. saveAdvisoryFromDto first checks
 * advisory fixes: a wrong advisory is replaced by its corrected DTOs, and a corrected advisory
 * arriving on its own is skipped. save then creates, reloads or merges the patch. New patches are
 * filled by populatePatch and linked to computer packages, or to install ids for SUSE 11. Existing
 * patches gain the origin and, when the title grows or a reinit is requested, more packages. The
 * fixedAdvisories set carries state between calls, and every exception is logged rather than
 * rethrown.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.core.time.services.TimeService;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.CVE;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.Impact;
import com.branovia.patchgovernance.entities.InstallId;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.entities.Product;
import com.branovia.patchgovernance.entities.RebootBehavior;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdatePatchAdvisoryFix;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.patchgovernance.services.ComputerPackageService;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.patchgovernance.utils.DateParser;
import com.branovia.patchgovernance.utils.PgComputerOsPropertiesNormalizer;
import com.branovia.patchgovernance.utils.UniqueConstraintViolationHelper;
import com.branovia.utils.CollectionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.security.PermitAll;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class AdvisoryCollectionServiceImpl implements AdvisoryCollectionService {
    private static final Logger logger = LoggerFactory.getLogger(AdvisoryCollectionServiceImpl.class);

    @Autowired
    private TimeService timeService;
    @Autowired
    private PgComputerOsPropertiesNormalizer osPropertiesNormalizer;
    @Autowired
    private ComputerPackageService packageService;
    @Autowired
    private UpdatesService updatesService;
    @Autowired
    private UniqueConstraintViolationHelper uniqueConstraintViolationHelper;
    @Autowired
    @Lazy
    private UpdatePatchAdvisoryFixService fixService;
    @Autowired
    private DateParser dateParser;
    @Autowired
    private CollectionUtil collectionUtil;

    /**
     * Holds the update ids of corrected advisories this bean has already saved, and the ids of
     * wrong advisories whose fixes were all saved. Each fix is replayed at most once per bean
     * instance unless forceReloadData is set.
     */
    private final Set<String> fixedAdvisories = new HashSet<>();


    /**
     * Catches every exception so that one bad DTO only logs an error, and the exception never
     * leaves this method. A null operating system string therefore surfaces only as this log
     * entry.
     */
    @Override
    @Transactional
    @PermitAll
    public void saveAdvisoryFromDto(AdvisoryDto advisoryDto, UpdateOrigin origin, final boolean hasToReinitPackages, final boolean isAdvisoryVisible, boolean forceReloadData) {
        try {
            // A forced reload bypasses both the fix lookup and fixedAdvisories, and saves the DTO
            // exactly as given.
            if (forceReloadData) {
                save(advisoryDto, origin, hasToReinitPackages, isAdvisoryVisible, true);
            } else if (!fixedAdvisories.contains(advisoryDto.getUpdateId())) {
                // Fixes that name this id as the wrong advisory replace the incoming DTO. Each
                // corrected DTO is saved with forceReloadData true, so an existing patch is
                // overwritten rather than merged.
                List<UpdatePatchAdvisoryFix> fixes = fixService.getByWrongAdvisoryId(advisoryDto.getUpdateId());
                if (fixes.isEmpty()) {
                    // No fix marks this id as wrong. If a fix lists it as the corrected update id,
                    // the raw DTO is skipped instead of saved.
                    UpdatePatchAdvisoryFix fix = fixService.getByUpdateId(advisoryDto.getUpdateId());
                    if (fix == null) {
                        save(advisoryDto, origin, hasToReinitPackages, isAdvisoryVisible, false);
                    } else {
                        logger.info("Skipping advisory {} for wrong advisory {}", fix.getUpdateId(), fix.getWrongAdvisoryId());
                    }
                } else {
                    for (UpdatePatchAdvisoryFix fix : fixes) {
                        logger.info("Processing fixed advisory {} for wrong advisory {}", fix.getUpdateId(), fix.getWrongAdvisoryId());
                        save(fixService.extractAdvisoryDto(fix), origin, hasToReinitPackages, isAdvisoryVisible, true);
                        // Recording each corrected id makes a later call for it take the
                        // already-processed branch.
                        fixedAdvisories.add(fix.getUpdateId());
                    }
                    // The wrong id is recorded as well, so its fixes are not replayed when it
                    // arrives again.
                    fixedAdvisories.add(advisoryDto.getUpdateId());
                }
            } else {
                logger.info("Fixed advisory {} was already processed", advisoryDto.getUpdateId());
            }

        } catch (Exception e) {
            logger.error("Error of patch converting/saving for dto {}", advisoryDto, e);
        }
    }

    /**
     * Picks one of three paths. With no stored patch it creates one. With a stored patch and
     * forceReloadData it overwrites the fields and reconciles the packages. Otherwise it merges
     * the origin, title and packages. The precondition is a non-null OS string.
     */
    private void save(AdvisoryDto advisoryDto, UpdateOrigin origin, boolean hasToReinitPackages, boolean isAdvisoryVisible, boolean forceReloadData) {
        String operationSystems = advisoryDto.getOperationSystem();
        if (operationSystems == null) {
            throw new IllegalArgumentException("Operating system is null");
        }
        List<OsName> osNameList = new LinkedList<>();
        // Splits on commas and normalizes each part, so the list has one entry per part and
        // unrecognised names become UNKNOWN. For example, "a,b" yields two entries.
        for (String operationSystem : operationSystems.split(",")) {
            OsName norm = osPropertiesNormalizer.normalizeName(operationSystem);
            osNameList.add(norm == null ? OsName.UNKNOWN : norm);
        }
        logger.debug("Saving advisory: {}", advisoryDto);
        UpdatePatch updatePatch = updatesService.readByUpdateUid(advisoryDto.getUpdateId());
        if (updatePatch == null) {
            updatePatch = new UpdatePatch()
                    .setUpdateUid(advisoryDto.getUpdateId())
                    .setVisible(isAdvisoryVisible);
            populatePatch(updatePatch, advisoryDto, getUpdateSeverity(advisoryDto), origin, osNameList,
                    false);
            // When this call returns true, the unsaved instance is replaced by the row read back
            // by update id, and that row is merged as an existing patch.
            if (updatesService.saveAndCheckUniqKeyViolation(updatePatch)) {
                updatePatch = updatesService.readByUpdateUid(advisoryDto.getUpdateId());
                updatePersistedPatch(advisoryDto, osNameList, updatePatch, hasToReinitPackages);
            }
            // isLinuxSuse11 looks only at the first OS. For SUSE 11, package names are stored as
            // install ids instead of computer packages.
            if (isLinuxSuse11(osNameList)) {
                addInstallId(advisoryDto, updatePatch);
            } else {
                // Uses the single-OS overload, which links packages but leaves products and the OS
                // list alone.
                for (OsName osName : osNameList) {
                    addPackages(advisoryDto, updatePatch, osName);
                }
            }
        } else if (forceReloadData) {
            // With forceReloadData true, populatePatch keeps the stored arrival time.
            populatePatch(updatePatch, advisoryDto, getUpdateSeverity(advisoryDto), origin, osNameList, true);
            //delete and add packages
            Collection<ComputerPackage> fromDto = addPackages(advisoryDto, updatePatch, osNameList);
            // Any package still linked to the patch but absent from the DTO is unlinked on both
            // sides. It is saved only if its patch list actually changed. Removal goes through the
            // iterator so the loop stays valid.
            Iterator<ComputerPackage> iter = updatePatch.getPackages().iterator();
            while (iter.hasNext()) {
                ComputerPackage cp = iter.next();
                if (!fromDto.contains(cp)) {
                    if (cp.getPatches().remove(updatePatch)) {
                        packageService.saveOrMerge(cp, true);
                    }
                    iter.remove();
                }
            }
            updatesService.save(updatePatch);
        } else {
            // The origin is added once, and updateManaged runs only when the list changed.
            final List<UpdateOrigin> origins = updatePatch.getOrigins();
            if (!origins.contains(origin)) {
                origins.add(origin);
                updatePatch.updateManaged();
            }
            // SUSE 11 install ids are refreshed here only when a package reinit is requested.
            if (hasToReinitPackages && isLinuxSuse11(osNameList)) {
                addInstallId(advisoryDto, updatePatch);
            }
            updatePersistedPatch(advisoryDto, osNameList, updatePatch, hasToReinitPackages);
        }
    }

    /**
     * Returns false for a null or empty list, and otherwise checks only index 0.
     */
    private boolean isLinuxSuse11(final List<? extends OsName> osNameList) {
        if (CollectionUtils.isEmpty(osNameList)) {
            return false;
        }
        final OsName osName = osNameList.get(0);
        return OsName.LINUX_SUSE_11.equals(osName);
    }

    /**
     * Matching is case-insensitive against the enum constant names: "critical" becomes
     * valueOf("CRITICAL"). A null value, or a name with no matching constant, yields UNSPECIFIED.
     */
    private UpdateSeverity getUpdateSeverity(AdvisoryDto advisoryDto) {
        if (advisoryDto.getSeverity() == null) {
            return UpdateSeverity.UNSPECIFIED;
        }
        String severityName = advisoryDto.getSeverity().toUpperCase();
        UpdateSeverity severity;
        try {
            severity = UpdateSeverity.valueOf(severityName);
        } catch (IllegalArgumentException e) {
            logger.warn("Cannot parse severity of patch '{}' for string '{}'. Setting UNSPECIFIED", advisoryDto.getTitle(), severityName);
            severity = UpdateSeverity.UNSPECIFIED;
        }
        return severity;
    }

    /**
     * Deduplicates by install id string. The set is seeded from the existing ids, and each new
     * entry carries the patch id. The setter runs only when the count grew.
     */
    private void addInstallId(AdvisoryDto advisoryDto, UpdatePatch updatePatch) {
        final Set<AdvisoryDto.Package> packages = advisoryDto.getPackages();
        if (packages == null) {
            return;
        }
        final List<InstallId> installIds = updatePatch.getInstallId();
        final int size = installIds.size();
        final Set<String> set = installIds.stream().map(InstallId::getInstallId).collect(Collectors.toSet());
        packages.forEach(pkg -> {
            if (set.add(pkg.getName())) {
                installIds.add(new InstallId().setUpdateId(updatePatch.getId()).setInstallId(pkg.getName()));
            }
        });
        if (size != installIds.size()) {
            updatePatch.setInstallId(installIds);
        }
    }

    private void updatePersistedPatch(AdvisoryDto advisoryDto, List<OsName> osNameList, UpdatePatch updatePatch, boolean hasToReinitPackages) {
        // Any SUSE variant as the first OS skips the whole merge, including the title, packages
        // and payload path.
        if (!osNameList.isEmpty() && osNameList.get(0).isOfOsType(OsName.LINUX_SUSE)) { // Skip patch for Linux SUSE
            return;
        }
        // The title grows only when the stored title does not already contain the new one, and
        // packages are added with it.
        final boolean changeTitle = !updatePatch.getTitle().contains(advisoryDto.getTitle());
        if (changeTitle) {
            String title;
            // When both titles contain the update uid, the uid is cut from the new title and its
            // whitespace collapsed. Stored "USN-1 foo" plus new "USN-1 bar" gives "USN-1 foo &
            // bar".
            if (updatePatch.getTitle().contains(updatePatch.getUpdateUid())
                    && advisoryDto.getTitle().contains(updatePatch.getUpdateUid())) {
                title = updatePatch.getTitle() + " & " + advisoryDto.getTitle()
                        .replace(updatePatch.getUpdateUid(), "")
                        .trim()
                        .replaceAll("\\s+", " ");
            } else {
                title = updatePatch.getTitle() + " & " + advisoryDto.getTitle();
            }
            updatePatch.setTitle(title);
            addPackages(advisoryDto, updatePatch, osNameList);
        } else if (hasToReinitPackages) {
            addPackages(advisoryDto, updatePatch, osNameList);
        }

        // Solaris 10 may appear at any position in the list, unlike the first-entry checks above.
        if (osNameList.contains(OsName.SOLARIS_10) &&
                !advisoryDto.getPayloadPath().equals(updatePatch.getPayloadPath())) { //take the advisory's payload path for Solaris 10 if it differs
            updatePatch.setPayloadPath(advisoryDto.getPayloadPath());
        }
    }

    /**
     * Products are merged by equality through removeAll and addAll, or the new list is taken whole
     * when the patch has none. Returns every package built from the DTO across all OSes, which is
     * what the reload branch compares against.
     */
    private Collection<ComputerPackage> addPackages(AdvisoryDto advisoryDto, UpdatePatch updatePatch, List<OsName> osNameList) {
        List<Product> products = getProducts(advisoryDto);
        List<Product> existingProducts = updatePatch.getProducts();
        if (existingProducts == null || existingProducts.isEmpty()) {
            updatePatch.setProducts(products);
        } else {
            products.removeAll(existingProducts);
            if (!products.isEmpty()) {
                existingProducts.addAll(products);
            }
        }
        final Set<ComputerPackage> fromDto = new HashSet<>();
        for (OsName osName : osNameList) {
            // OS entries added here are always x64. The contains check depends on PgOs equality.
            final PgOs os = new PgOs()
                    .setName(osName).setArchitecture(OsArchitecture.x64);
            final List<PgOs> osList = updatePatch.getOsList();
            if (!osList.contains(os)) {
                osList.add(os);
            }
            fromDto.addAll(addPackages(advisoryDto, updatePatch, osName));
        }
        return fromDto;
    }

    /**
     * Returns the packages found or created for this DTO. It returns an empty set when the DTO has
     * no package set.
     */
    private Collection<ComputerPackage> addPackages(AdvisoryDto advisoryDto, UpdatePatch updatePatch, OsName osName) {
        final Set<AdvisoryDto.Package> packages = advisoryDto.getPackages();
        if (packages == null) {
            return Collections.emptySet();
        }
        // The one-element array lets the anonymous callback hand the found or created package back
        // to the loop.
        final ComputerPackage[] cp = new ComputerPackage[1];
        final Set<ComputerPackage> fromDto = new HashSet<>();
        for (AdvisoryDto.Package pkg : packages) {
            OsName pkgOsName = osName;
            // A package whose own OS normalizes to null or UNKNOWN is skipped entirely, rather
            // than falling back to osName.
            if (pkg.getOs() != null) {
                // The package-level OS applies to this package only. A package with no OS of its
                // own uses the argument.
                pkgOsName = osPropertiesNormalizer.normalizeName(pkg.getOs());
                if (pkgOsName == null || Objects.equals(pkgOsName, OsName.UNKNOWN)) {
                    continue;
                }
            }
            // Mutates the DTO, so a missing epoch is stored and looked up as "0".
            if (pkg.getEpoch() == null) {
                pkg.setEpoch("0");
            }
            final OsName finalOsName = pkgOsName;
            // Failures are reported through the two callbacks below, which only log.
            uniqueConstraintViolationHelper.saveAndCheckUniqKeyViolation(new UniqueConstraintViolationHelper.UniqueConstraintViolationCallback() {
                @Override
                public void doWork() {
                    cp[0] = packageService.findOrCreateByNameOSAndVersionAndEpoch(
                            pkg.getName(),
                            pkg.getVersion(),
                            pkg.getEpoch(),
                            finalOsName,
                            updatePatch.getCreationTime()
                    );
                }

                @Override
                public void onPreViolationFailure(Exception e) {
                    logger.error("Failed to save computer package: unique constraint violation. Name: {}, version: {}, OS: {}", pkg.getName(), pkg.getVersion(), finalOsName);
                }

                @Override
                public void onPreGeneralFailure(Exception e) {
                    logger.error("Failed to save computer package. Name: {}, version: {}, OS: {}", pkg.getName(), pkg.getVersion(), finalOsName, e);
                }
            });

            ComputerPackage computerPackage = cp[0];

            // A package is linked only when it is not already related, so repeated saves do not
            // duplicate links.
            if (computerPackage != null) {
                fromDto.add(computerPackage);
                if (!updatePatch.relatedToPackage(computerPackage)) {
                    updatePatch.addPackage(computerPackage);
                }
            }
        }
        return fromDto;
    }


    /**
     * Overwrites the scalar fields with fixed defaults: unapproved, normal impact and can-reboot.
     * Existing OS, product and origin lists are merged through mergeLists, while missing ones are
     * set.
     */
    private void populatePatch(UpdatePatch updatePatch, AdvisoryDto advisoryDto, UpdateSeverity severity, UpdateOrigin origin, Collection<OsName> osNameList, boolean forceReloadData) {
        final Date time = timeService.readCurrentDate();
        updatePatch
                .setTitle(advisoryDto.getTitle())
                .setCategory(advisoryDto.getCategory())
                .setSeverity(severity)
                .setCreationTime(dateParser.parseDateObject(advisoryDto.getCreationTime()))
                .setApprovalStatus(ApprovalStatus.UNAPPROVED)
                .setSupportedInstallation(true)
                .setSupportedRemoval(true)
                .setInstallationImpact(Impact.NORMAL)
                .setRemovalImpact(Impact.NORMAL)
                .setRebootBehaviorOnInstallation(RebootBehavior.CAN_REBOOT)
                .setRebootBehaviorOnRemoval(RebootBehavior.CAN_REBOOT)
                .setPayloadPath(advisoryDto.getPayloadPath())
                .setLastUpdateTime(time);

        // Architecture comes from the OS family: Solaris maps to sparc64, AIX to power, and
        // anything else to x64.
        final List<PgOs> osList = osNameList.stream()
                .map(osName -> new PgOs()
                        .setName(osName)
                        .setArchitecture(osName.isOfOsType(OsName.ALL_SOLARIS)
                                ? OsArchitecture.sparc64
                                : osName.isOfOsType(OsName.ALL_AIX)
                                ? OsArchitecture.power
                                : OsArchitecture.x64)
                )
                .collect(Collectors.toList());
        if (updatePatch.getOsList() == null) {
            updatePatch.setOsList(osList);
        } else {
            collectionUtil.mergeLists(osList, updatePatch.getOsList(), null, null);
        }

        // CVEs are attached only when the patch has none yet, so a reload does not replace an
        // existing CVE set.
        if (updatePatch.getCves() == null && advisoryDto.getCveList() != null) {
            updatePatch.addCve(advisoryDto.getCveList().stream()
                    .map(cve -> new CVE().setName(cve).setUpdate(updatePatch))
                    .collect(Collectors.toSet()));
        }
        List<Product> products = getProducts(advisoryDto);
        if (updatePatch.getProducts() == null) {
            updatePatch.setProducts(products);
        } else {
            collectionUtil.mergeLists(products, updatePatch.getProducts(), null, null);
        }

        final List<UpdateOrigin> origins = Collections.singletonList(origin);
        if (updatePatch.getOrigins() == null) {
            updatePatch.setOrigins(origins);
        } else {
            collectionUtil.mergeLists(origins, updatePatch.getOrigins(), null, null);
        }
        updatePatch.updateManaged();
        // A reload keeps the original arrival time, while lastUpdateTime is refreshed on every
        // call.
        if (!forceReloadData) {
            updatePatch.setArrivalTime(time);
        }
    }

    /**
     * Builds a new list with one Product per name on each call.
     */
    private List<Product> getProducts(AdvisoryDto advisoryDto) {
        return advisoryDto.getProduct().stream()
                .map(p -> new Product().setName(p))
                .collect(Collectors.toList());
    }
}
