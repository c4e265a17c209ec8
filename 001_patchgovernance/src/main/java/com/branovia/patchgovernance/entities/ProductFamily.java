/*
 * JPA entity naming a product family an update applies to. Its update_id column is read-only here
 * and written through the owning collection mapping, so setting it on this object changes nothing
 * in the database.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import javax.persistence.*;

// A product family an update applies to.
@Entity
@Table(name = "pg_product_family")
@Getter
@Setter
@Accessors(chain = true)
public class ProductFamily extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_product_family_seq")
    @SequenceGenerator(name = "pg_product_family_seq", sequenceName = "pg_product_family_seq", allocationSize = 1)
    private Long id;

    private String name;

    // Set by UpdatePatch's collection.
    @Column(name = "update_id", insertable = false, updatable = false)
    private Long updateId;
}
