package com.branovia.core.configurations.services;

import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.repositories.ConfigurationRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Key/value settings the server keeps in the database (last fetch times, last seen advisories...). */
@Service
public class ConfigurationService {

    private final ConfigurationRepository repository;

    public ConfigurationService(ConfigurationRepository repository) {
        this.repository = repository;
    }

    /** The item under the key, null when there is none. */
    @Transactional(readOnly = true)
    public Configuration readByKey(String key) {
        return repository.findByKey(key);
    }

    /** The value under the key read as a boolean; the default when there is no value. */
    @Transactional(readOnly = true)
    public boolean readBoolean(String key, boolean defaultValue) {
        Configuration configuration = repository.findByKey(key);
        if (configuration == null || configuration.getValue() == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(configuration.getValue().trim());
    }

    @Transactional
    public Configuration create(String key, String value) {
        return repository.save(new Configuration().setKey(key).setValue(value));
    }

    /** Sets the value of the item with the id; fails when there is no such item. */
    @Transactional
    public Configuration update(Long id, String value) {
        return repository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("No configuration item with id " + id))
                .setValue(value);
    }

    /** Sets the value under the key, creating the item when there is none. */
    @Transactional
    public Configuration saveOrUpdate(String key, String value) {
        Configuration configuration = repository.findByKey(key);
        if (configuration == null) {
            return repository.save(new Configuration().setKey(key).setValue(value));
        }
        return configuration.setValue(value);
    }

    @Transactional
    public void delete(String key) {
        repository.deleteByKey(key);
    }
}
