/*
 * Spring Data repository for per-computer compliance report rows. It adds single-row lookups, the
 * latest sync time, aggregated counts per OS name, and a bulk purge by sync time. The custom
 * interface it extends supplies group-based lookups.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.annotations.performance.Measure;
import com.branovia.os.OsFamily;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.compliance.ComputerComplianceReportData;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

/**
 * Spring Data joins the methods of ComputerComplianceReportDataRepositoryImpl to this interface
 * through the Impl naming convention.
 */
public interface ComputerComplianceReportDataRepository extends
        JpaRepository<ComputerComplianceReportData, Long>, ComputerComplianceReportDataCustomRepository{
    /**
     * Returns a single row, so more than one match for the computer makes the call fail.
     */
    ComputerComplianceReportData findByComputer(PgComputer computer);

    /**
     * MAX over an empty table gives null, so callers get null when no report rows exist.
     */
    @Query("SELECT MAX(cr.lastSyncTime) FROM ComputerComplianceReportData cr")
    Date getLastSyncDate();

    /**
     * Each row is [osName, osFamily, total, fail, inProgress, suspended, pending, compliant], with
     * one row per OS name in name order. inProgress holds a plan id, so COUNT(crd.inProgress)
     * counts the computers with a plan in progress.
     */
    @Query("SELECT crd.computer.osName, crd.computer.osFamily, count(distinct crd.id) as total, SUM(crd.failed) as fail, " +
            "COUNT(crd.inProgress) as inProgress, SUM(crd.suspended) as suspended, " +
            "SUM(crd.pending) as pending, " +
            "SUM(crd.compliant) as compliant " +
            "from ComputerComplianceReportData crd " +
            "where crd.computer.osFamily = ?1 " +
            "and crd.computer.id in ?2 " +
            "group by crd.computer.osName, crd.computer.osFamily order by crd.computer.osName")
    List<Object[]> readComputerComplianceReportData(OsFamily osFamily, Collection<Long> ids);

    /**
     * Unlike the id-filtered variants, total here is counted over all rows without distinct.
     */
    @Measure
    @Query("SELECT crd.computer.osName, crd.computer.osFamily, count(crd.id) as total, SUM(crd.failed) as fail," +
            " COUNT(crd.inProgress) as inProgress, SUM(crd.suspended) as suspended, SUM(crd.pending) as pending," +
            " SUM(crd.compliant) as compliant from ComputerComplianceReportData crd where crd.computer.osFamily = ?1 group by " +
            "crd.computer.osName, crd.computer.osFamily order by crd.computer.osName")
    List<Object[]> readComputerComplianceReportData(OsFamily osFamily);

    /**
     * Has the same row shape and counts as the OS-family variant, but filters only by computer id
     * across all OS families, so each OS family can add its own rows.
     */
    @Query("SELECT crd.computer.osName, crd.computer.osFamily, count(distinct crd.id) as total, SUM(crd.failed) as fail, " +
            "COUNT(crd.inProgress) as inProgress, SUM(crd.suspended) as suspended, " +
            "SUM(crd.pending) as pending, " +
            "SUM(crd.compliant) as compliant " +
            "from ComputerComplianceReportData crd " +
            "where crd.computer.id in ?1 " +
            "group by crd.computer.osName, crd.computer.osFamily order by crd.computer.osName")
    List<Object[]> readComputerComplianceReportData(Collection<Long> ids);

    /**
     * Has no filter at all, so it aggregates every report row, one row per OS name and family
     * pair.
     */
    @Measure
    @Query("SELECT crd.computer.osName, crd.computer.osFamily, count(crd.id) as total, SUM(crd.failed) as fail," +
            " COUNT(crd.inProgress) as inProgress, SUM(crd.suspended) as suspended, SUM(crd.pending) as pending," +
            " SUM(crd.compliant) as compliant from ComputerComplianceReportData crd " +
            "group by crd.computer.osName, crd.computer.osFamily order by crd.computer.osName")
    List<Object[]> readComputerComplianceReportData();

    /**
     * Despite its name, the parameter takes computer entities, and rows are matched by computer.
     */
    @Query("SELECT ccrp FROM ComputerComplianceReportData ccrp WHERE ccrp.computer IN ?1")
    List<ComputerComplianceReportData> findByComputerIn(List<PgComputer> compIds);

    /**
     * A bulk JPQL delete that runs in the database and bypasses entities already loaded, so it
     * needs an active transaction. Rows whose lastSyncTime is null are not deleted, since
     * comparing null with the date is never true.
     */
    @Modifying
    @Query("DELETE FROM ComputerComplianceReportData crd where crd.lastSyncTime < ?1")
    void deleteByLastSyncTimeBefore(Date date);
}
