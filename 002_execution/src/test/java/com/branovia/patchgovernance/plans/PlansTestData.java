/*
 * Builds the rows one test needs. The constructor makes sure a default workflow exists for four OS
 * names. The other builders insert smart groups, computers, updates and maintenance windows by
 * SQL, taking ids from nextId, while newPlan and send create and set up plans through the REST
 * routes under BASE. Names carry tag, taken from System.nanoTime, to keep one instance's rows
 * apart from another's. Call group before computer, update with the computer ids, then newPlan
 * with the update ids and the group's saved filter id.
 */
package com.branovia.patchgovernance.plans;

import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Rows of one test: what only the platform writes (smart groups, endpoints and their pg computers,
 * maintenance windows, default workflows) and the updates a scan would have found, put in with
 * SQL; plans are made through the program's own routes.
 */
final class PlansTestData {

    /**
     * Path prefix for every route called through send, plan and the tests' own calls.
     */
    static final String BASE = "/experimental/patch-governance/";

    private final JdbcTemplate jdbc;
    private final TestRestTemplate rest;
    private final ToLongFunction<String> nextId;
    /**
     * Prefix for every name and uid the builders write.
     */
    final String tag = "t" + System.nanoTime();

    PlansTestData(JdbcTemplate jdbc, TestRestTemplate rest, ToLongFunction<String> nextId) {
        this.jdbc = jdbc;
        this.rest = rest;
        this.nextId = nextId;
        // The not-exists guard inserts a default only where the OS has none, so building this
        // class again adds no second default.
        for (String os : List.of("ALL_LINUX", "ALL_WINDOWS", "ALL_SOLARIS", "ALL_AIX")) {
            jdbc.update("insert into work_flow(id, name, os_name, is_default) select nextval('work_flow_seq'), ?, ?, true"
                    + " where not exists (select 1 from work_flow where os_name = ? and is_default)", "Default " + os, os, os);
        }
    }

    /** A smart group (saved filter) with its one computer group; returns {saved filter id, group id}. */
    long[] group(String name) {
        // Ids come from nextId, keyed by table name, in place of the tables' sequences.
        long filterId = nextId.applyAsLong("saved_filters");
        long groupId = nextId.applyAsLong("pg_computer_group");
        jdbc.update("insert into saved_filters(id, name, filters, type, for_patching, status) values (?, ?, '{}', 'GLOBAL', true, 'READY')",
                filterId, tag + name);
        jdbc.update("insert into pg_computer_group(id, name, uid, source, status, saved_filter_id) values (?, ?, ?, 'INTERNAL', 'READY', ?)",
                groupId, tag + name, tag + name, filterId);
        // Tests pass the first value to newPlan and the second to computer.
        return new long[]{filterId, groupId};
    }

    /** An endpoint and its managed pg computer in the group; returns the computer id. */
    long computer(long groupId, String name, String osName, String osFamily) {
        long epId = nextId.applyAsLong("endpoint_server");
        long computerId = nextId.applyAsLong("pg_computer");
        String host = tag + name;
        String ip = "10." + (epId % 250) + "." + (computerId % 250) + ".7";
        jdbc.update("insert into endpoint_server(id, name, host_name, os_name, os_family, vlink_state, ip, power_state)"
                + " values (?, ?, ?, ?, ?, 'CONNECTED', ?, 'ON')", epId, host, host, osName, osFamily, ip);
        // The computer starts managed and READY, with every maintenance-window and low-disk flag
        // false.
        jdbc.update("insert into pg_computer(id, endpoint_server_id, ep_name, full_domain_name, ip_address, os_name, os_family,"
                + " managed_by, deleted, group_status, maintenance_window_required_cached, awaiting_maintenance_window_cached,"
                + " maintenance_window_expired_cached, maintenance_window_no_entry, maintenance_window_timeout, low_disk_space_cached)"
                + " values (?, ?, ?, ?, ?, ?, ?, 'MANAGED', false, 'READY', false, false, false, false, false, false)",
                computerId, epId, host, host, ip, osName, osFamily);
        // Links the computer to the group as READY.
        jdbc.update("insert into pg_computer_to_group(id, computer_id, group_id, status) values (nextval('pg_computer_to_group_seq'), ?, ?, 'READY')",
                computerId, groupId);
        return computerId;
    }

    /** A managed update for an OS, missing on the given computers; returns its id. */
    long update(String uid, String severity, String osName, long... missingOn) {
        long id = nextId.applyAsLong("pg_update");
        jdbc.update("insert into pg_update(id, update_uid, title, uid_plus_title, category, severity, approval_status, managed, visible,"
                + " creation_time, arrival_time, cve_fetch_tries, cve_fetched, downloaded_count, installed_count,"
                + " installed_pending_reboot_count, not_applicable_count, not_installed_count, unknown_count)"
                + " values (?, ?, ?, ?, 'Security', ?, 'UNAPPROVED', true, true, now(), now(), 0, false, 0, 0, 0, 0, ?, 0)",
                id, tag + uid, tag + uid + " fix", tag + uid + " fix", severity, missingOn.length);
        // Each update applies to one OS name.
        jdbc.update("insert into pg_os(id, name, update_id) values (nextval('pg_os_seq'), ?, ?)", osName, id);
        // Learned from an endpoint scan, as updates are.
        long origin = nextId.applyAsLong("pg_update_origin");
        // Each call makes its own origin row.
        jdbc.update("insert into pg_update_origin(id, name, type, deleted) values (?, ?, 'ENDPOINT', false)", origin, tag + "scan");
        jdbc.update("insert into pg_update_to_origin(update_id, origin_id) values (?, ?)", id, origin);
        // With no computer ids given, no MISSING rows are written.
        for (long computerId : missingOn) {
            jdbc.update("insert into pg_computer_update_status(id, computer_id, update_id, status, source, last_time_changed)"
                    + " values (nextval('pg_computer_update_status_seq'), ?, ?, 'MISSING', 'ENDPOINT', now())", computerId, id);
        }
        return id;
    }

    long maintenanceWindow() {
        long id = nextId.applyAsLong("maintenance_window");
        // The window is created with no schedule entries.
        jdbc.update("insert into maintenance_window(id, name, time_zone, source) values (?, ?, 'UTC', 'INTERNAL')", id, tag + "MW");
        return id;
    }

    long defaultWorkflow(String os) {
        // Takes the lowest id among the defaults for the OS.
        return jdbc.queryForObject("select min(id) from work_flow where os_name = ? and is_default", Long.class, os);
    }

    /** A plan made through the routes: created, given the updates (approved for install) and one step per smart group. */
    long newPlan(String name, long[] updateIds, long... filterIds) {
        // The JSON id is cast to Number because it may arrive as an Integer or a Long.
        long id = ((Number) send(HttpMethod.POST, "remediation-plans", Map.of("name", tag + name)).getBody().get("id")).longValue();
        StringBuilder ids = new StringBuilder();
        for (long u : updateIds) {
            // Comma-joins the ids: {5, 9} gives 5,9, so the filter reads {"id":{"$in":[5,9]}}.
            ids.append(ids.length() == 0 ? "" : ",").append(u);
        }
        // ADD comes first, so the CHANGE that follows, with the empty filter, sets approvalStatus
        // to APPROVED_INSTALL.
        send(HttpMethod.PATCH, "remediation-plans/" + id + "/updates", Map.of("changesDtoList", List.of(
                Map.of("action", "ADD", "filter", "{\"id\":{\"$in\":[" + ids + "]}}"),
                Map.of("action", "CHANGE", "filter", "{}", "change", Map.of("property", "approvalStatus", "value", "APPROVED_INSTALL")))));
        // The PUT sets the plan's name, the PENDING_CONFIGURATION status and the steps.
        send(HttpMethod.PUT, "remediation-plans/" + id, planBody(name, "PENDING_CONFIGURATION", filterIds));
        return id;
    }

    Map<String, Object> planBody(String name, String status, long... filterIds) {
        List<Map<String, Object>> steps = new java.util.ArrayList<>();
        for (long filterId : filterIds) {
            // Every step uses the ALL_LINUX default workflow and order 1, whatever the computers'
            // OS.
            steps.add(Map.of("computerGroupId", filterId, "workflowId", defaultWorkflow("ALL_LINUX"), "order", 1));
        }
        // Copied into a HashMap because Map.of is immutable and callers may add or change entries.
        return new java.util.HashMap<>(Map.of("name", tag + name, "kanbanStatus", status, "remediationCycle", Map.of("cycleSteps", steps)));
    }

    @SuppressWarnings("rawtypes")
    ResponseEntity<Map> send(HttpMethod method, String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Sends the body as JSON and reads the reply as a Map.
        return rest.exchange(BASE + path, method, new HttpEntity<>(body, headers), Map.class);
    }

    Map<?, ?> plan(long id) {
        return rest.getForObject(BASE + "remediation-plans/" + id, Map.class);
    }

    String status(long planId) {
        // Reads the plan's status directly from the table, not through a route.
        return jdbc.queryForObject("select status from pg_remediation_plan where id = ?", String.class, planId);
    }
}
