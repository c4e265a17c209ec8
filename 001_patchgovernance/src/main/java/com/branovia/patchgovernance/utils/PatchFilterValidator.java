/*
 * Checks a parsed patch filter against existing data and decides what the logged-in user may do
 * with it. validate walks the field/operator map that PatchFilterParser left on the filter, adds
 * an error for each enum name, ID or name that does not exist, and derives a show-patches label
 * that it stores back into the same map under a synthetic key. resolveCanManageEntityState works
 * instead on the raw filter text: it pulls group and computer IDs out with a string scan, resolves
 * them to endpoint IDs and compares those with the user's endpoint scope. canManage turns that
 * state into true or a PermissionException.
 */
package com.branovia.patchgovernance.utils;

import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.filters.services.dto.SavedFilterForSmartGroupDto;
import com.branovia.model.AppUser;
import com.branovia.model.SavedFilterType;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.CanManageEntity;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PatchFilter;
import com.branovia.patchgovernance.entities.PatchFilterError;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.patchgovernance.services.ComputerGroupsService;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.patchgovernance.services.VulnerabilitiesParsersService;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;
import com.branovia.utils.CollectionUtil;
import com.branovia.utils.IntersectionResult;
import com.branovia.utils.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PatchFilterValidator {

    /**
     * Labels for the derived show-patches value, chosen in parseShowPatches and stored by validate
     * under the "_show_patches_key_" entry.
     */
    private static final String SHOW_PATCHES_INSTALLED = "Installed";
    private static final String SHOW_PATCHES_NEEDED = "Needed (not failed)";
    private static final String SHOW_PATCHES_FAILED = "Failed";
    private static final String SHOW_PATCHES_NOT_INSTALLED = "Not Installed";

    @Autowired
    private RemediationService remediationService;
    @Autowired
    private PgComputerService computerService;
    @Autowired
    private ComputerGroupsService groupsService;
    @Autowired
    private UpdatesService updatesService;
    @Autowired
    private VulnerabilitiesParsersService vulnerabilitiesParsersService;
    @Autowired
    private ScopeByServersUtil scopeByServersUtil;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private CollectionUtil collectionUtil;
    @Autowired
    private SavedFilterService savedFilterService;


    /**
     * Needs the filter's field values set beforehand, as PatchFilterParser.parse does; with none
     * it returns without adding errors. Only fields the search definition marks as needing
     * validation are checked, and errors go into the caller's set rather than being returned.
     */
    public void validate(PatchFilter patchFilter, Set<PatchFilterError> errors, EntitySearchDefinition<UpdatePatch> entitySearchDefinition) {
        Map<Pair<String, String>, List<Object>> fieldsValues = patchFilter.getFieldsValues();
        if (fieldsValues == null) {
            return;
        }
        String showPatches = null;
        for (Map.Entry<Pair<String, String>, List<Object>> entry : fieldsValues.entrySet()) {
            String key = entry.getKey().getFirst();
            if (entitySearchDefinition.needValidation(key)) {
                List<Object> values = entry.getValue();
                switch (key) {
                // Each case passes the operator from the key's second part; the check helpers skip
                // "$ne" entries, so a negated value is never reported as missing.
                case "endpointUpdateStatus": {
                    // Enum names are reported in input order, while the ID and name cases below
                    // sort theirs.
                    List<String> upStatErrs = checkEnumValues(values, EndpointUpdateStatus.values(), entry.getKey().getSec());
                    if (!upStatErrs.isEmpty()) {
                        errors.add(new PatchFilterError()
                                .setFilterName(key)
                                .setError("Endpoint update statuses with the following names do not exist: " + String.join(", ", upStatErrs)));
                    }
                    break;
                }
                case "approvalStatus": {
                    List<String> apprErrors = checkEnumValues(values, ApprovalStatus.values(), entry.getKey().getSec());
                    if (!apprErrors.isEmpty()) {
                        errors.add(new PatchFilterError()
                                .setFilterName(key)
                                .setError("Approval statuses with the following names do not exist: " + String.join(", ", apprErrors)));
                    }
                    break;
                }
                case "severity": {
                    List<String> sevErrors = checkEnumValues(values, UpdateSeverity.values(), entry.getKey().getSec());
                    if (!sevErrors.isEmpty()) {
                        errors.add(new PatchFilterError()
                                .setFilterName(key)
                                .setError("Severities with the following names do not exist: " + String.join(", ", sevErrors)));
                    }
                    break;
                }
                case "os": {
                    List<String> osErrors = checkEnumValues(values, OsName.values(), entry.getKey().getSec());
                    if (!osErrors.isEmpty()) {
                        errors.add(new PatchFilterError()
                                .setFilterName(key)
                                .setError("Operating systems with the following names do not exist: " + String.join(", ", osErrors)));
                    }
                    break;
                }
                case "computerId": {
                    // Sorting is on the strings, so IDs 10 and 9 are listed as "10, 9".
                    List<String> compErrs = validateIds(values, ids -> computerService.validateIdsExistForNonDeletedComputers(ids), entry.getKey().getSec());
                    if (!compErrs.isEmpty()) {
                        errors.add(new PatchFilterError()
                                .setFilterName(key)
                                .setError("Computers with the following IDs do not exist: " + compErrs.stream().sorted().collect(Collectors.joining(", "))));
                    }
                    break;
                }
                case "groupId": {
                    List<String> groupErrs = validateIds(values, ids -> groupsService.validateIdsExist(ids), entry.getKey().getSec());
                    if (!groupErrs.isEmpty()) {
                        errors.add(new PatchFilterError()
                                .setFilterName(key)
                                .setError("Computer groups with the following IDs do not exist: " + groupErrs.stream().sorted().collect(Collectors.joining(", "))));
                    }
                    break;
                }
                case "planId": {
                    List<String> planErrs = validateIds(values, ids -> remediationService.validateIdsExist(ids), entry.getKey().getSec());
                    if (!planErrs.isEmpty()) {
                        errors.add(new PatchFilterError()
                                .setFilterName(key)
                                .setError("Remediation plans with the following IDs do not exist: " + planErrs.stream().sorted().collect(Collectors.joining(", "))));
                    }
                    break;
                }
                case "product": {
                    List<String> prodErrs = validateStrings(values, strings -> updatesService.validateProductsExist(strings), entry.getKey().getSec());
                    if (!prodErrs.isEmpty()) {
                        errors.add(new PatchFilterError()
                                .setFilterName(key)
                                .setError("Products with the following names do not exist: " + prodErrs.stream().sorted().collect(Collectors.joining(", "))));
                    }
                    break;
                }
                case "vulnerabilitySource": {
                    // The lambda ignores the requested names and returns every known parser name;
                    // validateStrings removes those, leaving only unknown names, compared
                    // case-sensitively.
                    List<String> vpErrs = validateStrings(values, strings -> {
                        return vulnerabilitiesParsersService.getPgVulnerabilityParsers().keySet();
                    }, entry.getKey().getSec());
                    if (!vpErrs.isEmpty()) {
                        errors.add(new PatchFilterError()
                                .setFilterName(key)
                                .setError("Vulnerability parsers with the following names do not exist: " + vpErrs.stream().sorted().collect(Collectors.joining(", "))));
                    }
                    break;
                }
                case "endpointFailureReason": {
                    // Each endpointFailureReason entry overwrites showPatches, even with null, so
                    // with several operators on this field the last one iterated decides.
                    showPatches = parseShowPatches(patchFilter, values, entry);
                    break;
                }
                }
            }
        }
        // The synthetic entry is added only after the loop, because inserting into the map while
        // iterating its entry set would disturb that iteration.
        if (showPatches != null) {
            fieldsValues.put(new Pair<>("_show_patches_key_", null), Collections.singletonList(showPatches));
        }
    }

    /**
     * Never returns false: MANAGE or VIEW give true and every other state throws, so callers can
     * use it as a guard.
     */
    @Measure
    public boolean canManage(PatchFilter patchFilter) throws PermissionException {
        CanManageEntity canManageEntity = resolveCanManageEntityState(patchFilter);
        if ( canManageEntity == CanManageEntity.MANAGE || canManageEntity == CanManageEntity.VIEW) {
            return true;
        }
        throw new PermissionException("RBAC: access is denied for patch filter with ID=" + patchFilter.getId());
    }

    /**
     * Decision order: smart-group administrators first, then the creator, then scope through the
     * filter's endpoints. A null filter makes Validate.notNull throw a NullPointerException.
     */
    @Measure
    public CanManageEntity resolveCanManageEntityState(PatchFilter patchFilter) {
        Validate.notNull(patchFilter, "PatchFilter cannot be empty");
        AppUser user = authorizationService.readLoggedInUser();

        UserEndpointsScope userEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope(user);
        // Group IDs come from the raw filter text and only in the "$in" form getIds recognises; a
        // group given with another operator is not seen here.
        Set<Long> computerGroupIds = getIds(patchFilter.getFilters(), "\"groupId\"");
        if ( scopeByServersUtil.isSGAdmin(user) || userEndpointsScope.managesSmartGroups()) {
            // For these users access is denied only when the filter names a group belonging to
            // some private saved filter; otherwise they manage it. E.g. private groups [4, 9] and
            // filter groups {9} give FORBIDDEN.
            List<Long> privateComputerGroupIds = savedFilterService.search().stream()
                    .filter(dto ->  dto.getType() == SavedFilterType.PRIVATE)
                    .map(SavedFilterForSmartGroupDto::getComputerGroupIds)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            if (CollectionUtils.containsAny(privateComputerGroupIds, computerGroupIds)){
                return CanManageEntity.FORBIDDEN;
            }
            return CanManageEntity.MANAGE;
        }
        // The creator manages the filter whatever its scope; the match relies on AppUser.equals.
        if (user.equals(patchFilter.getCreatedBy())) {
            return CanManageEntity.MANAGE;
        }
        // A filter whose text names neither groupId nor computerId counts as unscoped, so past
        // this point only administrators and the creator could have been allowed.
        if (!filterHasScope(patchFilter) ) {
            return CanManageEntity.FORBIDDEN;
        }

        if (userEndpointsScope.isForbidden()) {
            return CanManageEntity.FORBIDDEN;
        }
        Set<Long> computerIds = getIds(patchFilter.getFilters(), "\"computerId\"");
        Set<Long> epids;

        // Computer IDs take precedence, and groups are used only when no computer ID was found.
        // With neither in "$in" form the filter is forbidden even though filterHasScope passed.
        if (computerIds.isEmpty()) {
            if(computerGroupIds.isEmpty()) {
                return  CanManageEntity.FORBIDDEN;
            }
            epids = groupsService.getEndpointIdsByGroupIds(computerGroupIds);
        } else {
            epids = computerService.getEndpointServersIdsByCompIds(computerIds);
        }

        if (epids.isEmpty()) {
            return CanManageEntity.FORBIDDEN;
        }
        // The filter's endpoints go first and the user's scope second;
        // resolveManageEntityByIntersection reads the result in that order.
        return resolveManageEntityByIntersection(epids, userEndpointsScope.getEpIds());
}

    /**
     * Any IntersectionResult other than the four listed falls to FORBIDDEN.
     */
    private <E> CanManageEntity resolveManageEntityByIntersection(Set<E> base, Set<E> check) {
        IntersectionResult intersectionResult = collectionUtil.getIntersectionResult(base, check);
        switch (intersectionResult) {
            case INCLUDING:
            case EQUAL:
                return CanManageEntity.MANAGE;

            case INTERSECT:
            case INCLUDED:
                return CanManageEntity.VIEW;
            default:
                return CanManageEntity.FORBIDDEN;
        }
    }

    /**
     * Returns a label only when endpointFailureReason has exactly one value and it is JSON null;
     * the label then depends on the operator and on one companion entry elsewhere in the field
     * map. Any other operator or value list gives null.
     */
    private String parseShowPatches(PatchFilter patchFilter, List<Object> values, Map.Entry<Pair<String, String>, List<Object>> entry) {
        String showPatches = null;
        if (values.size() == 1 && values.get(0) == null) {
            switch (entry.getKey().getSec()) {
            // Stops at the first entry for installedCount, notInstalledCount or
            // endpointUpdateStatus, whether or not it sets a label, so map order decides which one
            // counts when several are present.
            case "$eq": { // Installed or Needed (not failed)
                Set<Map.Entry<Pair<String, String>, List<Object>>> entrySet = patchFilter.getFieldsValues().entrySet();
                boolean eqfound = false;
                for (Map.Entry<Pair<String, String>, List<Object>> e : entrySet) {
                    String k = e.getKey().getFirst();
                    switch (k) {
                    case "installedCount":
                    case "notInstalledCount": {
                        eqfound = true;
                        if ("$gt".equals(e.getKey().getSec())) {
                            List<Object> vs = e.getValue();
                            // Compared as text, so the parser's "0" for a JSON 0 matches. E.g.
                            // installedCount $gt 0 gives Installed and notInstalledCount $gt 0
                            // gives Needed (not failed).
                            if (vs.size() == 1 && vs.get(0) != null && "0".equals(vs.get(0).toString())) {
                                showPatches = "installedCount".equals(k) ? SHOW_PATCHES_INSTALLED : SHOW_PATCHES_NEEDED;
                            }
                        }
                        break;
                    }
                    case "endpointUpdateStatus": {
                        eqfound = true;
                        if ("$eq".equals(e.getKey().getSec())) {
                            List<Object> vs = e.getValue();
                            if (vs.size() == 1 && vs.get(0) != null) {
                                // Case-insensitive against the enum names, so "Installed" and
                                // "INSTALLED" both match; the inner breaks leave only the switch,
                                // and eqfound then ends the scan.
                                String s = vs.get(0).toString().toLowerCase();
                                if (EndpointUpdateStatus.INSTALLED.name().toLowerCase().equals(s)) {
                                    showPatches = SHOW_PATCHES_INSTALLED;
                                    break;
                                }
                                if (EndpointUpdateStatus.MISSING.name().toLowerCase().equals(s)) {
                                    showPatches = SHOW_PATCHES_NEEDED;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    }
                    if (eqfound) {
                        break;
                    }
                }
                break;
            }
            // Only notInstalledCount and endpointUpdateStatus count here; installedCount is not
            // looked at.
            case "$ne": { // Not Installed, Failed or null
                boolean nefound = false;
                Set<Map.Entry<Pair<String, String>, List<Object>>> entrySet = patchFilter.getFieldsValues().entrySet();
                for (Map.Entry<Pair<String, String>, List<Object>> e : entrySet) {
                    String k = e.getKey().getFirst();
                    switch (k) {
                    case "notInstalledCount": {
                        nefound = true;
                        if ("$gt".equals(e.getKey().getSec())) {
                            List<Object> vs = e.getValue();
                            if (vs.size() == 1 && vs.get(0) != null && "0".equals(vs.get(0).toString())) {
                                showPatches = SHOW_PATCHES_NOT_INSTALLED;
                            }
                        }
                        break;
                    }
                    case "endpointUpdateStatus": {
                        nefound = true;
                        if ("$eq".equals(e.getKey().getSec())) {
                            List<Object> vs = e.getValue();
                            if (vs.size() == 1 && vs.get(0) != null) {
                                String s = vs.get(0).toString().toLowerCase();
                                if (EndpointUpdateStatus.MISSING.name().toLowerCase().equals(s)) {
                                    showPatches = SHOW_PATCHES_NOT_INSTALLED;
                                }
                            }
                        }
                        break;
                    }
                    }
                    if (nefound) {
                        break;
                    }
                }
                // With no such companion entry the label is Failed; if one was found but did not
                // match, the result stays null.
                if (!nefound) {
                    showPatches = SHOW_PATCHES_FAILED;
                }
                break;
            }
            }
        }
        return showPatches;
    }

    /**
     * Null values are reported as "null", the rest are sent as text to func, and any not in the
     * returned set are reported. E.g. ["A", null, "B"] with func returning {"A"} gives ["null",
     * "B"]. func is not called when no non-null value remains.
     */
    private List<String> validateStrings(List<Object> values, Function<List<String>, Set<String>> func, String sec) {
        if ("$ne".equals(sec)) {
            return Collections.emptyList();
        }
        List<String> errors = new LinkedList<>();
        List<String> validStrings = new LinkedList<>();
        values.forEach(o -> {
            if (o == null) {
                errors.add("null");
            } else {
                validStrings.add(o.toString());
            }
        });
        if (!validStrings.isEmpty()) {
            Set<String> existingStrings = func.apply(validStrings);
            // removeAll drops every copy of an existing name, so duplicates of a valid name are
            // not reported.
            validStrings.removeAll(existingStrings);
            errors.addAll(validStrings);
        }
        return errors;
    }

    /**
     * Same shape as validateStrings, for numeric IDs: unparsable entries are reported verbatim,
     * then IDs func does not confirm are appended. E.g. ["5", "x", "7"] with existing {5} gives
     * ["x", "7"].
     */
    private List<String> validateIds(List<Object> values, Function<List<Long>, Set<Long>> func, String sec) {
        if ("$ne".equals(sec)) {
            return Collections.emptyList();
        }
        ResultHolder holder = parseIds(values);
        if (!holder.ids.isEmpty()) {
            Set<Long> existingIds = func.apply(holder.ids);
            holder.ids.removeAll(existingIds);
            for (Long id : holder.ids) {
                holder.errorObj.add(id.toString());
            }
        }
        return holder.errorObj;
    }

    /**
     * Matches names case-insensitively, so "installed" and "Installed" both match
     * EndpointUpdateStatus.INSTALLED. Any non-String value is reported; a null value is added as
     * null, which String.join in validate prints as "null".
     */
    private <T extends Enum<T>> List<String> checkEnumValues(List<Object> values, Enum<T>[] enumValues, String sec) {
        if ("$ne".equals(sec)) {
            return Collections.emptyList();
        }
        List<String> errors = new LinkedList<>();
        Set<String> enumNames = new HashSet<>();
        for (Enum<T> en : enumValues) {
            enumNames.add(en.name().toLowerCase());
        }
        for (Object value : values) {
            if (!(value instanceof String) || !enumNames.contains(((String) value).toLowerCase())) {
                errors.add(value == null ? null : value.toString());
            }
        }
        return errors;
    }

    /**
     * Accepts Long values as they are and parses String values, the form the parser produces; any
     * other type, or null, is reported as text. A null or empty list gives an empty holder.
     */
    private ResultHolder parseIds(List<Object> objects) {
        ResultHolder holder = new ResultHolder();
        if (objects == null || objects.isEmpty()) {
            return holder;
        }
        for (Object obj : objects) {
            if (obj instanceof Long) {
                holder.ids.add((Long) obj);
            } else if (obj instanceof String) {
                try {
                    holder.ids.add(Long.parseLong((String) obj));
                } catch (NumberFormatException e) {
                    holder.errorObj.add((String) obj);
                }
            } else {
                holder.errorObj.add(obj == null ? "null" : obj.toString());
            }
        }
        return holder;
    }

    /**
     * Result of parseIds: IDs still to look up and texts already known to be invalid; validateIds
     * removes confirmed IDs from ids and appends the rest to errorObj.
     */
    private static class ResultHolder {
        private final List<Long> ids = new LinkedList<>();
        private final List<String> errorObj = new LinkedList<>();
    }

    /**
     * Plain text scan of the first match only. It needs the exact form "<name>":{"$in":[ with no
     * spaces. For example, [3,7] and [3, 7] both give {3, 7}, because each value is trimmed
     * before parsing.
     */
    private Set<Long> getIds(String filters, String filterName) {
        if (filters == null) {
            return Collections.emptySet();
        }
        // filterName arrives already quoted, so "\"groupId\"" makes the prefix "groupId":{"$in":[
        // .
        String prefix = filterName+":{\"$in\":[";
        int start = filters.indexOf(prefix);
        if(start == -1){
            return Collections.emptySet();
        }
        start = start + prefix.length();
        int end = filters.indexOf("]", start);
        if(end == -1) {
            return Collections.emptySet();
        }
        String sub = filters.substring(start, end);
        String[] split = sub.split(",");
        Set<Long> set = new HashSet<>();
        // Non-numeric items are skipped silently; a quoted item such as "3" keeps its quotes and
        // is skipped too, so [3,"x",7] gives {3, 7}.
        for (String s : split) {
            try {
                set.add(Long.parseLong(s.trim()));
            } catch (NumberFormatException e){
                //ignore
            }
        }
        return set;
    }

    /**
     * A plain substring check on the raw text for either quoted field name, not on the parsed map;
     * null or empty text counts as unscoped.
     */
    private boolean filterHasScope(PatchFilter patchFilter) {
        Validate.notNull(patchFilter, "PatchFilter cannot be empty");
        String filters = patchFilter.getFilters();
        if (filters == null || filters.isEmpty()) {
            return false;
        }
        return filters.contains("\"groupId\"") || filters.contains("\"computerId\"");
    }
}
