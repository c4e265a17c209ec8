package com.branovia.pg.patchlimit;

import com.branovia.rest.dtos.PageRequestDto;

import java.util.regex.Pattern;

import lombok.Getter;

/**
 * Adapts a compliance search to the compliance type: "overall" compliance counts every missing
 * patch, ignored ones included, so the not-installed count field of the query, the sub-query and
 * the page sort is replaced by its limited form. Other types leave them as they are.
 */
@Getter
public class OverallComplianceConverter {

    public static final String OVERALL = "overall";

    private static final Pattern NOT_INSTALLED_COUNT = Pattern.compile("\\bnotInstalledCount\\b");
    private static final String NOT_INSTALLED_LIMITED_COUNT = "notInstalledLimitedCount";

    private String query;

    private String subQuery;

    /** Returns whether the compliance is overall; the converted queries are then in getQuery/getSubQuery. */
    public boolean convert(String compliance, PageRequestDto pageRequest, String query, String subQuery) {
        final boolean overall = OVERALL.equals(compliance);
        this.query = overall ? replace(query) : query;
        this.subQuery = overall ? replace(subQuery) : subQuery;
        if (overall && pageRequest != null && pageRequest.getSortAsString() != null) {
            pageRequest.setSort(replace(pageRequest.getSortAsString()));
        }
        return overall;
    }

    private static String replace(String text) {
        return text == null ? null : NOT_INSTALLED_COUNT.matcher(text).replaceAll(NOT_INSTALLED_LIMITED_COUNT);
    }
}
