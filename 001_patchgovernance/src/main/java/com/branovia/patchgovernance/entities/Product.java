/*
 * JPA entity naming a product an update applies to; update_id is read-only here and filled through
 * the owning collection mapping. Equality and hash code use the name alone, so products with the
 * same name are equal whatever their ids.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import javax.persistence.*;

// A product an update applies to. Equal by name.
@Entity
@Table(name = "pg_product")
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false, onlyExplicitlyIncluded = true)
public class Product extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_product_seq")
    @SequenceGenerator(name = "pg_product_seq", sequenceName = "pg_product_seq", allocationSize = 1)
    private Long id;

    /**
     * A null name is allowed, and two products with null names compare equal.
     */
    @EqualsAndHashCode.Include
    private String name;

    // Set by UpdatePatch's collection.
    @Column(name = "update_id", insertable = false, updatable = false)
    private Long updateId;
}
