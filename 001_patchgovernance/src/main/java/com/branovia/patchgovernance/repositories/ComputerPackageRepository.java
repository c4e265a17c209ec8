/*
 * Spring Data repository for packages looked up by name, version, OS name and epoch, some queries
 * also fetching their patches.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerPackage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ComputerPackageRepository extends JpaRepository<ComputerPackage, Long> {
    /**
     * Returns a single package, so duplicates make it fail; use the list variant below when
     * several may match.
     */
    ComputerPackage findByNameAndVersionAndOsName(String name, String version, OsName osName);
    List<ComputerPackage> findAllByNameAndVersionAndOsName(String name, String version, OsName osName);
    ComputerPackage findByNameAndVersionAndOsNameAndEpoch(String name, String version, OsName osName, String epoch);
    
    /**
     * The inner join fetch loads the patches in the same query and drops packages that have no
     * patches.
     */
    @Query("select p from ComputerPackage p inner join fetch p.patches where p.name = ?1 and p.osName = ?2")
    List<ComputerPackage> findByNameAndOsNameWithPatches(String name, OsName osName);

    /**
     * Matches only packages with no OS name.
     */
    List<ComputerPackage> findByNameInAndOsNameIsNull(List<String> names);

    @Query(value = "select pcp.* from pg_computer_package pcp inner join pg_computer_to_package pctp on pcp.id = pctp.package_id where pctp.computer_id = ?1", nativeQuery = true)
    List<ComputerPackage> findAllByComputerId(Long computerId);

    /**
     * The varargs OS names are bound as one collection to the second IN clause.
     */
    @Query("select p from ComputerPackage p inner join fetch p.patches where p.name in ?1 and p.osName in ?2")
    List<ComputerPackage> findByNameInAndOsNameWithPatches(List<String> names, OsName... osNames);
}
