/*
 * Declares the query keys for UpdatePatch and adds helpers that work on raw JSON query text. The
 * helpers label filter keys for display, list which keys need validation, rewrite the
 * releasedBefore and releasedInTheLast placeholders, and read plan ids from a planId $in list.
 * transformQuery replaces each placeholder condition with an absolute releaseDate bound in epoch
 * milliseconds, or drops the condition when its day count is zero or less. The string helpers rely
 * on the compact layout "key":{"$op":value} with no spaces.
 */
package com.branovia.patchgovernance;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PgUpdateSearchDefinition implements EntitySearchDefinition<UpdatePatch> {
    /**
     * Matches every update whose managed flag is true, using the managed boolean key registered in
     * define.
     */
    public static final String MANAGED_PATCHES_QUERY = "{\"$and\":[{\"managed\":{\"$eq\":true}}]}";
    /**
     * The two placeholder names are also the strings transformQuery searches for, and RELEASE_DATE
     * is the key they become, so all three must stay equal to the keys in define.
     */
    private static final String RELEASED_IN_THE_LAST = "releasedInTheLast";
    private static final String RELEASED_BEFORE = "releasedBefore";
    private static final String RELEASE_DATE = "releaseDate";
    private static final String PLAN_ID = "planId";

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // notInstalledCount, notInstalledLimitedCount, installedCount and endpointUpdateStatus all
        // read computerStatuses.status as an EndpointUpdateStatus enum. Unlike the other counts,
        // they filter on per-computer statuses rather than stored integers.
        builder
                .addLongField("id", "id")
                .addStringField("updateUid", "updateUid")
                .addIntegerField("article", "kbArticles.kbArticle")
                .addStringField("title", "title")
                .addStringField("uidPlusTitle", "uidPlusTitle")
                .addEnumField("os", "osList.name", OsName.class)
                .addStringField("product", "products.name")
                .addStringField("category", "category")
                .addEnumField("approvalStatus", "approvalStatus", ApprovalStatus.class)
                .addEnumField("severity", "severity", UpdateSeverity.class)
                .addIntegerField("cvss", "score")
                .addDateField("releaseDate", "creationTime")
                .addDateField("arrivalDate", "arrivalTime")
                .addIntegerField("unknownCount", "unknownCount")
                .addIntegerField("notApplicableCount", "notApplicableCount")
                .addEnumField("notInstalledCount", "computerStatuses.status", EndpointUpdateStatus.class)
                .addEnumField("notInstalledLimitedCount", "computerStatuses.status", EndpointUpdateStatus.class)
                .addIntegerField("downloadedCount", "downloadedCount")
                .addEnumField("installedCount", "computerStatuses.status", EndpointUpdateStatus.class)
                .addIntegerField("installedPendingRebootCount", "installedPendingRebootCount")
                .addEnumField("originType", "origins.type", OriginType.class)
                .addStringField("computerName", "computerStatuses.computer.endpointName")
                .addStringField("group", "computerStatuses.computer.groups.group.name")
                .addLongField("computerId", "computerStatuses.computer.id")
                .addLongField("groupId", "computerStatuses.computer.groups.group.id")
                .addLongField("planId", "remediationPlanStatuses.remediationPlan.id")
                .addStringField("endpointFailureReason", "computerStatuses.failureReason")
                .addEnumField("endpointUpdateStatus", "computerStatuses.status", EndpointUpdateStatus.class)
                .addStringField("vulnerabilitySource", "computerStatuses.parsers.name")
                .addBooleanField("managed", "managed")
                .addBooleanField("visible", "visible")
                // Placeholders, rewritten into releaseDate conditions by transformQuery
                .addDumbField("releasedBefore", RELEASED_BEFORE)
                .addDumbField("releasedInTheLast", RELEASED_IN_THE_LAST)
                .addLongField("endpointId", "computerStatuses.computer.endpointServer.id")
                .addStringField("cve", "cves.name")
        ;
    }

    // A mapping from field -> human-readable name
    public String getUIFilterForKey(String key, String hint) {
        // A null or empty key gets an empty label instead of the "(Inner)" fallback.
        if (key == null || key.isEmpty())
            return "";

        switch (key) {
            case "groupId":
                return "Computer Group";
            case "computerId":
                return "Endpoint Name";
            case "releaseDate":
                // releaseDate is labelled by operator: $gte is the lower bound, and any other
                // hint, such as $lt, is the upper bound.
                return "$gte".equals(hint) ? "From Date" : "To Date";
            case "severity":
                return "Severity";
            case "os":
                return "Operating System";
            case "category":
                return "Category";
            case "approvalStatus":
                return "Approval Status";
            case "planId":
                return "Remediation Plan";
            case "title":
            case "updateUid":
                // title and updateUid share one label pair. Only $not_like_nocase counts as an
                // exclusion, and every other hint is an include.
                return "$not_like_nocase".equals(hint) ? "Search Exclude" : "Search Include";
            case "vulnerabilitySource":
                return "Vulnerability";
            case "product":
                return "Product";
            case "endpointUpdateStatus":
            case "endpointFailureReason":
            case "installedCount":
            case "notInstalledCount":
                return "Show Patches";
            default:
                // Unlisted keys, including the release placeholders, get the key with an "(Inner)"
                // suffix. For example, cvss gives "cvss (Inner)".
                return key + " (Inner)";
        }
    }

    // Fields that need validation
    @Override
    public boolean needValidation(String key) {
        if (key == null)
            return false;

        // Only the ten listed keys return true. Any other key, including one newly added to
        // define, falls through to false unless it is added here as well.
        switch (key) {
            case "groupId":
            case "computerId":
            case "os":
            case "severity":
            case "approvalStatus":
            case "planId":
            case "vulnerabilitySource":
            case "product":
            case "endpointUpdateStatus":
            case "endpointFailureReason":
                return true;
        }

        return false;
    }

    /**
     * Each placeholder is handled once, at its first occurrence. releasedBefore is rewritten
     * first, and the position of releasedInTheLast is looked up only afterwards because that
     * rewrite changes the string's length.
     */
    public String transformQuery(String query) {
        if (query == null || query.isEmpty())
            return query;

        int releasedBeforeInd = query.indexOf(RELEASED_BEFORE);
        if (releasedBeforeInd >= 0)
            query = transform(query, releasedBeforeInd, true);

        int releasedInTheLastInd = query.indexOf(RELEASED_IN_THE_LAST);
        if (releasedInTheLastInd >= 0)
            query = transform(query, releasedInTheLastInd, false);

        return query;
    }

    private String transform(String query, final int index, final boolean before) {
        final int strLen = before ? RELEASED_BEFORE.length() : RELEASED_IN_THE_LAST.length();
        // index points at the first letter of the key. Skipping strLen plus the ten characters
        // ":{"$eq":" lands on the first character of a quoted value, and any two-letter operator
        // fits the same offset. The value runs to the next double quote, so
        // {"releasedBefore":{"$eq":"7"}} yields "7".
        String valueStr = query.substring(index + 10 + strLen, query.indexOf('\"', index + 10 + strLen));
        try {
            int value = Integer.parseInt(valueStr);
            if (value <= 0) { // No time range: drop the condition from the query
                // Drops the whole {"key":{...}} element. The head ends before the {" that opens
                // it. The tail starts two characters after the first '}' past the key, which skips
                // both closing braces, and a leading comma is removed. For example,
                // {"$and":[{"releasedBefore":{"$eq":"0"}},{"x":1}]} becomes {"$and":[{"x":1}]}.
                String s = query.substring(query.indexOf('}', index + strLen) + 2);
                return query.substring(0, index - 2) + (s.startsWith(",") ? s.substring(1) : s);
            }

            // Bounds are counted from midnight today in the JVM's default time zone.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            String op;
            if (before) {
                op = "lt";
            } else {
                // releasedInTheLast counts today as one of its days, so it steps back one day
                // fewer. A value of 7 gives $gte midnight six days ago, while releasedBefore 7
                // gives $lt midnight seven days ago.
                value--;
                op = "gte";
            }

            cal.add(Calendar.DAY_OF_MONTH, -value);
            // Replaces the key, operator and value with releaseDate":{"$lt" or "$gte":"<epoch
            // ms>", and keeps everything from the old operator object's closing '}' onward. The
            // millis are written as a quoted string, so releasedBefore":{"$eq":"7"} becomes
            // releaseDate":{"$lt":"<ms>"}.
            return query.substring(0, index) + RELEASE_DATE + "\":{\"$" + op + "\":\"" + cal.getTime().getTime() + "\"" +
                    query.substring(query.indexOf('}', index + strLen));
        } catch (NumberFormatException e) {
            // Invalid value, we do not know how to handle it, do not transform
            return query;
        }
    }

    /**
     * Reads plan ids from the first planId":{"$in":[ ... ] in the raw query, with quotes stripped.
     * For example, ["3","x", 5] gives [3, 5]. Entries are trimmed, and ones that are not digits are
     * skipped. Returns null for an empty query, no match or no closing bracket, and an empty list
     * is possible.
     */
    public List<Long> getRemediationPlanIds(String query) {
        if (StringUtils.isEmpty(query)) {
            return null;
        }

        // The key must be followed directly by :{"$in":[ with no spaces, so a planId $eq condition
        // does not match here and gives null.
        String planIdKey = PLAN_ID + "\":{\"$in\":[";
        int ridInd = query.indexOf(planIdKey);
        if (ridInd > -1) {
            int start = ridInd + planIdKey.length();
            // The list ends at the first ']' after the opening bracket.
            int end = query.indexOf(']', start);
            if (end < 0)
                return null;
            String substring = query.substring(start, end);
            substring = substring.replaceAll("\"", "");
            String[] split = substring.split(",");
            List<Long> list = new ArrayList<>(split.length);
            for (String s : split) {
                try {
                    list.add(Long.parseLong(s.trim()));
                } catch (NumberFormatException ignored) {
                    // ignore
                }
            }
            return list;
        }

        return null;
    }
}
