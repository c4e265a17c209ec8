/*
 * Integration tests checking that pg_computer rows follow endpoint_server rows through every route
 * shown to change them: initializer runs, repository saves and edits, directly published remove
 * and merge events, the computer events job, the deletion job and the cached-properties job. Each
 * test builds its own endpoints under unique names and reads results back over jdbc. Effects that
 * arrive later are polled with await, and effects that are already done when the call returns are
 * asserted at once. The events test first drains work queued by earlier tests so its counts see
 * only its own computer.
 */
package com.branovia.patchgovernance.endpoints;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.core.endpoints.repositories.EndpointServerRepository;
import com.branovia.event.EndpointServerMergeEvent;
import com.branovia.model.EndpointServer;
import com.branovia.model.events.EndpointServerEntityChangeEvent;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.events.PgComputerEventsAggregateJob;
import com.branovia.patchgovernance.services.PgComputerCachedPropertiesUpdaterJob;
import com.branovia.patchgovernance.services.PgComputerDeletionManagementJob;
import com.branovia.patchgovernance.services.PgComputerInit;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.util.ReflectionTestUtils;

/** Pg computers follow the platform's endpoints: initializer, endpoint events, computer events and the computer jobs. */
class PgComputerLifecycleTest extends EndpointsTestBase {

    /**
     * The jobs are injected so that a test can run one pass of each at a point it chooses.
     */
    @Autowired private PgComputerInit computerInit;
    @Autowired private PgComputerEventsAggregateJob eventsJob;
    @Autowired private PgComputerDeletionManagementJob deletionJob;
    @Autowired private PgComputerCachedPropertiesUpdaterJob cachedPropertiesJob;
    @Autowired private EndpointServerRepository endpointRepository;
    /**
     * Publishes endpoint remove and merge events straight to listeners, without going through the
     * repository.
     */
    @Autowired private ApplicationEventPublisher publisher;

    /**
     * Returns the computer linked to the endpoint as a column-name map, or null when none exists
     * yet, which is what the await conditions poll for; with several matches, only the first row
     * is returned.
     */
    private Map<String, Object> computerRow(long endpointId) {
        List<Map<String, Object>> rows = jdbc.queryForList("select * from pg_computer where endpoint_server_id = ?", endpointId);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Test
    void initializerCreatesComputersOfOrphanEndpointsAndRefreshesThemOnTheNextRun() {
        // The first endpoint is tied to this discovery source so the test can check that the id is
        // carried onto its computer; the second endpoint has none.
        long ds = discoverySource("AD", null);
        String name = unique("init");
        long linux = endpoint(name, "LINUX", "LINUX_UBUNTU_22_04", false, ds);
        long unknown = endpoint(unique("init"), "LINUX", "UNKNOWN", false, null);

        // The computers are not asserted right after init, only polled, so the run is not relied
        // on to be finished when init returns.
        computerInit.init(false);
        await("computers of the new endpoints", () -> computerRow(linux) != null && computerRow(unknown) != null);

        Map<String, Object> row = computerRow(linux);
        // With a known OS name the computer is MANAGED, and full_domain_name comes from the
        // endpoint's DNS name: for endpoint name N it is N.corp.test.
        assertThat(row).containsEntry("managed_by", "MANAGED").containsEntry("full_domain_name", name + ".corp.test")
                .containsEntry("os_name", "LINUX_UBUNTU_22_04").containsEntry("discovery_source_id", ds)
                .containsEntry("deleted", false);
        // An endpoint whose OS name is UNKNOWN still gets a computer, but it is only PARTIAL.
        assertThat(computerRow(unknown)).containsEntry("managed_by", "PARTIAL");

        // The rename is written in plain SQL, so no repository save is involved; only the second
        // init run can bring the new name to the computer.
        jdbc.update("update endpoint_server set name = ?, dns_name = ? where id = ?", name + "r", name + "r.corp.test", linux);
        computerInit.init(false);
        await("the renamed endpoint's computer", () -> (name + "r").equals(computerRow(linux).get("ep_name")));
        // The id is unchanged from the first run, so the refresh updates the existing row in place
        // instead of replacing it.
        assertThat(computerRow(linux)).containsEntry("full_domain_name", name + "r.corp.test").containsEntry("id", row.get("id"));
    }

    @Test
    void endpointCreationAndChangeReachTheComputerAndAuditExemptions() {
        String name = unique("evt");
        // Saving through the repository inside a transaction is enough to create the computer: the
        // row is asserted without waiting.
        Long endpointId = tx.execute(s -> endpointRepository.save(new EndpointServer().setName(name).setHostName(name)
                .setDnsName(name + ".corp.test").setIps(List.of("10.250.0.1")).setOsFamily(OsFamily.WINDOWS)
                .setOsName(OsName.ALL_WINDOWS).setPowerState(EndpointServerPowerState.ON)).getId());
        assertThat(computerRow(endpointId)).containsEntry("full_domain_name", name + ".corp.test");

        // There is no save call: changes to the entity loaded in the transaction are written when
        // it commits.
        tx.executeWithoutResult(s -> endpointRepository.findById(endpointId).orElseThrow()
                .setName(name + "x").setPowerState(EndpointServerPowerState.OFF));

        await("the changed endpoint's computer", () -> (name + "x").equals(computerRow(endpointId).get("ep_name")));
        // Powering the endpoint off must leave exactly one audit entry with this description and
        // details; a duplicate audit would fail the == 1 check.
        await("the exemption audit", () -> count("log_entry where description = ? and details = ?",
                "Patching exemption added for endpoint " + name + "x",
                "Exemption \"Endpoint is powered off\" added for endpoint " + name + "x") == 1);
    }

    @Test
    void removedEndpointSoftDeletesItsComputerAndTheDeletionJobPurgesOrMarksComputers() {
        long removed = endpoint(unique("del"), "WINDOWS", "ALL_WINDOWS", false, null);
        long removedComputer = computerOf(removed);
        long lost = endpoint(unique("del"), "WINDOWS", "ALL_WINDOWS", false, null);
        long lostComputer = computerOf(lost);
        // Each of the two computers gets one compliance row, so the job's cleanup of the lost
        // computer can be seen as that row disappearing.
        computerService.readById(List.of(removedComputer, lostComputer)).forEach(c ->
                jdbc.update("insert into pg_computer_compliance(id, computer_id, type, suspension) values (?, ?, 'ALL', 0)",
                        nextId("pg_computer_compliance"), c.getId()));

        // REMOVE is expected to soft-delete the computer: the row stays, marked deleted, with its
        // endpoint link cleared.
        publisher.publishEvent(new EndpointServerEntityChangeEvent(endpointServerService.readNotSecured(removed),
                EndpointServerEntityChangeEvent.Action.REMOVE));
        await("the soft delete", () -> count("pg_computer where id = ? and deleted and endpoint_server_id is null", removedComputer) == 1);

        // The soft-deleted computer is given a sync time far in the past, and after the job it
        // must be gone entirely.
        jdbc.update("update pg_computer set last_sync_time = '2020-01-01' where id = ?", removedComputer);
        // The lost computer only loses its endpoint link, in SQL; the job must then mark it
        // deleted, set its sync time and drop its compliance rows.
        jdbc.update("update pg_computer set endpoint_server_id = null where id = ?", lostComputer);
        // The row checks below run right after the job returns, but the compliance removal is
        // awaited.
        deletionJob.processJob();

        assertThat(count("pg_computer where id = ?", removedComputer)).isZero();
        assertThat(count("pg_computer where id = ? and deleted and last_sync_time is not null", lostComputer)).isOne();
        await("the lost computer's compliance dropped", () -> count("pg_computer_compliance where computer_id = ?", lostComputer) == 0);
    }

    @Test
    void mergedEndpointTakesOverTheSourceComputerAndDropsItsOwn() {
        long from = endpoint(unique("mrg"), "WINDOWS", "ALL_WINDOWS", false, null);
        long to = endpoint(unique("mrg"), "WINDOWS", "ALL_WINDOWS", false, null);
        // kept is the source endpoint's computer and dropped is the target's.
        long kept = computerOf(from);
        long dropped = computerOf(to);

        publisher.publishEvent(new EndpointServerMergeEvent(this, endpointServerService.readNotSecured(from),
                endpointServerService.readNotSecured(to)));

        // Both checks run right after publishing, without waiting: the target endpoint now points
        // at the source's computer, and its own computer row is deleted, not just flagged.
        assertThat(computerRow(to)).containsEntry("id", kept);
        assertThat(count("pg_computer where id = ?", dropped)).isZero();
    }

    @Test
    void addedComputerGetsTheDefaultGroupAttributeAndComplianceRows() {
        eventsJob.run(); // earlier tests' queued computer events
        long ds = discoverySource("AD", null);
        long endpoint = endpoint(unique("agg"), "WINDOWS", "ALL_WINDOWS", false, ds);
        long computer = computerOf(endpoint);

        // One pass over the new computer must add exactly two compliance rows and tag its endpoint
        // with the group attribute 'Default for Patching'.
        eventsJob.run();

        await("compliance rows of the added computer", () -> count("pg_computer_compliance where computer_id = ?", computer) == 2);
        await("the default group attribute", () -> count("endpoint_server_attributes where endpoint_server_id = ?"
                + " and attr_name = 'group' and attr_value = 'Default for Patching'", endpoint) == 1);
    }

    @Test
    void cachedPropertiesJobRefreshesWindowAndDiskFlags() {
        long endpoint = endpoint(unique("cache"), "WINDOWS", "ALL_WINDOWS", false, null);
        long computer = computerOf(endpoint);
        // The endpoint's disk flag is set to true and the cached window flag to false, so both
        // cached columns are wrong before the refresh.
        jdbc.update("update endpoint_server set low_disk_space = true where id = ?", endpoint);
        jdbc.update("update pg_computer set maintenance_window_required_cached = false where id = ?", computer);

        // The method is called by name through ReflectionTestUtils, which works whatever its
        // visibility; renaming it breaks this test only at run time.
        ReflectionTestUtils.invokeMethod(cachedPropertiesJob, "updateCachedProperties");

        assertThat(computerRow(endpoint)).containsEntry("low_disk_space_cached", true)
                .containsEntry("maintenance_window_required_cached", true);
    }
}
