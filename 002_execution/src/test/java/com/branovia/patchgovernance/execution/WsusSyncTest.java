/*
 * Checks that a plan over computers discovered through a WSUS discovery source first runs the
 * approval sync task on that server's agent. The sync result is stored in pg_wsus_sync_state, and
 * only after the sync does the plan patch. wsusComputer inserts the server, its discovery source,
 * the computer and an update origin, and records each source so the @AfterEach can detach it. The
 * sync result shows up after the step returns, so awaitStatus polls for it.
 */
package com.branovia.patchgovernance.execution;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Plans of computers discovered through WSUS: approvals go to WSUS (through its server's agent) before patching. */
class WsusSyncTest extends ExecutionTestBase {

    /**
     * Output is registered under this task name for each WSUS server.
     */
    private static final String SYNC_TASK = "Sync approval status with WSUS";
    private final List<Long> sources = new ArrayList<>();

    @AfterEach
    void retireWsusServers() {
        // Clearing endpoint_server_id drops these servers from the join on endpoint_server_id that
        // a later test's sync-output loop runs.
        sources.forEach(id -> jdbc.update("update discovery_source set endpoint_server_id = null where id = ?", id));
    }

    private Fx wsusComputer() {
        // nanoTime keeps the server, source and computer names apart across tests.
        String name = "ws" + System.nanoTime();
        long server = insert("endpoint_server", "name,host_name,os_name,power_state,status,vlink_status,vlink_state",
                name + "-wsus", name + "-wsus", "ALL_WINDOWS", "ON", "OK", "INSTALLED", "CONNECTED");
        long source = insert("discovery_source", "endpoint_type,name,endpoint_server_id", "WSUS", name, server);
        sources.add(source);
        Fx fx = computer("ALL_WINDOWS", "ALL_WINDOWS", source, "WSUS");
        // The origin's source_id holds the server id, not the discovery source id.
        long origin = insert("pg_update_origin", "deleted,name,type,source_id", false, name, "WSUS", server);
        jdbc.update("insert into pg_update_to_origin(update_id, origin_id) values (?, ?)", fx.update, origin);
        return fx;
    }

    @Test
    void syncsTheApprovalsWithWsusThenPatches() {
        Fx fx = wsusComputer();
        // every WSUS server the program knows gets the sync task
        for (String server : jdbc.queryForList("select es.name from discovery_source ds join endpoint_server es"
                + " on es.id = ds.endpoint_server_id where ds.endpoint_type = 'WSUS'", String.class)) {
            // The output reports the update as NotApproved before the sync; the plan later records
            // this as UNAPPROVED.
            output(server, SYNC_TASK,
                    "{\"results\":[{\"groupUid\":\"" + fx.name + "-uid\",\"updateUid\":\"" + fx.name + "-KB\",\"statusBefore\":\"NotApproved\"}]}");
        }
        // Patching on these computers runs under this task name.
        output(fx.name + "-ep", "Apply patches from WSUS (Windows)", installed(fx));
        long plan = plan(fx);

        steps(plan);
        awaitStatus(plan, "WSUS_SYNC_SUCCEEDED");
        assertThat(jdbc.queryForObject("select result_status from pg_wsus_sync_state where remediation_plan_id=?", String.class, plan)).isEqualTo("OK");
        assertThat(jdbc.queryForObject("select previous_approval_status from pg_update_rp_status where remediation_plan_id=?", String.class, plan))
                .isEqualTo("UNAPPROVED");

        // the group approvals the job writes while a plan syncs: one row per group and update
        login.invokeSecured(() -> {
            // Called twice with an empty list, yet only one row per group and update is expected
            // afterwards.
            execution.setUpdatesStatusForGroups(remediation.read(plan), List.of());
            execution.setUpdatesStatusForGroups(remediation.read(plan), List.of());
            return null;
        }, users.readSystemUser());
        assertThat(jdbc.queryForList("select approval_status from pg_update_group_status where group_id=? and update_id=?", String.class, fx.group, fx.update))
                .containsExactly("APPROVED_INSTALL");

        // Two more rounds run pre-patching, patching and post-patching to completion.
        steps(plan);
        steps(plan);
        assertThat(status(plan)).isEqualTo("COMPLETED");
        assertThat(updateStatus(fx)).containsEntry("status", "INSTALLED");
    }

    @Test
    void marksThePlanWhenTheSyncFails() {
        Fx fx = wsusComputer();
        // No sync output is registered, so the sync fails.
        long plan = plan(fx);

        steps(plan);

        awaitStatus(plan, "WSUS_SYNC_FAILED");
        assertThat(jdbc.queryForObject("select result_status from pg_wsus_sync_state where remediation_plan_id=?", String.class, plan)).isEqualTo("FAILED");
        // A failed sync stops the plan before any phase runs.
        assertThat(states(plan)).isEmpty();
    }

    /** Waits for the plan's status and the sync state's result, which the program writes after it. */
    private void awaitStatus(long plan, String expected) {
        // Waits until the plan has the expected status and exactly one sync state row holds a
        // result.
        await("the plan's sync result", () -> expected.equals(status(plan)) && jdbc.queryForList(
                "select 1 from pg_wsus_sync_state where remediation_plan_id=? and result_status is not null", plan).size() == 1);
        assertThat(status(plan)).isEqualTo(expected);
    }
}
