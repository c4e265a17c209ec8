/*
 * Maps the tag table as a JPA entity with an id drawn from tag_seq, a name and the tag's source.
 */
package com.branovia.model;

import com.branovia.model.shared.TagSource;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

// A label put on endpoints; two tags are the same when their ids are (sets of tags are compared).
@Entity
@Table(name = "tag")
@Getter
@Setter
@Accessors(chain = true)
public class Tag extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "tag_seq")
    @SequenceGenerator(name = "tag_seq", sequenceName = "tag_seq", allocationSize = 1)
    private Long id;

    private String name;

    @Enumerated(EnumType.STRING)
    private TagSource source;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tag)) {
            return false;
        }
        // A tag without an id equals only itself, through the this == o check above. Its hashCode
        // is 0, so unsaved tags share one hash bucket but stay distinct in a HashSet. Once saved,
        // copies of a tag loaded separately with the same id are equal.
        return id != null && id.equals(((Tag) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Prints only id and name.
        return "Tag{id=" + id + ", name=" + name + "}";
    }
}
