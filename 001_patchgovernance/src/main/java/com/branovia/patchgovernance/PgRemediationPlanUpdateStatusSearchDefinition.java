/*
 * Declares the query keys for RemediationPlanUpdateStatus rows, which link a remediationPlan to an
 * updatePatch. Most keys without an RP suffix read through updatePatch, so they filter on the
 * update's own values and counts. The keys ending in RP read counters stored on the row itself.
 * endpointId goes from the update through its computer statuses to the endpoint server id.
 */
package com.branovia.patchgovernance;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.RemediationPlanUpdateStatus;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

@Component
public class PgRemediationPlanUpdateStatusSearchDefinition implements EntitySearchDefinition<RemediationPlanUpdateStatus> {
    /**
     * Holds the same string as the key registered below for the row's own notInstalledCount,
     * unlike notInstalledCount, which reads updatePatch.notInstalledCount.
     */
    public static final String notInstalledCountRP = "notInstalledCountRP";
    /**
     * Matches the ignoredNotInstalledCountRP key, which is added with addDumbField and whose path
     * is the key name itself rather than an entity attribute.
     */
    public static final String ignoredNotInstalledCountRP = "ignoredNotInstalledCountRP";

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // requestedAction reads the row's approvalStatus, while approvalStatus reads
        // updatePatch.approvalStatus. Both use the ApprovalStatus enum but on different entities.
        builder
                .addLongField("id", "id")
                .addLongField("remediationPlanId", "remediationPlan.id")
                .addLongField("endpointId", "updatePatch.computerStatuses.computer.endpointServer.id")
                .addStringField("updateUid", "updatePatch.updateUid")
                .addStringField("uidPlusTitle", "updatePatch.uidPlusTitle")
                .addIntegerField("article", "updatePatch.kbArticles.kbArticle")
                .addStringField("title", "updatePatch.title")
                .addEnumField("os", "updatePatch.osList.name", OsName.class)
                .addStringField("product", "updatePatch.products.name")
                .addStringField("category", "updatePatch.category")
                .addEnumField("approvalStatus", "updatePatch.approvalStatus", ApprovalStatus.class)
                .addEnumField("severity", "updatePatch.severity", UpdateSeverity.class)
                .addIntegerField("cvss", "updatePatch.score")
                .addDateField("releaseDate", "updatePatch.creationTime")
                .addDateField("arrivalDate", "updatePatch.arrivalTime")
                .addIntegerField("unknownCount", "updatePatch.unknownCount")
                .addIntegerField("notApplicableCount", "updatePatch.notApplicableCount")
                .addIntegerField("notInstalledCount", "updatePatch.notInstalledCount")
                .addIntegerField("downloadedCount", "updatePatch.downloadedCount")
                .addIntegerField("installedCount", "updatePatch.installedCount")
                .addIntegerField("installedPendingRebootCount", "updatePatch.installedPendingRebootCount")
                .addEnumField("originType", "updatePatch.origins.type", OriginType.class)
                .addIntegerField("installedCountRP", "installedCount")
                .addIntegerField("notInstalledCountRP", "notInstalledCount")
                .addIntegerField("failedCountRP", "failedCount")
                .addIntegerField("inProgressCountRP", "inProgressCount")
                .addDumbField("ignoredNotInstalledCountRP", "ignoredNotInstalledCountRP")
                .addEnumField("requestedAction", "approvalStatus", ApprovalStatus.class)
        ;
    }
}
