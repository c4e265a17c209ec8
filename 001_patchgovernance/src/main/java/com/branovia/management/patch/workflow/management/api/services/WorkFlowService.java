package com.branovia.management.patch.workflow.management.api.services;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.patch.workflow.management.api.repositories.WorkFlowRepository;
import com.branovia.os.OsName;

import java.util.List;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Reads the patching workflows (they are defined outside this server). */
@Service
public class WorkFlowService {

    @Autowired
    private WorkFlowRepository repository;

    /** Null when no workflow has the id. */
    @PermitAll
    @Transactional(readOnly = true)
    public WorkFlow read(Long id) {
        return id == null ? null : repository.findById(id).orElse(null);
    }

    @PermitAll
    @Transactional(readOnly = true)
    public List<WorkFlow> readAll() {
        return repository.findAll();
    }

    /** The first workflow (lowest id) of the OS family with that default flag, or null. */
    @PermitAll
    @Transactional(readOnly = true)
    public WorkFlow readByOsNameAndDefaultValue(OsName osName, boolean isDefault) {
        return repository.findByOsNameAndDefault(osName, isDefault).stream().findFirst().orElse(null);
    }
}
