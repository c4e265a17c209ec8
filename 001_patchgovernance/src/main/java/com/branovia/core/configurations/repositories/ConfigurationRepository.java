/*
 * Spring Data access to settings, with derived queries that find and delete a row by key.
 */
package com.branovia.core.configurations.repositories;

import com.branovia.core.configurations.entities.Configuration;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfigurationRepository extends JpaRepository<Configuration, Long> {

    Configuration findByKey(String key);

    void deleteByKey(String key);
}
