/*
 * Persists one server setting as a key/value row in table configuration; ConfigurationService
 * reads and writes these rows by key.
 */
package com.branovia.core.configurations.entities;

import com.branovia.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

// One stored configuration value of the server, under a unique key.
@Entity
@Table(name = "configuration")
@Getter
@Setter
@Accessors(chain = true)
public class Configuration extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "configuration_seq")
    @SequenceGenerator(name = "configuration_seq", sequenceName = "configuration_seq", allocationSize = 1)
    private Long id;

    /**
     * The column is config_key, and its unique constraint makes a second insert under an existing
     * key fail, so saveOrUpdate looks the key up before creating.
     */
    @Column(name = "config_key", unique = true, nullable = false)
    private String key;

    @Column(name = "config_value", columnDefinition = "text")
    private String value;

    @Override
    public String toString() {
        // Prints the value as it is, so a null value appears as "null".
        return "Configuration{" + key + "=" + value + "}";
    }
}
