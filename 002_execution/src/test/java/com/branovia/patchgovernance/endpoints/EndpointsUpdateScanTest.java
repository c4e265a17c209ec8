/*
 * Runs EndpointsUpdateScanJob against connected endpoints whose agent answers were written
 * beforehand as files, then checks the outcome of each bulk_run_task, the update statuses, update
 * metadata, KB and CVE rows, installed packages and compliance. Answers go into the configured
 * folder under the endpoint name and task name, optionally with an exit code, and are deleted
 * after each test. scan() repeats the job until every endpoint's task has started, and then waits
 * for each task to end.
 */
package com.branovia.patchgovernance.endpoints;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.repositories.ComputerPackageRepository;
import com.branovia.patchgovernance.repositories.UpdatePatchRepository;
import com.branovia.patchgovernance.services.EndpointsUpdateScanJob;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.LongStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/** The update scan job runs the scan task on connected endpoints (agent stand-in) and stores what the output reports. */
class EndpointsUpdateScanTest extends EndpointsTestBase {

    /**
     * The file name the agent's answer is read from for a Windows scan.
     */
    private static final String WINDOWS_TASK = "Collect endpoint updates (Windows)";

    @Autowired private EndpointsUpdateScanJob scanJob;
    @Autowired private UpdatePatchRepository patchRepository;
    @Autowired private ComputerPackageRepository packageRepository;

    /**
     * Root folder for the answer files, with one subfolder per endpoint name.
     */
    @Value("${branovia.agent.stand-in.folder}")
    private String agentFolder;

    /**
     * Every endpoint folder created during a test, so it can be removed afterwards.
     */
    private final Set<Path> outputFolders = new HashSet<>();

    @AfterEach
    void removeAgentOutputs() throws IOException {
        for (Path folder : outputFolders) {
            try (var paths = Files.walk(folder)) {
                // Reverse order puts each folder's files before the folder itself, so every
                // directory is already empty when it is deleted.
                for (Path path : paths.sorted(Comparator.reverseOrder()).toArray(Path[]::new)) {
                    Files.delete(path);
                }
            }
        }
    }

    /** Prepares the agent's answer to the task on the endpoint: a resource of this area with ${id} replaced, or plain text. */
    private void agentOutput(String endpointName, String task, String resourceOrText, String id, Integer exitCode) throws IOException {
        // If no resource exists under /endpoints/ with this name, the argument itself is written
        // as the answer text.
        String output = resourceOrText;
        try (InputStream in = getClass().getResourceAsStream("/endpoints/" + resourceOrText)) {
            if (in != null) {
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("${id}", id);
            }
        }
        // The answer is written to <folder>/<endpoint name>/<task name>.
        Path file = Paths.get(agentFolder, endpointName, task);
        // createDirectories returns the endpoint folder, which is recorded for clean-up.
        outputFolders.add(Files.createDirectories(file.getParent()));
        Files.writeString(file, output);
        // An exit code file is written next to the answer only when one is given.
        if (exitCode != null) {
            Files.writeString(Paths.get(file + ".exitcode"), exitCode.toString());
        }
    }

    /**
     * The success flag of the endpoint's ended scan task, or null while no task has ended.
     */
    private Boolean scanSuccess(long endpointId) {
        return jdbc.queryForList("select success from bulk_run_task where type = 'EP_UPDATE_SCAN' and endpoint_id = ?"
                + " and end_time is not null", Boolean.class, endpointId).stream().findFirst().orElse(null);
    }

    /** Runs the job until it has started the scan of each endpoint, then waits for their ends. */
    private void scan(long... endpointIds) {
        // Runs the job at most 20 times, stopping once every endpoint has a started scan task.
        // After each run it waits until no started scan is still open, so runs do not overlap.
        for (int i = 0; i < 20 && LongStream.of(endpointIds).anyMatch(id ->
                count("bulk_run_task where type = 'EP_UPDATE_SCAN' and endpoint_id = ? and start_time is not null", id) == 0); i++) {
            scanJob.run();
            await("the scans started", () -> count("bulk_run_task where type = 'EP_UPDATE_SCAN' and start_time is not null and end_time is null") == 0);
        }
        // Starting is not enough; this waits until every endpoint's task has a success value.
        LongStream.of(endpointIds).forEach(id -> await("the end of the scan of " + id, () -> scanSuccess(id) != null));
    }

    /**
     * The computer's status for the update with that uid, or null when there is no status row.
     */
    private String status(long computer, String updateUid) {
        return jdbc.queryForList("select s.status from pg_computer_update_status s join pg_update u on u.id = s.update_id"
                + " where s.computer_id = ? and u.update_uid = ?", String.class, computer, updateUid).stream().findFirst().orElse(null);
    }

    @Test
    void windowsScanStoresTheReportedUpdatesTheirStatusesAndTheCompliance() throws IOException {
        String name = unique("wscan");
        long endpoint = endpoint(name, "WINDOWS", "ALL_WINDOWS", true, null);
        long computer = computerOf(endpoint);
        // The windows-scan.txt resource with ${id} replaced by the endpoint name, so its update
        // uids become name-1 and name-2.
        agentOutput(name, WINDOWS_TASK, "windows-scan.txt", name, null);

        scan(endpoint);

        assertThat(scanSuccess(endpoint)).isTrue();
        assertThat(status(computer, name + "-1")).isEqualTo("MISSING");
        assertThat(status(computer, name + "-2")).isEqualTo("INSTALLED");
        assertThat(jdbc.queryForMap("select severity, category, visible from pg_update where update_uid = ?", name + "-1"))
                .containsEntry("severity", "CRITICAL").containsEntry("category", "Security Updates").containsEntry("visible", true);
        assertThat(count("pg_kb_article k join pg_update u on u.id = k.update_id where u.update_uid = ? and k.kb_article = '5000001'", name + "-1")).isOne();
        // Two CVE rows are stored for the critical update.
        assertThat(count("pg_cve c join pg_update u on u.id = c.update_id where u.update_uid = ?", name + "-1")).isEqualTo(2);
        // The compliance row counts the two statuses: 1 installed and 1 not installed.
        await("the computer's compliance", () -> count("pg_computer_compliance where computer_id = ? and type = 'ALL'"
                + " and installed_count = 1 and not_installed_count = 1", computer) == 1);
    }

    @Test
    void linuxScanMapsInstalledAndAvailablePackagesToAdvisories() throws IOException {
        String name = unique("lscan");
        String pkg = unique("openssl");
        tx.executeWithoutResult(s -> {
            // Three advisories on the same package, fixed in versions ending in .9, .12 and .13.
            for (String[] advisory : new String[][] {{"old", "9"}, {"new", "12"}, {"newer", "13"}}) {
                ComputerPackage fixed = packageRepository.save(new ComputerPackage().setName(pkg).setEpoch("0")
                        .setVersion("3.0.2-0ubuntu1." + advisory[1]).setOsName(OsName.LINUX_UBUNTU_22_04));
                patchRepository.save(new UpdatePatch().setUpdateUid(pkg + "-" + advisory[0]).setTitle("Fix of " + pkg)
                        .setCategory("security").setCreationTime(new Date()).addPackage(fixed));
            }
        });
        long endpoint = endpoint(name, "LINUX", "LINUX_UBUNTU_22_04", true, null);
        long computer = computerOf(endpoint);
        agentOutput(name, "Collect endpoint updates (Linux)", "linux-scan.txt", pkg, null);

        scan(endpoint);

        // The installed version is 3.0.2-0ubuntu1.10, as the package check below shows. In version
        // order 1.10 is newer than 1.9 (though as plain text it sorts lower), so the .9 fix counts
        // as installed.
        assertThat(status(computer, pkg + "-old")).isEqualTo("INSTALLED");
        assertThat(status(computer, pkg + "-new")).isEqualTo("MISSING");
        // The .13 advisory gets no status row at all, unlike the missing .12 one.
        assertThat(status(computer, pkg + "-newer")).isNull();
        // Sorted by name, the computer's packages are the openssl package at 1.10 and its -doc
        // package.
        assertThat(jdbc.queryForList("select p.name, p.version from pg_computer_to_package cp join pg_computer_package p"
                + " on p.id = cp.package_id where cp.computer_id = ? order by p.name", computer))
                .containsExactly(Map.of("name", pkg, "version", "3.0.2-0ubuntu1.10"), Map.of("name", pkg + "-doc", "version", "1.0-1"));
        assertThat(scanSuccess(endpoint)).isTrue();
    }

    @Test
    void aRescanWhoseAnswerCannotBeHandledEndsUnsuccessfully() throws IOException {
        String name = unique("rescan");
        long endpoint = endpoint(name, "WINDOWS", "ALL_WINDOWS", true, null);
        computerOf(endpoint);
        agentOutput(name, WINDOWS_TASK, "windows-scan.txt", name, null);
        // The first scan stores the update with its full data and succeeds.
        scan(endpoint);
        // The known update comes back without its products; the endpoint is due again.
        agentOutput(name, WINDOWS_TASK, "{\"Updates\":[{\"UpdateId\":\"" + name + "-1\",\"Title\":\"Cumulative Update\","
                + "\"Category\":\"Security Updates\",\"Severity\":\"Critical\",\"Status\":\"NotInstalled\"}]}", null, null);
        // Without this, scanSuccess would keep finding the first, successful task, and scan()
        // would treat the endpoint as already started.
        jdbc.update("delete from bulk_run_task where type = 'EP_UPDATE_SCAN' and endpoint_id = ?", endpoint);

        scan(endpoint);

        assertThat(scanSuccess(endpoint)).isFalse();
        // In id order there are two activities: the first scan's SUCCESS, then the rescan's
        // FAILURE.
        assertThat(jdbc.queryForList("select a.exit_status from automation_task_activity a join agent_task_item i"
                + " on i.id = a.agent_task_item_id where i.vm_id = ? order by a.id", String.class, endpoint)).containsExactly("SUCCESS", "FAILURE");
    }

    @Test
    void scansWithoutUsableOutputEndUnsuccessfully() throws IOException {
        // Four endpoints: an empty update list, an error text with exit code 1, text that is not
        // the expected format, and, for the last one, no answer file at all.
        String[] names = {unique("empty"), unique("exit"), unique("junk"), unique("none")};
        long[] endpoints = new long[names.length];
        for (int i = 0; i < names.length; i++) {
            endpoints[i] = endpoint(names[i], "WINDOWS", "ALL_WINDOWS", true, null);
            computerOf(endpoints[i]);
        }
        agentOutput(names[0], WINDOWS_TASK, "{\"Updates\":[]}", null, null);
        agentOutput(names[1], WINDOWS_TASK, "Access denied", null, 1);
        agentOutput(names[2], WINDOWS_TASK, "Updates: none", null, null);

        scan(endpoints);

        // Each of the four scans must end with success false.
        LongStream.of(endpoints).forEach(id -> assertThat(scanSuccess(id)).as("scan of %d", id).isFalse());
        // queryForObject expects exactly one activity per endpoint and throws if there are none or
        // several.
        String exitCode = "select a.exit_code from automation_task_activity a join agent_task_item i on i.id = a.agent_task_item_id where i.vm_id = ?";
        assertThat(jdbc.queryForObject(exitCode, Long.class, endpoints[0])).isEqualTo(3L); // EMPTY_UPDATES
        assertThat(jdbc.queryForObject(exitCode, Long.class, endpoints[2])).isEqualTo(1L); // SCRIPT_FAILURE
    }
}
