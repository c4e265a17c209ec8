/*
 * Declares lookups, creation and saving of ComputerPackage records keyed by package name, OS name,
 * version and epoch.
 */
package com.branovia.patchgovernance.services;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerPackage;
import java.util.Date;
import java.util.List;

public interface ComputerPackageService {

    ComputerPackage findOrCreateByNameOSAndVersionAndEpoch(String name, String version, String epoch, OsName osName, Date announceTime);
    List<ComputerPackage> readByNameAndOsNameWithPatches(String name, OsName osName);
    List<ComputerPackage> readByNameInAndOsNameNull(List<String> packagesNames);
    ComputerPackage saveOrMerge(ComputerPackage pkg);
    /**
     * Overload of saveOrMerge that adds a flag for removing disconnected patches; the one-argument
     * form takes no such flag.
     */
    ComputerPackage saveOrMerge(ComputerPackage pkg, boolean removeDisconnectedPatches);
    ComputerPackage updateAndMerge(ComputerPackage pkg, String epochToSet);
    /**
     * The OsName parameter is varargs, so a caller may pass one, several or no OS names.
     */
    List<ComputerPackage> readByNameInAndOsNameInWithPatches(List<String> packageNames, OsName... osName);
}
