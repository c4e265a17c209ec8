package com.branovia.automation.tasks.entities;

import com.branovia.model.AppUser;
import com.branovia.model.BaseEntity;
import com.branovia.model.SavedFilter;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A smart group (saved filter) given to a user: the user may see and act on the endpoints of its
 * computer groups. Users who are not admins see only the endpoints of the groups they were given.
 */
@Entity
@Table(name = "user_scope_saved_filter", uniqueConstraints = @UniqueConstraint(columnNames = {"user_id", "saved_filter_id"}))
@Getter
@Setter
@Accessors(chain = true)
public class UserScopeSavedFilter extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "user_scope_saved_filter_seq")
    @SequenceGenerator(name = "user_scope_saved_filter_seq", sequenceName = "user_scope_saved_filter_seq", allocationSize = 1)
    private Long id;

    @ManyToOne(optional = false)
    @JoinColumn(name = "user_id")
    private AppUser user;

    @ManyToOne(optional = false)
    @JoinColumn(name = "saved_filter_id")
    private SavedFilter savedFilter;
}
