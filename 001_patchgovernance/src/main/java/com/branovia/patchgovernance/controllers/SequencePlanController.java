/*
 * REST endpoints for listing, reading, creating, updating, activating, cancelling and deleting
 * sequence plans, and for approving the current plan in a sequence. Each handler hands the work to
 * SequencePlanService, and SequencePlanConverter translates between DTOs and entities in both
 * directions.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.SequencePlanDto;
import com.branovia.patchgovernance.entities.SequencePlan;
import com.branovia.patchgovernance.services.SequencePlanService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/experimental/patch-governance/sequences")
public class SequencePlanController {
    @Autowired
    private SequencePlanService service;
    @Autowired
    private SequencePlanConverter converter;

    /**
     * toDtoList drops any sequence in which the logged-in user can view none of the remediation
     * plans.
     */
    @GetMapping()
    public List<SequencePlanDto> getSequences() {
        List<SequencePlan> all = service.getAll();
        return converter.toDtoList(all);
    }

    @GetMapping("/{id}")
    public SequencePlanDto getOne(@PathVariable Long id) {
        return converter.toDto(service.getById(id));
    }

    /**
     * Responds 201 with a DTO built from the entity the service returns, not from the request
     * body; while the entity is built, a PermissionException from a plan lookup comes out wrapped
     * in a RuntimeException.
     */
    @PostMapping
    public ResponseEntity<SequencePlanDto> createSequence(@RequestBody SequencePlanDto dto) throws PermissionException {
        SequencePlan sequencePlan = converter.toEntity(dto);
        SequencePlan saved = service.createSequencePlan(sequencePlan);
        return new ResponseEntity(converter.toDto(saved), HttpStatus.CREATED);
    }

    @PatchMapping("/{id}/activate")
    public void activateSequence(@PathVariable Long id) {
        service.activateSequence(id);
    }

    /**
     * onCompletion is a required query parameter and is passed through unchanged.
     */
    @PatchMapping("/{id}/cancel")
    public void cancelSequence(@PathVariable Long id, @RequestParam Boolean onCompletion) {
        service.cancelSequence(id, onCompletion);
    }

    @DeleteMapping("/{id}")
    public void deleteSequence(@PathVariable Long id) {
        service.deleteSequence(id);
    }

    @PatchMapping("/{id}/approve-current")
    public void approveCurrentPlanInSequence(@PathVariable Long id) {
        service.approveCurrent(id);
    }

    /**
     * The target comes from the path id; toEntity never copies an id from the body.
     */
    @PutMapping("/{id}")
    public void updateSequence(@RequestBody SequencePlanDto dto, @PathVariable Long id) throws PermissionException {
        SequencePlan sequencePlan = converter.toEntity(dto);
        service.updateSequencePlan(id, sequencePlan);
    }
}
