/*
 * Stores maintenance windows; the service reads one by id or all of them, and saves refreshed
 * slots.
 */
package com.branovia.management.maintenancewindow.repositories;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MaintenanceWindowRepository extends JpaRepository<MaintenanceWindow, Long> {
}
