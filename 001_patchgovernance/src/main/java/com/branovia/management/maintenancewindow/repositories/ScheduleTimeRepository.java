/*
 * Queries the schedule-time rows of one maintenance window.
 */
package com.branovia.management.maintenancewindow.repositories;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.entities.ScheduleTime;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ScheduleTimeRepository extends JpaRepository<ScheduleTime, Long> {

    /**
     * The fetch join loads each row's schedule entry in the same query; being a left join, rows
     * without an entry are still returned, and ordering by id keeps the order stable.
     */
    @Query("select st from ScheduleTime st left join fetch st.scheduleEntry where st.maintenanceWindow = ?1 order by st.id")
    List<ScheduleTime> findByMaintenanceWindow(MaintenanceWindow maintenanceWindow);

    /**
     * Derived count query, so the rows are not loaded.
     */
    long countByMaintenanceWindow(MaintenanceWindow maintenanceWindow);
}
