package com.branovia.automation.tasks.entities;

import com.branovia.model.BaseEntity;

import java.util.Date;
import java.util.Optional;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * When scheduled task runs may start: a first slot from startTime to endTime, repeated every
 * repeatMinutes when that is set.
 */
@Entity
@Table(name = "automation_task_scheduler")
@Getter
@Setter
@Accessors(chain = true)
public class AutomationTaskScheduler extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "automation_task_scheduler_seq")
    @SequenceGenerator(name = "automation_task_scheduler_seq", sequenceName = "automation_task_scheduler_seq", allocationSize = 1)
    private Long id;

    private String name;

    private Date startTime;

    private Date endTime;

    private Long repeatMinutes;

    /** The first slot that has not ended at {@code now}; empty when there is none. */
    public Optional<Slot> nextSlot(Date now) {
        if (startTime == null) {
            return Optional.empty();
        }
        long start = startTime.getTime();
        long length = endTime == null ? 0 : Math.max(0, endTime.getTime() - start);
        if (repeatMinutes != null && repeatMinutes > 0 && start + length < now.getTime()) {
            long step = repeatMinutes * 60_000L;
            long passed = (now.getTime() - length - start + step - 1) / step;
            start += passed * step;
        } else if (start + length < now.getTime()) {
            return Optional.empty();
        }
        return Optional.of(new Slot(new Date(start), endTime == null ? null : new Date(start + length)));
    }

    /** One window in which a scheduled run may start. */
    @Getter
    @AllArgsConstructor
    public static class Slot {
        private final Date startTime;
        private final Date endTime;
    }
}
