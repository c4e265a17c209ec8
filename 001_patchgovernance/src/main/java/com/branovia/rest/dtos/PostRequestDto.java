package com.branovia.rest.dtos;

import lombok.Data;

/**
 * Body of a list search sent by POST: the paging and the query with its sub-query.
 */
@Data
public class PostRequestDto {
    private PageRequestDto pageRequest = new PageRequestDto();
    private String query = "{}";
    private String subQuery = "{}";
}
