/*
 * Serves a GET endpoint that returns a page of CVE name strings. The page request, the query JSON
 * and the optional sub-query JSON are merged into one JsonQuery, which is passed to the CVE
 * service along with the page size. The merge step writes a default sort into the caller's page
 * request before the converter reads it, so the sort is already set when the query is built.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.annotations.performance.Measure;
import com.branovia.dtos.PageDto;
import com.branovia.patchgovernance.services.CveService;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.rest.converters.JsonQueryConverter;
import com.branovia.rest.dtos.PageRequestDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * CVE Controller.
 */
@RestController
@RequestMapping(value = "/experimental/patch-governance")
public class CveController {

    /**
     * Applied only when the page request carries no sort, ordering results by name ascending.
     */
    private static final String DEFAULT_CVE_SORT = "name:asc";

    @Autowired
    private JsonQueryConverter jsonQueryConverter;

    @Autowired
    private CveService cveService;

    /**
     * Returns list of CVE's related to Patch-Governance.
     *
     * @param pageRequest page request
     * @param query       query
     * @param subQuery    sub query
     * @return page of CVE names
     */
    @GetMapping(value = "cves")
    @Measure
    public PageDto<String> readPgUpdateCvePage(
            final PageRequestDto pageRequest,
            @RequestParam(defaultValue = "{}", required = false) final String query,
            @RequestParam(defaultValue = "{}", required = false) final String subQuery
    ) {
        // The page request's size is also passed to the search separately.
        final var jsonQuery = normalizeJsonQuery(pageRequest, query, subQuery);
        // The third argument is fixed to true for every call from this endpoint.
        return cveService.search(jsonQuery, pageRequest.getSize(), true);
    }

    /**
     * Mutates pageRequest, which must be non-null, and returns a query built from it.
     */
    private JsonQuery normalizeJsonQuery(final PageRequestDto pageRequest, final String query, final String subQuery) {
        // This must run before toJsonQuery so that the converter sees the default sort.
        if (pageRequest.getSort() == null) {
            pageRequest.setSort(DEFAULT_CVE_SORT);
        }

        final var jsonQuery = jsonQueryConverter.toJsonQuery(pageRequest, query);
        // Because of the "{}" request default, an absent sub-query still arrives as "{}" and is
        // added here; only a null value is skipped.
        if (subQuery != null) {
            jsonQuery.getFilter().addSubQueries(subQuery);
        }
        return jsonQuery;
    }

}
