package com.branovia.patchgovernance.controllers;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.dtos.PageDto;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.PatchFilterDto;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.services.PatchFilterService;
import com.branovia.patchgovernance.utils.UniqueConstraintViolationHelper;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.converters.PageConverter;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Patch Filter administration.
 */
@RestController
@RequestMapping(value = "/experimental/patch-governance/patch-filters", produces = MediaType.APPLICATION_JSON_VALUE)
public final class PatchFilterController {

    private static final String DEFAULT_SORT = "name:asc";

    private static final String WITH_ID = "/{id}";

    /**
     * Spring ranks literal segments above path variables, so GET /validation reaches the
     * validation endpoint and "validation" is never bound as an {id}.
     */
    private static final String VALIDATE = "/validation";

    private static final String VALIDATE_WITH_ID = "/validation/{id}";


    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private PatchFilterService patchFilterService;

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    @Autowired
    private PageConverter pageConverter;

    @Autowired
    private PatchFilterConverter patchFilterConverter;

    @Autowired
    private UniqueConstraintViolationHelper uniqueConstraintViolationHelper;

    @Autowired
    private TransactionalExecutor txExecutor;

    /**
     * Returns a page of Patch Filters.
     *
     * @param pageRequest page request
     * @param query       query
     * @return List of Patch Filters
     */
    @RequestMapping(value = "", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public PageDto<PatchFilterDto> getPatchFilters(
            final PageRequestDto pageRequest,
            @RequestParam(defaultValue = "{}", required = false) final String query,
            @RequestParam(defaultValue = "{}", required = false) final String subQuery
    ) {
        // Limitation rules for the whole page come from one service call. The map is keyed by
        // PatchFilter, so its keys must match the entities later passed to the converter.
        final SearchResult<PatchFilter> searchResult = getPatchFiltersSearchResult(pageRequest, query, subQuery);
        final Map<PatchFilter, Collection<PatchLimitationRule>> patchLimitationRules =
                patchFilterService.getPatchLimitationRules(searchResult.getResults());
        return pageConverter.toDto(searchResult, from -> patchFilterConverter.toDto(from, patchLimitationRules));
    }

    /**
     * Returns a page of Patch Filters.
     * Also validates the patch filter.
     *
     * @param pageRequest page request
     * @param query       query
     * @return List of Patch Filters
     */
    @RequestMapping(value = VALIDATE, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public PageDto<PatchFilterDto> getPatchFiltersWithValidation(
            final PageRequestDto pageRequest,
            @RequestParam(defaultValue = "{}", required = false) final String query,
            @RequestParam(defaultValue = "{}", required = false) final String subQuery
    ) {
        // The search, the per-filter validation and the rule lookup all run inside one txExecutor
        // invocation. This keeps the updates from validateAndUpdate in the same unit of work as
        // the reads that follow.
        return txExecutor.invoke(() -> {
            final SearchResult<PatchFilter> searchResult = getPatchFiltersSearchResult(pageRequest, query, subQuery);
            final List<PatchFilter> results = new ArrayList<>();
            for (PatchFilter f: searchResult.getResults()) {
                // The instance returned by validateAndUpdate replaces the search result. The rules
                // map and the DTOs are both built from these returned instances, so the map
                // lookups use the same objects.
                PatchFilter patchFilter = patchFilterService.validateAndUpdate(f, true);
                results.add(patchFilter);
            }
            final Map<PatchFilter, Collection<PatchLimitationRule>> patchLimitationRules =
                    patchFilterService.getPatchLimitationRules(results);
            // This keeps the paging data of searchResult but substitutes the validated entities as
            // content, in the original result order.
            return pageConverter.toDtoWithContent(
                    searchResult,
                    results.stream()
                            .map(from -> patchFilterConverter.toDto(from, patchLimitationRules))
                            .collect(Collectors.toList())
            );
        });
    }

    private SearchResult<PatchFilter> getPatchFiltersSearchResult(
            final PageRequestDto pageRequest,
            final String query,
            final String subQuery
    ) {
        // The default sort must be set before conversion because toJsonQuery reads the sort from
        // pageRequest.
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_SORT);
        }
        final JsonQuery jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
        // The sub query is added to the filter of the parsed query, so it narrows that query's
        // results.
        if (subQuery != null) {
            jsonQuery.getFilter().addSubQueries(subQuery);
        }
        return patchFilterService.search(jsonQuery);
    }

    /**
     * Creates a Patch Filter.
     *
     * @param patchFilterDto Patch Filter
     * @return Patch Filter
     * @throws PermissionException user does not have the appropriate permission to perform the action
     */
    @RequestMapping(value = "", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<PatchFilterDto> createPatchFilter(@RequestBody final PatchFilterDto patchFilterDto)
            throws PermissionException {
        final PatchFilter patchFilter = patchFilterConverter.toEntity(patchFilterDto);
        final PatchFilter persisted;
        // Any failure is logged first. A unique constraint violation becomes an
        // IllegalStateException naming the duplicate filter name. Anything else is rethrown
        // unchanged, and the precise rethrow lets only PermissionException or unchecked exceptions
        // escape.
        try {
            persisted = patchFilterService.create(patchFilter);
        } catch (final Exception e) {
            logger.error("Cannot create Patch Filter {}", patchFilter, e);
            if (uniqueConstraintViolationHelper.isUniqueConstraintViolationException(e)) {
                throw new IllegalStateException("Patch filter with name '" + patchFilter.getName() + "' already exists", e);
            } else {
                // Not a unique constraint violation issue, just throw exception
                throw e;
            }
        }
        // A null rules map is passed, so a newly created filter's response never lists limitation
        // rule names.
        return new ResponseEntity<>(patchFilterConverter.toDto(persisted, null), HttpStatus.CREATED);
    }

    /**
     * Updates a Patch Filter.
     *
     * @param id             Patch Filter ID
     * @param patchFilterDto Patch Filter
     * @return Patch Filter
     * @throws PermissionException user does not have the appropriate permission to perform the action
     */
    @RequestMapping(value = WITH_ID, method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<PatchFilterDto> updatePatchFilter(
        @PathVariable final Long id,
        @RequestBody final PatchFilterDto patchFilterDto
    ) throws PermissionException {
        // The path id overrides any id in the request body, so the update always targets the
        // filter named in the URL.
        patchFilterDto.setId(id);
        final PatchFilter patchFilter = patchFilterConverter.toEntity(patchFilterDto);
        final PatchFilter persisted;
        try {
            persisted = patchFilterService.update(patchFilter);
        } catch (final Exception e) {
            logger.error("Cannot update Patch Filter {}", patchFilter, e);
            if (uniqueConstraintViolationHelper.isUniqueConstraintViolationException(e)) {
                throw new IllegalStateException("Patch filter with name '" + patchFilter.getName() + "' already exists", e);
            } else {
                // Not a unique constraint violation issue, just throw exception
                throw e;
            }
        }
        // Rules are fetched for the request entity, while the DTO looks them up using the
        // persisted entity. Rule names appear only when these two count as equal map keys.
        return new ResponseEntity<>(
                patchFilterConverter.toDto(persisted, patchFilterService.getPatchLimitationRules(Collections.singletonList(patchFilter))),
                HttpStatus.OK
        );
    }

    /**
     * Returns a Patch Filter.
     *
     * @param id Patch Filter ID
     * @return Patch Filter
     * @throws PermissionException user does not have the appropriate permission to perform the action
     */
    @RequestMapping(value = WITH_ID, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<PatchFilterDto> getPatchFilter(@PathVariable final Long id) throws PermissionException {
        final PatchFilter patchFilter = patchFilterService.read(id);
        return new ResponseEntity<>(
                patchFilterConverter.toDto(patchFilter, patchFilterService.getPatchLimitationRules(Collections.singletonList(patchFilter))),
                HttpStatus.OK
        );
    }

    /**
     * Validate and returns a Patch Filter.
     *
     * @param id Patch Filter ID
     * @return Patch Filter
     * @throws PermissionException user does not have the appropriate permission to perform the action
     */
    @RequestMapping(value = VALIDATE_WITH_ID, method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<PatchFilterDto> getPatchFilterWithValidation(@PathVariable final Long id) throws PermissionException {
        PatchFilter patchFilter = patchFilterService.read(id);
        // The returned instance replaces the one read. The same true flag is used as in the list
        // validation endpoint.
        patchFilter = patchFilterService.validateAndUpdate(patchFilter, true);
        return new ResponseEntity<>(
                patchFilterConverter.toDto(patchFilter, patchFilterService.getPatchLimitationRules(Collections.singletonList(patchFilter))),
                HttpStatus.OK
        );
    }

    /**
     * Deletes a Patch Filter.
     *
     * @param id Patch Filter ID
     * @return confirmation message
     * @throws PermissionException user does not have the appropriate permission to perform the action
     */
    @RequestMapping(value = WITH_ID, method = RequestMethod.DELETE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> deletePatchFilter(@PathVariable final Long id) throws PermissionException {
        // The id is echoed in the confirmation text, and %d formats the Long value.
        patchFilterService.delete(id);
        return new ResponseEntity<>(
            String.format("The Patch Filter with ID %d was deleted", id),
            HttpStatus.OK
        );
    }

}
