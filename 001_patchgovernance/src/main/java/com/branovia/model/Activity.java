/*
 * Persists one activity: its name, the user who created it, its creation date and its agent tasks.
 * The task list is the inverse side of AgentTask.activity, loaded lazily and ordered by task id.
 */
package com.branovia.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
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

/** One run started by a user or the system: an agent task per endpoint (and per automation task). */
@Entity
@Table(name = "activity")
@Getter
@Setter
@Accessors(chain = true)
public class Activity extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "activity_seq")
    @SequenceGenerator(name = "activity_seq", sequenceName = "activity_seq", allocationSize = 1)
    private Long id;

    private String name;

    @ManyToOne
    private AppUser createUser;

    private Date createDate;

    /**
     * mappedBy makes AgentTask.activity the owner, so a task is linked by setting its activity;
     * adding it to this list alone stores nothing.
     */
    @OneToMany(mappedBy = "activity", fetch = FetchType.LAZY)
    @OrderBy("id")
    private List<AgentTask> tasks = new ArrayList<>();

    @Override
    public String toString() {
        // Only id and name, so printing touches neither the user nor the lazy task list.
        return "Activity{id=" + id + ", name=" + name + "}";
    }
}
