/*
 * Declares a paged search that returns CVE names as strings; the limit is a boxed Integer, so a
 * caller may pass null.
 */
package com.branovia.patchgovernance.services;

import com.branovia.dtos.PageDto;
import com.branovia.queryengine.entities.JsonQuery;

public interface CveService {

    PageDto<String> search(JsonQuery jsonQuery, Integer limit, boolean onlyAssignedToUpdatePatch);
}
