/*
 * Persists one item of an AgentTask: the endpoint it went to, its status, its start and end dates
 * and a message. The endpoint field is named vm; getEndpointServer and setEndpointServer read and
 * write that same field, and the setter returns the item for chaining.
 */
package com.branovia.model;

import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** One hand-off of a task to the agent of one endpoint ({@code vm}). */
@Entity
@Table(name = "agent_task_item")
@Getter
@Setter
@Accessors(chain = true)
public class AgentTaskItem extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "agent_task_item_seq")
    @SequenceGenerator(name = "agent_task_item_seq", sequenceName = "agent_task_item_seq", allocationSize = 1)
    private Long id;

    @ManyToOne
    private AgentTask task;

    /** The endpoint; null once the endpoint was deleted. */
    @ManyToOne
    private EndpointServer vm;

    @Enumerated(EnumType.STRING)
    private AgentTaskItemStatus status = AgentTaskItemStatus.QUEUED;

    private Date startDate;

    private Date endDate;

    /** Why the item failed or was cancelled. */
    @Column(columnDefinition = "text")
    private String message;

    public EndpointServer getEndpointServer() {
        return vm;
    }

    public AgentTaskItem setEndpointServer(EndpointServer endpointServer) {
        this.vm = endpointServer;
        return this;
    }

    @Override
    public String toString() {
        // Only id and status, so printing loads neither the task nor the endpoint.
        return "AgentTaskItem{id=" + id + ", status=" + status + "}";
    }
}
