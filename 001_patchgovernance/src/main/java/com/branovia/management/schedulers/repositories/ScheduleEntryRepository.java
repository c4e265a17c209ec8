/*
 * Spring Data derives both queries from the method names. The first returns the entries of one
 * type whose stored next slot start is before a date. The second returns the single earliest entry
 * whose next slot start is at or after a date.
 */
package com.branovia.management.schedulers.repositories;

import com.branovia.management.schedulers.entities.ScheduleEntry;
import com.branovia.management.schedulers.utils.ScheduleEntryType;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ScheduleEntryRepository extends JpaRepository<ScheduleEntry, Long> {

    List<ScheduleEntry> findAllByNextSlotStartBeforeAndType(Date date, ScheduleEntryType type);

    Optional<ScheduleEntry> findFirstByNextSlotStartGreaterThanEqualAndTypeOrderByNextSlotStartAsc(Date date, ScheduleEntryType type);
}
