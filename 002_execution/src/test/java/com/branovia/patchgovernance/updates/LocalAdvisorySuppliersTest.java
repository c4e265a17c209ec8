/*
 * Runs the advisory collection job against two local sources and checks what ends up in pg_update.
 * The Solaris case builds a zip in a temporary repository, points
 * BranoviaProperties.localRepositoryDir at it by reflection, runs the job and reads the stored
 * row. It then downloads the payload through /patchPayloadDownload, deletes the zip and expects
 * the row to be gone after a second run. The AIX case writes the NIM server's task answer into the
 * agent folder, points aixNimNameOrIp at that server, and waits for the listed updates to appear
 * and for an unlisted one to disappear. Each test puts back the property it changed and deletes
 * its files in finally, because the properties bean outlives the test.
 */
package com.branovia.patchgovernance.updates;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.patchgovernance.services.advisories.AdvisoryCollectionJob;
import com.branovia.properties.BranoviaProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;

/** Advisories from the local Solaris repository and from the AIX NIM server's agent. */
class LocalAdvisorySuppliersTest extends UpdatesTestSupport {

    @Autowired
    private AdvisoryCollectionJob job;
    @Autowired
    private BranoviaProperties properties;
    /**
     * Root folder that FolderAgentGateway reads prepared task output from, as <folder>/<endpoint
     * name>/<task name>.
     */
    @Value("${branovia.agent.stand-in.folder}")
    private String agentFolder;

    @Test
    void collectsSolarisPatchSetsServesTheirPayloadAndDropsRemovedOnes() throws Exception {
        computer("sol-" + nextId("endpoint_server"), "SOLARIS_10");
        Path repository = Files.createTempDirectory("repo");
        // The uid is the patch set name plus a timestamp suffix, and the creation_time assertion
        // shows that the job takes the row's creation time from that suffix.
        String name = "10_Recommended_CPU_" + nextId("pg_update");
        String uid = name + "-2024-01-16T10:00:00";
        // The zip must sit in a solaris subfolder, and the stored payload_path keeps that
        // subfolder relative to the repository root.
        Path zip = Files.createDirectories(repository.resolve("solaris")).resolve(name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // The job reads the entry <name>/patchset.conf: its recpatchset line becomes
            // update_uid, and its quoted title is stored without the quotes.
            out.putNextEntry(new ZipEntry(name + "/patchset.conf"));
            out.write(("recpatchset=" + uid + "\ntitle=\"Solaris 10 CPU\"\n").getBytes(StandardCharsets.UTF_8));
        }
        // The old value is kept so that finally can restore it even when an assertion fails.
        Object previous = ReflectionTestUtils.getField(properties, "localRepositoryDir");
        ReflectionTestUtils.setField(properties, "localRepositoryDir", repository.toString());
        try {
            job.run();
            assertThat(jdbc.queryForMap("select title, payload_path, creation_time from pg_update where update_uid = ?", uid))
                    .containsEntry("title", "Solaris 10 CPU").containsEntry("payload_path", "solaris/" + name + ".zip")
                    .containsEntry("creation_time", Timestamp.valueOf("2024-01-16 10:00:00"));

            // The download finds the patch by uid and returns the zip bytes unchanged, with an
            // attachment header that names the file. An unknown uid gives 404, and a missing patch
            // parameter gives 400.
            ResponseEntity<byte[]> payload = rest().getForEntity("/patchPayloadDownload?patch=" + uid, byte[].class);
            assertThat(payload.getBody()).isEqualTo(Files.readAllBytes(zip));
            assertThat(payload.getHeaders().getFirst("Content-Disposition")).isEqualTo("attachment; filename=" + name + ".zip");
            assertThat(rest().getForEntity("/patchPayloadDownload?patch=none", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
            assertThat(rest().getForEntity("/patchPayloadDownload", String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

            // With the zip gone, the second run no longer finds the patch set, so collection drops
            // its row.
            Files.delete(zip);
            job.run();
            assertThat(exists(uid)).isFalse();
        } finally {
            ReflectionTestUtils.setField(properties, "localRepositoryDir", previous);
            FileSystemUtils.deleteRecursively(repository);
        }
    }

    @Test
    void collectsAixUpdatesListedByTheNimServerAndDropsUnlisted() throws Exception {
        String nim = "nim-" + nextId("endpoint_server");
        computer(nim, "ALL_AIX");
        // tl and sp are fixed uids that are the same in every run, so deleteUpdates clears them
        // first; otherwise rows left by an earlier run would satisfy the exists checks before the
        // job had done anything.
        String tl = "7200-05-03-2148", sp = "7300-01-02-2220";
        deleteUpdates(tl, sp);
        // FolderAgentGateway answers the NIM server's "Collect AIX NIM updates" task with this
        // file and looks it up under the endpoint's name first, which is why the folder is named
        // after nim.
        Path output = Files.createDirectories(Paths.get(agentFolder, nim)).resolve("Collect AIX NIM updates");
        Object previous = ReflectionTestUtils.getField(properties, "aixNimNameOrIp");
        ReflectionTestUtils.setField(properties, "aixNimNameOrIp", nim);
        try {
            // Each updateId carries a TL- or SP- prefix. The checks look rows up by the bare tl
            // and sp values, so the stored uid drops the prefix, and the SP prefix becomes the
            // category.
            Files.writeString(output, "{\"advisories\":[{\"updateId\":\"TL-" + tl + "\",\"payload\":\"/export/tl\"},"
                    + "{\"updateId\":\"SP-" + sp + "\",\"payload\":\"/export/sp\"}]}");
            job.run();
            // The gateway answers on a scheduler thread after a delay, so job.run() returns before
            // the rows exist and the test has to poll.
            await("the listed updates", () -> exists(tl) && exists(sp));
            assertThat(jdbc.queryForMap("select title, category, payload_path from pg_update where update_uid = ?", sp))
                    .containsEntry("title", "AIX 7.3 technical level 01-02").containsEntry("category", "SP")
                    .containsEntry("payload_path", "/export/sp");
            // creation_time is read as a string and only its start is compared, so any trailing
            // fractional digits don't matter.
            assertThat(jdbc.queryForObject("select creation_time from pg_update where update_uid = ?", String.class, tl))
                    .startsWith("2021-11-22 00:00:00");

            // The second answer lists only tl, so after this run sp must vanish while tl stays.
            Files.writeString(output, "{\"advisories\":[{\"updateId\":\"TL-" + tl + "\",\"payload\":\"/export/tl\"}]}");
            job.run();
            await("the unlisted update removed", () -> !exists(sp));
            assertThat(exists(sp)).isFalse();
            assertThat(exists(tl)).isTrue();
        } finally {
            ReflectionTestUtils.setField(properties, "aixNimNameOrIp", previous);
            // Removing the whole endpoint folder keeps this answer from being found by later tasks
            // on the same folder.
            FileSystemUtils.deleteRecursively(output.getParent());
        }
    }
}
