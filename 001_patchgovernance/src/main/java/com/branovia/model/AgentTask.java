/*
 * Persists one agent task: the activity it belongs to, its status and its items, each item being
 * one hand-off to an endpoint. The items are the inverse side of AgentTaskItem.task, loaded lazily
 * in id order.
 */
package com.branovia.model;

import com.branovia.model.shared.AgentTaskStatus;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** The part of an activity that runs one automation task on one endpoint. */
@Entity
@Table(name = "agent_task")
@Getter
@Setter
@Accessors(chain = true)
public class AgentTask extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "agent_task_seq")
    @SequenceGenerator(name = "agent_task_seq", sequenceName = "agent_task_seq", allocationSize = 1)
    private Long id;

    @ManyToOne
    private Activity activity;

    @Enumerated(EnumType.STRING)
    private AgentTaskStatus status = AgentTaskStatus.NONE;

    @OneToMany(mappedBy = "task", fetch = FetchType.LAZY)
    @OrderBy("id")
    private List<AgentTaskItem> items = new ArrayList<>();

    @Override
    public String toString() {
        // Leaves out the activity and the items, so printing triggers no lazy load.
        return "AgentTask{id=" + id + ", status=" + status + "}";
    }
}
