/*
 * Integration tests that write endpoints, computers, updates and per-computer update statuses,
 * start the compliance calculation through the job route or ComputerComplianceService, wait for
 * the rows it writes to pg_computer_compliance, and then check the REST compliance list, the patch
 * list, the zipped CSV reports and the tag actions. Every test builds its names with unique(), so
 * its queries only match rows it created itself.
 */
package com.branovia.patchgovernance.endpoints;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusRepository;
import com.branovia.patchgovernance.repositories.UpdatePatchRepository;
import com.branovia.patchgovernance.services.ComputerComplianceService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Compliance of computers: the calculation, the compliance list and its CSV reports, the tag actions. */
class ComputerComplianceTest extends EndpointsTestBase {

    /**
     * Every route is appended directly after this prefix, so routes are written without a leading
     * slash.
     */
    private static final String BASE = "/experimental/patch-governance/";

    @Autowired private UpdatePatchRepository patchRepository;
    @Autowired private ComputerUpdateStatusRepository statusRepository;
    @Autowired private ComputerComplianceService complianceService;
    /**
     * Used inside the transaction in status(), so em.find returns a managed PgComputer that the
     * new status row can reference.
     */
    @Autowired private EntityManager em;

    /**
     * In one transaction, saves a new IMPORTANT, UNAPPROVED update with the given uid and
     * category, plus an ENDPOINT-sourced status row for the computer. Each call creates a new
     * update, so every uid passed in must be distinct.
     */
    private void status(long computer, String uid, String category, EndpointUpdateStatus status, EndpointUpdateFailureReason failure) {
        tx.executeWithoutResult(s -> {
            UpdatePatch patch = patchRepository.save(new UpdatePatch().setUpdateUid(uid).setTitle("Title of " + uid).setCategory(category)
                    .setSeverity(UpdateSeverity.IMPORTANT).setApprovalStatus(ApprovalStatus.UNAPPROVED));
            ComputerUpdateStatus row = new ComputerUpdateStatus().setComputer(em.find(PgComputer.class, computer)).setUpdate(patch)
                    .setSource(ComputerUpdateStatusSource.ENDPOINT).setNotFailedStatus(status);
            // A failure reason is only set when one is given; null leaves the row without one.
            statusRepository.save(failure == null ? row : row.setFailure(failure));
        });
    }

    /** The CSV of the zipped report a route answers. */
    private String report(String route, String query) throws IOException {
        // Adds the query as the first or the next parameter, depending on whether the route
        // already has a "?"; for example
        // "servers-compliance/missing-updates-report?security=false" gets "&query={q}". Passing
        // the JSON through the {q} template variable lets RestTemplate encode its braces and
        // quotes.
        ResponseEntity<byte[]> response = rest().getForEntity(BASE + route + (route.contains("?") ? "&" : "?") + "query={q}", byte[].class, query);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        return unzip(response.getBody());
    }

    /**
     * One computer with four statuses: installed, missing, ignored-missing, and missing with an
     * install failure.
     */
    @Test
    void recalculationCountsEachKindOfStatusAndTheReportsShowThem() throws IOException {
        String name = unique("cc");
        long computer = computerOf(endpoint(name, "WINDOWS", "ALL_WINDOWS", false, null));
        status(computer, name + "-inst", "Updates", EndpointUpdateStatus.INSTALLED, null);
        status(computer, name + "-miss", "Security Updates", EndpointUpdateStatus.MISSING, null);
        status(computer, name + "-ign", "Updates", EndpointUpdateStatus.IGNORED_MISSING, null);
        status(computer, name + "-fail", "Updates", EndpointUpdateStatus.MISSING, EndpointUpdateFailureReason.INSTALL_FAILED);

        // The job route only starts the calculation and answers an empty JSON object; the results
        // are waited for below.
        ResponseEntity<String> run = rest().getForEntity(BASE + "jobs/computer-compliance-calc/run", String.class);
        assertThat(run.getBody()).isEqualTo("{}");

        // Waits both for the ALL row to exist and for its installed count to reach 1, so the
        // values read next are the calculated ones.
        await("the computer's compliance", () -> count("pg_computer_compliance where computer_id = ? and type = 'ALL'", computer) == 1
                && count("pg_computer_compliance where computer_id = ? and installed_count = 1", computer) == 1);
        assertThat(jdbc.queryForMap("select installed_count, not_installed_count, not_installed_limited_count, failed_count, suspension"
                + " from pg_computer_compliance where computer_id = ? and type = 'ALL'", computer))
                .isEqualTo(Map.of("installed_count", 1, "not_installed_count", 1, "not_installed_limited_count", 2,
                        "failed_count", 1, "suspension", 2));
        // A row of type RP_ALL_NOT_NEW is written for the computer too, with nothing counted as
        // installed.
        assertThat(count("pg_computer_compliance where computer_id = ? and type = 'RP_ALL_NOT_NEW' and installed_count = 0", computer)).isOne();

        // Filter language: $and over a type equality and a computer-name equality, so only this
        // computer's ALL row matches.
        String query = "{\"$and\":[{\"type\":{\"$eq\":\"ALL\"}},{\"computerName\":{\"$eq\":\"" + name + "\"}}]}";
        // 25.00% is 1 installed out of the 4 statuses: the ignored-missing update counts against
        // compliance like a missing one.
        assertThat(report("servers-compliance/report", query)).contains("\"" + name + "\",", "\"1\",\"2\",\"1\",\"25.00%\""); // overall: ignored ones count as missing
        // Only one Windows computer matches, so the Windows row and the grand total show the same
        // 25.00%.
        assertThat(report("servers-compliance/report/os", query)).contains("\"Windows\",\"25.00%\"", "\"Grand Total\",\"25.00%\"");
        String missing = report("servers-compliance/missing-updates-report?security=true&compliance=all", query);
        // security=true keeps only the "Security Updates" category; the ignored and failed updates
        // are in "Updates", so they are left out.
        assertThat(missing).contains(name + "-miss").doesNotContain(name + "-ign").doesNotContain(name + "-fail");
        // Without the security filter, the ignored-missing update appears in the report.
        assertThat(report("servers-compliance/missing-updates-report?security=false", query)).contains(name + "-ign");
    }

    /**
     * Only one of the computer's two missing updates is approved in the plan, so the plan's row
     * must count just that one.
     */
    @Test
    void planOfTheComputersGroupGetsItsComplianceRowPatchesAndActionsReport() throws IOException {
        String name = unique("rp");
        long computer = computerOf(endpoint(name, "WINDOWS", "ALL_WINDOWS", false, null));
        status(computer, name + "-miss", "Updates", EndpointUpdateStatus.MISSING, null);
        status(computer, name + "-other", "Updates", EndpointUpdateStatus.MISSING, null);
        // Ids for the rows inserted by hand are reserved up front, so the later inserts can
        // reference one another.
        long filter = nextId("saved_filters"), group = nextId("pg_computer_group"), cycle = nextId("pg_cycle"), plan = nextId("pg_remediation_plan");
        // Chain of rows: saved filter, then a group built from it, then the computer's membership,
        // then a cycle whose APPLY step targets the group, then an IN_PROGRESS plan on that cycle.
        jdbc.update("insert into saved_filters(id, filters, for_patching, name, status, type) values (?, '{}', true, ?, 'READY', 'GLOBAL')", filter, name);
        jdbc.update("insert into pg_computer_group(id, name, source, status, saved_filter_id) values (?, ?, 'INTERNAL', 'READY', ?)", group, name, filter);
        jdbc.update("insert into pg_computer_to_group(id, status, computer_id, group_id) values (?, 'READY', ?, ?)", nextId("pg_computer_to_group"), computer, group);
        jdbc.update("insert into pg_cycle(id) values (?)", cycle);
        jdbc.update("insert into pg_cycle_step(id, action, order_number, cycle_id, computer_group_id) values (?, 'APPLY', 0, ?, ?)", nextId("pg_cycle_step"), cycle, group);
        jdbc.update("insert into pg_remediation_plan(id, archived, emergency_plan, name, status, cycle_id) values (?, false, false, ?, 'IN_PROGRESS', ?)", plan, name, cycle);
        // insert … select finds the update by its uid, so only the -miss update gets an
        // APPROVED_INSTALL status in the plan; -other stays outside it.
        jdbc.update("insert into pg_update_rp_status(id, approval_status, failed_count, ignored_not_installed_count, in_progress_count, installed_count,"
                + " not_installed_count, remediation_plan_id, update_id) select ?, 'APPROVED_INSTALL', 0, 0, 0, 0, 0, ?, id from pg_update where update_uid = ?",
                nextId("pg_update_rp_status"), plan, name + "-miss");

        // Called directly rather than through the job route; the RP row is still waited for below.
        complianceService.calculateCompliance(computer);
        // A not_installed_count of 1 on the RP row shows that the unapproved -other update was
        // left out of the plan's count.
        await("the plan's compliance row", () -> count("pg_computer_compliance where computer_id = ? and type = 'RP'"
                + " and remediation_plan_id = ? and not_installed_count = 1", computer, plan) == 1);

        Map<?, ?> patches = rest().getForObject(BASE + "servers-compliance/patches?computerId={c}&remediationPlanId={p}&patchStatus=MISSING",
                Map.class, computer, plan);
        // The MISSING list for the plan holds only the approved update, even though the computer
        // is missing two.
        assertThat((List<Map<String, Object>>) patches.get("patchList")).extracting(p -> p.get("updateId")).containsExactly((Object) (name + "-miss"));
        // The actions report row carries the plan id, the plan name, "Yes" and the update uid, in
        // that order.
        assertThat(report("servers-compliance/rp-actions-report", "{\"remediationPlanId\":{\"$eq\":" + plan + "}}"))
                .contains("\"" + plan + "\",\"" + name + "\",\"Yes\",\"" + name + "-miss\"");
    }

    /**
     * Three computers share a prefix; the middle one has a CONNECTED agent and the other two do
     * not.
     */
    @Test
    void complianceListFiltersOnTheEndpointsAgentStateAndPages() {
        String prefix = unique("cl");
        long first = computerOf(endpoint(prefix + "-a", "WINDOWS", "ALL_WINDOWS", false, null));
        long connected = computerOf(endpoint(prefix + "-b", "WINDOWS", "ALL_WINDOWS", true, null));
        long last = computerOf(endpoint(prefix + "-c", "WINDOWS", "ALL_WINDOWS", false, null));
        // Adds the three computers to compliance, so they can be found by a query on the ALL type.
        complianceService.onComputersAdd(computerService.readById(List.of(first, connected, last)));

        // The NOT_CONNECTED filter leaves two matches, -a and -c.
        String query = "{\"$and\":[{\"type\":{\"$eq\":\"ALL\"}},{\"computerName\":{\"$like\":\"" + prefix + "\"}},"
                + "{\"connectorState\":{\"$eq\":\"NOT_CONNECTED\"}}]}";
        // Sorted ascending by name, the matches are -a then -c; with size 1, page 1 (counted from
        // 0) holds -c.
        Map<?, ?> page = rest().getForObject(BASE + "servers-compliance?query={q}&page=1&size=1&sort=computerName:asc", Map.class, query);

        // total counts every match, not just the rows on the page.
        assertThat(page.get("total")).isEqualTo(2);
        assertThat((List<Map<String, Object>>) page.get("content")).extracting(row -> row.get("name")).containsExactly((Object) (prefix + "-c"));

        // The same query sent in a POST body gives the same total.
        Map<?, ?> posted = rest().postForObject(BASE + "servers-compliance?size=5", Map.of("query", query), Map.class);
        assertThat(posted.get("total")).isEqualTo(2);
    }

    @Test
    void tagActionsChangeTheTagsOfTheQueriedComputersEndpoints() {
        String name = unique("tag");
        long endpoint = endpoint(name, "WINDOWS", "ALL_WINDOWS", false, null);
        // A second computer that the query does not match, so the test shows the tag lands only on
        // the queried one.
        long other = endpoint(unique("tag"), "WINDOWS", "ALL_WINDOWS", false, null);
        complianceService.onComputersAdd(computerService.readById(List.of(computerOf(endpoint), computerOf(other))));
        long tag = nextId("tag");
        // The tag row is created with source USER.
        jdbc.update("insert into tag(id, name, source) values (?, ?, 'USER')", tag, unique("t"));
        Map<String, Object> action = Map.of("query", "{\"computerName\":{\"$eq\":\"" + name + "\"}}", "tags", List.of(tag));

        rest().postForObject(BASE + "tags/add", new HttpEntity<>(action), Map.class);
        // Tags are written to the endpoint's row in endpoint_server_tags, not to the pg
        // computer's.
        assertThat(jdbc.queryForList("select endpoint_server_id from endpoint_server_tags where tag_id = ?", Long.class, tag))
                .containsExactly(endpoint);

        rest().postForObject(BASE + "tags/remove", new HttpEntity<>(action), Map.class);
        // Removing with the same query leaves no link to the tag at all.
        assertThat(count("endpoint_server_tags where tag_id = ?", tag)).isZero();
    }
}
