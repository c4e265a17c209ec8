/*
 * Integration tests calling the endpoints view routes through rest() with data inserted by SQL:
 * assigning and unassigning smart groups over a computer query, suspending and unsuspending
 * computers, and downloading the groups report. A smart group is a saved filter on a tag name, so
 * assigning it shows up as that tag on the queried endpoints, and unassigning as the tag's
 * removal. The suspension test first creates compliance rows for its computer, because its query
 * selects rows by compliance type. Each test asserts both the route's JSON answer and the rows it
 * wrote.
 */
package com.branovia.patchgovernance.endpoints;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.patchgovernance.services.ComputerComplianceService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

/** Routes of the endpoints view: smart group (un)assignment, suspensions, the groups report. */
class PgComputerRoutesTest extends EndpointsTestBase {

    /**
     * Root path that every route in these tests extends.
     */
    private static final String BASE = "/experimental/patch-governance/pg-computer";

    /**
     * Used only to give the suspension test's computer its compliance rows.
     */
    @Autowired private ComputerComplianceService complianceService;

    /** A global for-patching smart group (platform data) with the given query, created by the admin. */
    private long smartGroup(String name, String filters) {
        // The creator is looked up by the username admin inside the same insert statement; the row
        // is READY, GLOBAL and marked for patching.
        long id = nextId("saved_filters");
        jdbc.update("insert into saved_filters(id, filters, for_patching, name, status, type, creator_id)"
                + " values (?, ?, true, ?, 'READY', 'GLOBAL', (select id from app_user where username = 'admin'))", id, filters, name);
        return id;
    }

    /**
     * Endpoint ids that carry the tag, sorted by id so that containsExactly compares them in a
     * fixed order.
     */
    private List<Long> taggedEndpoints(String tag) {
        return jdbc.queryForList("select et.endpoint_server_id from endpoint_server_tags et join tag t on t.id = et.tag_id"
                + " where t.name = ? order by 1", Long.class, tag);
    }

    @Test
    void assignGroupTagsTheQueriedEndpointsAndUnassignUntagsThem() {
        String prefix = unique("sg");
        String tag = unique("web");
        long first = endpoint(prefix + "-a", "WINDOWS", "ALL_WINDOWS", false, null);
        long second = endpoint(prefix + "-b", "WINDOWS", "ALL_WINDOWS", false, null);
        computerOf(first);
        computerOf(second);
        // The group's filter matches endpoints carrying the tag, so assigning the group adds the
        // tag to the queried endpoints.
        long group = smartGroup(prefix, "{\"tagName\":{\"$in\":[\"" + tag + "\"]}}");

        // The like filter on the prefix selects both endpoints, prefix-a and prefix-b, so the
        // answer reports the group's name and an updatedCnt of 2.
        Map<String, Object> assigned = rest().postForObject(BASE + "/action/assign-group", Map.of("queryEntity", "COMPUTER",
                "filter", "{\"name\":{\"$like\":\"" + prefix + "\"}}", "groupId", List.of(group)), Map.class);

        assertThat(assigned).containsEntry("groupNames", List.of(prefix)).containsEntry("updatedCnt", 2);
        assertThat(taggedEndpoints(tag)).containsExactly(first, second);
        // Assigning also records the smart group as one INTERNAL pg_computer_group row bound to
        // the saved filter.
        assertThat(count("pg_computer_group where saved_filter_id = ? and source = 'INTERNAL'", group)).isOne();

        // An exact match on prefix-a narrows the unassign to the first endpoint: updatedCnt is 1,
        // the second keeps the tag, and one audit entry names the endpoint and the group.
        Map<String, Object> unassigned = rest().postForObject(BASE + "/action/unassign-group", Map.of("queryEntity", "COMPUTER",
                "filter", "{\"name\":{\"$eq\":\"" + prefix + "-a\"}}", "groupId", List.of(group)), Map.class);

        assertThat(unassigned).containsEntry("updatedCnt", 1);
        assertThat(taggedEndpoints(tag)).containsExactly(second);
        assertThat(count("log_entry where description = ?", "Endpoint " + prefix + "-a removed from smart group " + prefix)).isOne();
    }

    @Test
    void suspensionRouteSuspendsAndUnsuspendsTheQueriedComputers() {
        String name = unique("susp");
        long computer = computerOf(endpoint(name, "WINDOWS", "ALL_WINDOWS", false, null));
        // Without compliance rows, the type ALL part of the query below would match nothing.
        complianceService.onComputersAdd(computerService.readById(List.of(computer)));
        String query = "{\"$and\":[{\"type\":{\"$eq\":\"ALL\"}},{\"computerName\":{\"$eq\":\"" + name + "\"}}]}";

        // The answer has one row for the computer, with reason USER_SUSPENSION and toDate echoed
        // back with a 00:00 time appended.
        Map<String, Object> suspended = rest().postForObject(BASE + "/suspension", Map.of("query", query, "suspension", Map.of(
                "action", "SUSPEND", "type", "BETWEEN_DATES", "timeZone", "UTC", "fromDate", "2026/01/01", "toDate", "2099/01/31")), Map.class);

        assertThat((List<Map<String, Object>>) suspended.get("content")).singleElement()
                .satisfies(row -> assertThat(row).containsEntry("reason", "USER_SUSPENSION").containsEntry("toDate", "2099/01/31 00:00"));
        assertThat(count("pg_computer_suspension where computer_id = ? and reason = 'USER_SUSPENSION'", computer)).isOne();

        // SKIP_NEXT needs a maintenance window, which this computer lacks, so the call must be
        // refused; the BETWEEN_DATES suspension must still be the only one stored.
        ResponseEntity<String> skip = rest().postForEntity(BASE + "/suspension", Map.of("query", query, "suspension", Map.of(
                "action", "SUSPEND", "type", "SKIP_NEXT", "skipNextMaintenanceQty", 1)), String.class);
        assertThat(skip.getStatusCode().is2xxSuccessful()).as("SKIP_NEXT without a maintenance window").isFalse();
        assertThat(count("pg_computer_suspension where computer_id = ? and type = 'BETWEEN_DATES'", computer)).isOne();

        // UNSUSPEND removes every suspension row of the computer, not just the one of the type
        // last set.
        rest().postForObject(BASE + "/suspension", Map.of("query", query, "suspension", Map.of("action", "UNSUSPEND")), Map.class);
        assertThat(count("pg_computer_suspension where computer_id = ?", computer)).isZero();
    }

    @Test
    void groupsReportListsTheQueriedComputersWithTheirGroups() throws IOException {
        String name = unique("rep");
        long computer = computerOf(endpoint(name, "LINUX", "LINUX_UBUNTU_22_04", false, null));
        // Group and membership rows are inserted directly, both READY, so the report has a group
        // to list without any assign call.
        long group = nextId("pg_computer_group");
        jdbc.update("insert into pg_computer_group(id, name, source, status, saved_filter_id) values (?, ?, 'INTERNAL', 'READY', ?)",
                group, name + "-group", smartGroup(name + "-group", "{\"tagName\":{\"$eq\":\"x\"}}"));
        jdbc.update("insert into pg_computer_to_group(id, status, computer_id, group_id) values (?, 'READY', ?, ?)",
                nextId("pg_computer_to_group"), computer, group);

        // The query is passed as a URI variable, so its braces and quotes are encoded as a value
        // instead of being read as template placeholders.
        ResponseEntity<byte[]> response = rest().getForEntity(BASE + "/report?reportType=groups&query={q}", byte[].class,
                "{\"name\":{\"$eq\":\"" + name + "\"}}");

        // The body is a zip archive; once unzipped, its quoted CSV columns contain the name twice,
        // then the OS display name, MANAGED, an empty field and the group name.
        assertThat(unzip(response.getBody()))
                .contains("\"" + name + "\",\"" + name + "\",").contains("\"Ubuntu 22.04\",\"MANAGED\",\"\",\"" + name + "-group\"");
        // A tags report requested without a query is expected to fail with a non-2xx status.
        assertThat(rest().getForEntity(BASE + "/report?reportType=tags", String.class).getStatusCode().is2xxSuccessful()).isFalse();
    }
}
