package com.branovia.rest.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Paging of a list route, bound from the page, size and sort request parameters. page counts from
 * 0; a size of zero or less means all rows; sort is "field:asc|desc", several joined by commas.
 */
@Data
@Accessors(chain = true)
public class PageRequestDto {
    private int page = 0;
    private int size = -1;
    private String sort;

    public String getSortAsString() {
        return sort;
    }
}
