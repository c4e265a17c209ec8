/*
 * Drives the fetch-wsus job through its run route and checks the pg_update rows it builds from the
 * WSUS server's answers. Each test registers a Windows computer whose endpoint is a WSUS discovery
 * source and writes the answer file that FolderAgentGateway returns for the "PG fetch WSUS
 * updates" task. It then calls the route and awaits the result in the database. The cases are a
 * full scan that adds updates and later drops one, an unreadable answer that fails three times,
 * and an incremental run that keeps an update it no longer lists.
 */
package com.branovia.patchgovernance.updates;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.FileSystemUtils;

/** The WSUS fetch: the WSUS server's agent lists the updates, chunk by chunk. */
class WsusUpdateTest extends UpdatesTestSupport {

    private static final String FETCH = "/experimental/patch-governance/jobs/fetch-wsus/run";

    @Value("${branovia.agent.stand-in.folder}")
    private String agentFolder;

    @Test
    void fetchesTheWsusUpdatesAndDropsThoseAFullScanNoLongerLists() throws Exception {
        String wsus = "wsus-" + nextId("endpoint_server");
        long endpointId = wsusServer(wsus);
        // Both uids are built from the server name, so they are unique per server; older names
        // newer in its supersededBy list.
        String newer = wsus + "-1", older = wsus + "-2";
        Path output = fetchOutput(wsus);
        try {
            Files.write(output, chunk(update(newer, "KB5034127", "[]") + "," + update(older, "KB5033371", "['" + newer + "']"))
                    .getBytes(StandardCharsets.UTF_8));
            ResponseEntity<String> response = rest().getForEntity(FETCH + "?fullScan=true", String.class);
            // The route answers with a redirect and the fetch completes later, so the rows are
            // awaited instead of read at once.
            assertThat(response.getStatusCode()).isEqualTo(HttpStatus.FOUND);
            // The await also covers the supersession row, which the fetch stores from older's
            // supersededBy entry.
            await("the fetched updates", () -> exists(newer) && exists(older) && superseded(older));

            assertThat(superseded(older)).isTrue();
            // The joins check severity, category, KB article, and that the update's origin has
            // type WSUS with source_id equal to this endpoint's id.
            assertThat(jdbc.queryForMap("select u.severity, u.category, k.kb_article, o.type from pg_update u"
                    + " join pg_kb_article k on k.update_id = u.id join pg_update_to_origin x on x.update_id = u.id"
                    + " join pg_update_origin o on o.id = x.origin_id where u.update_uid = ? and o.source_id = ?", newer, endpointId))
                    .containsEntry("severity", "CRITICAL").containsEntry("category", "Security Updates")
                    .containsEntry("kb_article", "KB5034127").containsEntry("type", "WSUS");

            // The second full scan lists only newer, so older must be removed while newer stays.
            Files.write(output, chunk(update(newer, "KB5034127", "[]")).getBytes(StandardCharsets.UTF_8));
            rest().getForEntity(FETCH + "?fullScan=true", String.class);
            await("the superseded update removed", () -> !exists(older));
            assertThat(exists(older)).isFalse();
            assertThat(exists(newer)).isTrue();
        } finally {
            FileSystemUtils.deleteRecursively(output.getParent());
        }
    }

    @Test
    void failsAnUnreadableChunkAfterTwoRetries() throws Exception {
        String wsus = "wsus-" + nextId("endpoint_server");
        long endpointId = wsusServer(wsus);
        Path output = fetchOutput(wsus);
        try {
            // This text is not a chunk, so the task fails, and the test expects three FAILURE
            // activities for the endpoint: the first attempt plus two retries.
            Files.write(output, "Exception: The operation has timed out".getBytes(StandardCharsets.UTF_8));
            rest().getForEntity(FETCH, String.class);
            await("three failed fetches", () -> failedFetches(endpointId) == 3);
            // The pause gives any further retry time to show up, so the next check proves that the
            // count stops at three rather than merely reaching it.
            Thread.sleep(2000);
            assertThat(failedFetches(endpointId)).isEqualTo(3);
        } finally {
            FileSystemUtils.deleteRecursively(output.getParent());
        }
    }

    @Test
    void anIncrementalAnswerKeepsTheOlderUpdatesWhileAnotherServerIsAskedForAll() throws Exception {
        String wsus = "wsus-" + nextId("endpoint_server");
        wsusServer(wsus);
        String kept = wsus + "-1", listed = wsus + "-2";
        Path output = fetchOutput(wsus);
        String failing = wsus + "-failing";
        Path failingOutput = fetchOutput(failing);
        try {
            Files.write(output, chunk(update(kept, "KB5034127", "[]") + "," + update(listed, "KB5033371", "[]")).getBytes(StandardCharsets.UTF_8));
            // This first full scan stores both updates, so that the incremental run below has an
            // older update to keep or drop.
            rest().getForEntity(FETCH + "?fullScan=true", String.class);
            await("the fetched updates", () -> exists(kept) && exists(listed));

            // The next cycle asks the first server for what arrived since, the new one for everything.
            long failingId = wsusServer(failing);
            Files.write(failingOutput, "Exception: The operation has timed out".getBytes(StandardCharsets.UTF_8));
            Files.write(output, chunk(update(listed, "KB5033371", "[]")).getBytes(StandardCharsets.UTF_8));
            // This run has no fullScan and the first server lists only listed, yet kept must
            // survive. Waiting for the new server's three failures marks the end of the cycle
            // before kept is checked.
            rest().getForEntity(FETCH, String.class);
            await("three failed fetches", () -> failedFetches(failingId) == 3);

            assertThat(exists(kept)).isTrue();
        } finally {
            FileSystemUtils.deleteRecursively(output.getParent());
            FileSystemUtils.deleteRecursively(failingOutput.getParent());
        }
    }

    /** Where the agent stand-in finds the WSUS server's answer to the fetch task. */
    private Path fetchOutput(String wsus) throws IOException {
        // The folder is named after the endpoint name, which the gateway tries first, and
        // createDirectories leaves an existing folder in place.
        return Files.createDirectories(Paths.get(agentFolder, wsus)).resolve("PG fetch WSUS updates");
    }

    /** A computer on a WSUS server's endpoint, the server's discovery source; returns the endpoint id. */
    private long wsusServer(String wsus) {
        long endpointId = computer(wsus, "ALL_WINDOWS");
        // The WSUS discovery source is tied to this computer's endpoint, so the fetch asks this
        // endpoint, and the agent task items carry its id.
        jdbc.update("insert into discovery_source(endpoint_type, id, name, endpoint_server_id) values ('WSUS', ?, ?, ?)",
                nextId("discovery_source"), wsus, endpointId);
        return endpointId;
    }

    private int failedFetches(long endpointId) {
        // Counts failed activities across every agent task item sent to this endpoint, with vm_id
        // matched against the endpoint id.
        return jdbc.queryForObject("select count(*) from automation_task_activity a join agent_task_item i on i.id = a.agent_task_item_id"
                + " where i.vm_id = ? and a.exit_status = 'FAILURE'", Integer.class, endpointId);
    }

    private boolean superseded(String uid) {
        // True when the update has at least one supersession row.
        return jdbc.queryForObject("select count(*) from pg_update_supersession s join pg_update u on u.id = s.update_id"
                + " where u.update_uid = ?", Integer.class, uid) > 0;
    }

    private static String chunk(String updates) {
        // Wraps the updates in one chunk with fixed epoch-millisecond markers that are the same in
        // every test.
        return "{'updates':[" + updates + "],'lastArrived':1704873600000,'lastCreated':1704787200000,'lastFetch':1704900000000}";
    }

    private static String update(String uid, String kb, String supersededBy) {
        // supersededBy is inserted as raw JSON, so callers pass "[]" or a list of quoted uids.
        return "{'updateId':'" + uid + "','title':'Cumulative Update (" + kb + ")','category':'Security Updates',"
                + "'severity':'CRITICAL','creationTime':1704787200000,'arrivalTime':1704873600000,"
                + "'product':['Windows Server 2019'],'productFamily':['Windows'],'kBArticles':['" + kb + "'],"
                + "'installationIsSupported':true,'removalIsSupported':true,'supersededBy':" + supersededBy + ",'dependsOn':[]}";
    }
}
