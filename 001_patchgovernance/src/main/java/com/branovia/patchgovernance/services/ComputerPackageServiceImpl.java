/*
 * Finds, creates and merges computer package records keyed by name, version and OS name, and by
 * epoch in some lookups. The read methods check their arguments and hand them to the repository.
 * The write methods fold a duplicate package into the one already stored: the duplicate's patches
 * are copied onto the surviving record, and the duplicate row is deleted by id. Every public
 * method runs in a Spring transaction. Setters applied to a loaded entity, such as the announce
 * time or the merged patches, have no explicit save after them and depend on that transaction to
 * be written.
 */
package com.branovia.patchgovernance.services;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.repositories.ComputerPackageRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public final class ComputerPackageServiceImpl implements ComputerPackageService {

    @Autowired
    private ComputerPackageRepository computerPackageRepository;

    @Override
    @Transactional
    @PermitAll
    public ComputerPackage findOrCreateByNameOSAndVersionAndEpoch(String name, String version, String epoch, OsName osName, Date announceTime) {

        // Epoch is part of this key, so the same name, version and OS with a different epoch is
        // treated as a separate package and a new row is created.
        ComputerPackage persisted = computerPackageRepository.findByNameAndVersionAndOsNameAndEpoch(name, version, osName, epoch);

        if (persisted == null) {
            persisted = computerPackageRepository.save(new ComputerPackage().setName(name).setVersion(version).setOsName(osName).setEpoch(epoch).setAnnounceTime(announceTime));
        } else if (announceTime != null && (persisted.getAnnounceTime() == null || announceTime.before(persisted.getAnnounceTime()))) {
            persisted.setAnnounceTime(announceTime);
        }

        return persisted;
    }

    @Transactional(readOnly = true)
    @PermitAll
    @Override
    public List<ComputerPackage> readByNameAndOsNameWithPatches(String name, OsName osName) {
        Validate.notNull(name, "Name cannot be null");
        return computerPackageRepository.findByNameAndOsNameWithPatches(name, osName);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public ComputerPackage readByNameAndVersionAndOsName(String name, String version, OsName osName) {
        Validate.notNull(name, "Name cannot be null");
        Validate.notNull(version, "Version cannot be null");
        Validate.notNull(osName, "OS name cannot be null");
        // Unlike the lookup in findOrCreateByNameOSAndVersionAndEpoch, this one ignores epoch.
        return computerPackageRepository.findByNameAndVersionAndOsName(name, version, osName);
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<ComputerPackage> readByNameInAndOsNameNull(List<String> packagesNames) {
        Validate.notNull(packagesNames, "Packages names cannot be null");

        // An empty name list returns at once without querying.
        if (packagesNames.isEmpty())
            return Collections.emptyList();

        // Only packages whose OS name is null are matched.
        return computerPackageRepository.findByNameInAndOsNameIsNull(packagesNames);
    }

    @Override
    @Transactional
    @PermitAll
    public ComputerPackage saveOrMerge(ComputerPackage pkg) {
       // Passes false, so patches already on the stored package are kept and only new ones are
       // added.
       return saveOrMerge(pkg, false);
    }

    @Override
    @Transactional
    @PermitAll
    public ComputerPackage saveOrMerge(ComputerPackage pkg, final boolean removeDisconnectedPatches) {
        Validate.notNull(pkg, "Package cannot be null");

        // Matches on name, version and OS, ignoring epoch and id.
        ComputerPackage persisted = computerPackageRepository.findByNameAndVersionAndOsName(pkg.getName(), pkg.getVersion(), pkg.getOsName());
        if (persisted != null) {
            Long pkgId = pkg.getId();
            // Merging happens only when the incoming package has its own id that differs from the
            // stored one's, meaning two rows exist. Otherwise the stored package is returned
            // unchanged, and none of the incoming package's fields are copied onto it.
            if (pkgId != null && !persisted.getId().equals(pkgId)) {

                Collection<UpdatePatch> patchesOfPersisted = persisted.getPatches();
                if (removeDisconnectedPatches) {
                    // Copied into a HashSet for the lookups below, which depend on UpdatePatch
                    // equals and hashCode.
                    Set<UpdatePatch> patches = new HashSet<>(pkg.getPatches());
                    // With removal on, the stored patches end up equal to the incoming set. Stored
                    // {A,B} and incoming {B,C} first become {B}, then {B,C}; without removal they
                    // become {A,B,C}.
                    patchesOfPersisted.removeIf(p -> !patches.contains(p));
                }

                for (UpdatePatch patch : pkg.getPatches()) {
                    if (!patchesOfPersisted.contains(patch)) {
                        patchesOfPersisted.add(patch);
                    }
                }

                // The incoming duplicate is deleted only after its patches have been attached to
                // the stored package.
                computerPackageRepository.deleteById(pkgId);
            }
        } else {
            persisted = computerPackageRepository.save(pkg);
        }
        return persisted;
    }

    @Override
    @PermitAll
    @Transactional
    public ComputerPackage updateAndMerge(ComputerPackage pkg, String epochToSet) {
        // Returns every row with the same name, version and OS regardless of epoch, which normally
        // includes pkg itself.
        List<ComputerPackage> samePackagesWithDifferentEpochs = computerPackageRepository.findAllByNameAndVersionAndOsName(pkg.getName(),
                pkg.getVersion(), pkg.getOsName());

        if (samePackagesWithDifferentEpochs.size() == 1) {
            //only one package with this name, version and OS exists
            //we just save it with the new epoch
            pkg.setEpoch(epochToSet);
            return computerPackageRepository.save(pkg);
        } else {
            //exclude packages with the same epoch as the given one, leaving the one to merge into
            samePackagesWithDifferentEpochs.removeIf(p -> Objects.equals(p.getEpoch(), pkg.getEpoch()));
            // After the rows sharing pkg's epoch are removed, pkg among them, exactly one other
            // row is expected. For example, rows with epochs null, "1" and "2" and a pkg epoch of
            // null leave two rows, and the method throws.
            if (samePackagesWithDifferentEpochs.size() > 1)
                throw new IllegalStateException(String.format("There are more then 2 same packages with different epochs. Package name: %s, version: %s, osName: %s",
                        pkg.getName(), pkg.getVersion(), pkg.getOsName()));
        }

        //merge packages with different epochs into one
        ComputerPackage toMerge = samePackagesWithDifferentEpochs.get(0);
        // The announce time is overwritten with pkg's value, even when that value is null or
        // later, unlike the earliest-wins rule in findOrCreateByNameOSAndVersionAndEpoch.
        toMerge.setAnnounceTime(pkg.getAnnounceTime());
        toMerge.setEpoch(epochToSet);

        for (UpdatePatch patch : pkg.getPatches()) {
            if (!toMerge.getPatches().contains(patch)) {
                toMerge.getPatches().add(patch);
            }
        }

        // A pkg without an id was never stored, so there is no row to delete. The flush sends the
        // delete to the database now rather than at commit.
        if (pkg.getId() != null) {
            computerPackageRepository.deleteById(pkg.getId());
            computerPackageRepository.flush();
        }

        return toMerge;
    }

    @Transactional
    @PermitAll
    public ComputerPackage save(ComputerPackage newPackage) {
        Validate.notNull(newPackage, "Package cannot be null");

        return computerPackageRepository.save(newPackage);
    }

    @Transactional(readOnly = true)
    @PermitAll
    public List<ComputerPackage> getByComputer(PgComputer computer) {

        // A null computer throws a NullPointerException here.
        return computerPackageRepository.findAllByComputerId(computer.getId());
    }

    @Override
    @Transactional(readOnly = true)
    @PermitAll
    public List<ComputerPackage> readByNameInAndOsNameInWithPatches(List<String> packageNames, OsName... osName) {
        // The varargs array must not be null, but it may be empty.
        Validate.notNull(osName, "OS name cannot be null");
        if (packageNames == null || packageNames.isEmpty())
            return Collections.emptyList();

        return computerPackageRepository.findByNameInAndOsNameWithPatches(packageNames, osName);
    }
}
