package com.branovia.model;

import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;

import org.hibernate.Hibernate;
import lombok.Setter;
import lombok.experimental.Accessors;

// Where endpoints were discovered from. The endpoint_type column tells the kind; kinds with their
// own data are subclasses (a WSUS source is WsusDiscoverySource, discriminator "WSUS").
@Entity
@Table(name = "discovery_source")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "endpoint_type", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("AD")
@Getter
@Setter
@Accessors(chain = true)
public class DiscoverySource extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "discovery_source_seq")
    @SequenceGenerator(name = "discovery_source_seq", sequenceName = "discovery_source_seq", allocationSize = 1)
    private Long id;

    private String name;

    /** Read from the discriminator column; set by the kind of the entity. */
    @Enumerated(EnumType.STRING)
    @Column(name = "endpoint_type", insertable = false, updatable = false)
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private DiscoverySourceType type;

    public DiscoverySourceType getType() {
        if (type == null) {
            // Not read back yet (a new entity): the kind follows from the entity class.
            DiscriminatorValue kind = ((Class<?>) Hibernate.getClass(this)).getAnnotation(DiscriminatorValue.class);
            return kind == null ? null : DiscoverySourceType.valueOf(kind.value());
        }
        return type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + "}";
    }
}
