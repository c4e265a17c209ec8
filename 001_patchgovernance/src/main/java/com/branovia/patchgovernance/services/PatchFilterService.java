/*
 * Declares create, read, update, delete and search of patch filters, with most calls declaring
 * PermissionException. It also declares a lookup of the patch limitation rules for each filter and
 * a check of whether a filter can be managed.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.CanManageEntity;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.pg.patchlimit.entities.PatchLimitationRule;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import java.util.Collection;
import java.util.Map;

public interface PatchFilterService {

    PatchFilter create(PatchFilter patchFilter) throws PermissionException;
    PatchFilter update(PatchFilter patchFilter) throws PermissionException;
    SearchResult<PatchFilter> search(JsonQuery query);
    PatchFilter read(Long id) throws PermissionException;
    void delete(Long id) throws PermissionException;
    PatchFilter validateAndUpdate(PatchFilter patchFilter, boolean persist) throws PermissionException;
    /**
     * Returns the rules grouped under each of the given filters.
     */
    Map<PatchFilter, Collection<PatchLimitationRule>> getPatchLimitationRules(Collection<PatchFilter> patchFilters);
    CanManageEntity resolveCanManageEntityState(PatchFilter patchFilter);
    /**
     * Declares no PermissionException, unlike create and update.
     */
    PatchFilter saveUnconditionally(PatchFilter patchFilter);
}
