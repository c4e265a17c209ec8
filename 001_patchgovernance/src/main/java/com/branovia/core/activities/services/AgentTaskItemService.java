/*
 * Looks up agent task items by id in a read-only transaction, through the injected Spring Data
 * repository.
 */
package com.branovia.core.activities.services;

import com.branovia.core.activities.repositories.AgentTaskItemRepository;
import com.branovia.model.AgentTaskItem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AgentTaskItemService {

    @Autowired
    private AgentTaskItemRepository repository;

    /** The item, or null when there is none with that id. */
    @Transactional(readOnly = true)
    public AgentTaskItem readOne(Long id) {
        // A null id returns null without a query, because Spring Data's findById rejects a null
        // id.
        return id == null ? null : repository.findById(id).orElse(null);
    }
}
