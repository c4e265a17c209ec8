/*
 * Runs a CVE query through the query engine and returns a page of distinct CVE names built from
 * the results. The query can optionally be narrowed to CVEs that are linked to a patch.
 */
package com.branovia.patchgovernance.services;

import com.branovia.dtos.PageDto;
import com.branovia.patchgovernance.entities.CVE;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.rest.converters.PageConverter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CveServiceImpl implements CveService {

    private static final Long DEFAULT_LIMIT_SIZE = 100L;

    @Autowired
    private QueryEngineService queryEngineService;

    @Autowired
    private PageConverter pageConverter;

    @Override
    public PageDto<String> search(JsonQuery jsonQuery, Integer limit, boolean onlyAssignedToUpdatePatch) {
        if(onlyAssignedToUpdatePatch) {
            // This changes the caller's jsonQuery filter in place by adding a condition that
            // patchId is not null.
            jsonQuery.getFilter().addSubQueries("{\"patchId\":{\"$ne\":null}}");
        }
        SearchResult<CVE> cveSearchResult = queryEngineService.executeQuery(CVE.class, jsonQuery);
        // Duplicates are removed after the query, within the returned results. A limit of -1 means
        // 100, and any other value is used as given. A null limit throws when it is unboxed for
        // the comparison.
        List<String> cveNames = pageConverter.getContent(cveSearchResult.getResults(), CVE::getName).stream()
                .distinct().limit(limit == -1 ? DEFAULT_LIMIT_SIZE : limit)
                .collect(Collectors.toList());

        return pageConverter.toDtoWithContent(cveSearchResult, cveNames);
    }
}
