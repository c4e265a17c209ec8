/*
 * Integration tests drive remediation plans through the program's REST endpoints and services,
 * then check the outcome with plain SQL on the tables behind them. Every test starts from the
 * fixtures setUp builds through PlansTestData: a Linux group and a Windows group, one computer in
 * each, and one update recorded against each computer, so a plan can cover either group or both.
 * Most tests create a plan in NEW and activate it with a PATCH before the step under test. Jobs
 * and services with no endpoint of their own are called directly, and asynchronous effects are
 * polled with await before the assertions.
 */
package com.branovia.patchgovernance.plans;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.model.AppUser;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.patchgovernance.services.RemediationPlanUpdateStatusEventJob;
import com.branovia.patchgovernance.test.IntegrationTest;
import com.branovia.utils.Pair;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

class RemediationPlansTest extends IntegrationTest {

    @Autowired
    private RemediationPlanUpdateStatusEventJob updateStatusEventJob;

    @Autowired
    private ComputerComplianceService complianceService;

    @Autowired
    private RemediationService remediationService;

    @Autowired
    private UserLoginTemplate loginTemplate;

    /**
     * data.group returns a pair of ids: index 0 is what plans and user scopes take as the group,
     * index 1 is what a computer is attached to and what cycle steps record.
     */
    private PlansTestData data;
    private long[] linuxGroup;
    private long[] windowsGroup;
    private long linux;
    private long windows;
    private long linuxUpdate;
    private long windowsUpdate;

    @BeforeEach
    void setUp() {
        // Built fresh before each test, with nextId supplying row ids, so names carrying data.tag
        // keep one test's rows apart from another's.
        data = new PlansTestData(jdbc, rest(), this::nextId);
        linuxGroup = data.group("lin");
        windowsGroup = data.group("win");
        // Arguments are the group to join, the name (prefixed with data.tag), the platform and the
        // OS family.
        linux = data.computer(linuxGroup[1], "lin1", "LINUX_UBUNTU_22_04", "LINUX");
        windows = data.computer(windowsGroup[1], "win1", "ALL_WINDOWS", "WINDOWS");
        // The last argument is the computer the update is recorded against; the Windows update is
        // recorded only against the Windows computer, which the counting test relies on.
        linuxUpdate = data.update("USN-1", "CRITICAL", "LINUX_UBUNTU_22_04", linux);
        windowsUpdate = data.update("KB1", "IMPORTANT", "ALL_WINDOWS", windows);
    }

    @Test
    void createsConfiguresAndActivatesPlan() throws Exception {
        // Created with both updates and both groups; the trailing varargs are the groups, each
        // becoming a cycle step.
        long id = data.newPlan("rp", new long[]{linuxUpdate, windowsUpdate}, linuxGroup[0], windowsGroup[0]);
        assertThat(data.status(id)).isEqualTo("NEW");

        assertThat(data.send(HttpMethod.PATCH, "remediation-plans/" + id + "/activate", null).getStatusCode()).isEqualTo(HttpStatus.OK);

        Map<?, ?> plan = data.plan(id);
        assertThat(plan.get("rpStatus")).isEqualTo("PENDING");
        // The plan holds the CRITICAL Linux update, and the read-back marks it critical.
        assertThat(plan.get("criticalPlan")).isEqualTo(true);
        // A pending plan's compliance numbers come from a report its (read-only) conversion saves.
        assertThat(((Map<?, ?>) plan.get("devicesCompliance")).get("totalQty")).isEqualTo(2);
        // One cycle step per group handed to newPlan: two groups give two steps.
        assertThat(((Map<?, ?>) plan.get("remediationCycle")).get("cycleSteps")).asList().hasSize(2);
    }

    @Test
    void updateStatusEventJobCountsMissingComputersOfThePlanGroups() throws Exception {
        long id = data.newPlan("counts", new long[]{linuxUpdate, windowsUpdate}, linuxGroup[0]);
        data.send(HttpMethod.PATCH, "remediation-plans/" + id + "/activate", null);

        // Called directly, so the counts are computed synchronously before the query below.
        updateStatusEventJob.run();

        // Only the plan's group counts: the Windows update is missing on a computer outside it.
        assertThat(jdbc.queryForList("select not_installed_count from pg_update_rp_status where remediation_plan_id = ? order by update_id",
                Integer.class, id)).containsExactly(1, 0);
    }

    @Test
    void planLosingItsUpdatesFallsBackToPendingConfiguration() throws Exception {
        long id = data.newPlan("drop", new long[]{linuxUpdate}, linuxGroup[0]);
        assertThat(data.status(id)).isEqualTo("NEW");

        // A REMOVE change whose filter selects the plan's only update, leaving the plan empty.
        Map<?, ?> answer = data.send(HttpMethod.PATCH, "remediation-plans/" + id + "/updates", Map.of("changesDtoList",
                List.of(Map.of("action", "REMOVE", "filter", "{\"id\":{\"$in\":[" + linuxUpdate + "]}}")))).getBody();

        assertThat(answer.get("hasUnapprovedPatches")).isEqualTo(false);
        // The status change follows the request rather than coming back with it, so it is polled
        // before the final check.
        await("the plan's new status", () -> "PENDING_CONFIGURATION".equals(data.status(id)));
        assertThat(data.status(id)).isEqualTo("PENDING_CONFIGURATION");
    }

    @Test
    void refusesTransitionsTheStatusTableForbids() {
        long id = data.newPlan("rules", new long[]{linuxUpdate}, linuxGroup[0]);
        data.send(HttpMethod.PATCH, "remediation-plans/" + id + "/activate", null);

        // Back to configuration, and deleting an active plan, are refused; the plan stays pending.
        assertThat(data.send(HttpMethod.PUT, "remediation-plans/" + id, data.planBody("rules", "PENDING_CONFIGURATION", linuxGroup[0]))
                .getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(data.send(HttpMethod.DELETE, "remediation-plans/" + id, null).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(data.status(id)).isEqualTo("PENDING");
    }

    @Test
    void cancelsArchivesAndDeletesPlanKeepingASnapshot() {
        long id = data.newPlan("cancel", new long[]{linuxUpdate}, linuxGroup[0]);
        data.send(HttpMethod.PATCH, "remediation-plans/" + id + "/activate", null);

        // A PUT carries the whole plan body; only the status in it differs from what the plan
        // holds.
        Map<?, ?> cancelled = data.send(HttpMethod.PUT, "remediation-plans/" + id, data.planBody("cancel", "CANCELLED", linuxGroup[0])).getBody();
        assertThat(cancelled.get("rpStatus")).isEqualTo("CANCELLED");
        // The cancellation came through the REST call, so the plan records a user as its
        // canceller.
        assertThat(cancelled.get("cancelledBy")).isEqualTo("USER");

        String query = "{\"id\":{\"$eq\":" + id + "}}";
        // The archive endpoint takes a query in the request body and answers with the plans it
        // archived; the id filter expects exactly one.
        assertThat(rest().postForEntity(PlansTestData.BASE + "remediation-plans/archive/canceled", query, List.class).getBody()).hasSize(1);
        assertThat(jdbc.queryForObject("select archived from pg_remediation_plan where id = ?", Boolean.class, id)).isTrue();

        // The query travels as a URI template variable, so its JSON braces are encoded rather than
        // read as further template placeholders.
        rest().exchange(PlansTestData.BASE + "remediation-plans/archived?query={q}", HttpMethod.DELETE, null, List.class, query);

        assertThat(jdbc.queryForObject("select count(*) from pg_remediation_plan where id = ?", Integer.class, id)).isZero();
        // The plan row is gone, but its snapshot survives with the last status it held.
        assertThat(jdbc.queryForObject("select status from pg_remediation_plan_snapshot where remediation_plan_id = ?", String.class, id))
                .isEqualTo("CANCELLED");
    }

    @Test
    void createsPlanFromQueriesForTheMatchingComputersOnly() throws Exception {
        // The computers query runs over computer compliance, which a scan computes.
        for (long computer : new long[]{linux, windows}) {
            // Compliance is computed per computer; without it the computers query below matches
            // nothing.
            complianceService.calculateCompliance(computer);
        }
        // Both computers need an 'ALL' compliance row before the query can be trusted, hence the
        // poll.
        await("the computers' compliance", () -> jdbc.queryForObject("select count(distinct computer_id) from pg_computer_compliance"
                + " where computer_id in (?, ?) and type = 'ALL'", Integer.class, linux, windows) == 2);
        // The computers query names only win1, while the updates query names both updates. Only
        // the Windows update is missing on win1, so the plan should hold that update alone and one
        // step on win1's group.
        Map<?, ?> plan = data.send(HttpMethod.POST, "remediation-plans/action/create-from-query", Map.of(
                "rpName", data.tag + "query",
                "computersQry", "{\"computerName\":{\"$eq\":\"" + data.tag + "win1\"}}",
                "updatesQry", "{\"updateUid\":{\"$in\":[\"" + data.tag + "USN-1\",\"" + data.tag + "KB1\"]}}")).getBody();

        long id = ((Number) plan.get("id")).longValue();
        assertThat(plan.get("rpStatus")).isEqualTo("NEW");
        assertThat(jdbc.queryForList("select update_id from pg_update_rp_status where remediation_plan_id = ?", Long.class, id))
                .containsExactly(windowsUpdate);
        assertThat(jdbc.queryForList("select distinct s.computer_group_id from pg_cycle_step s join pg_remediation_plan p on p.cycle_id = s.cycle_id"
                + " where p.id = ?", Long.class, id)).containsExactly(windowsGroup[1]);
    }

    @Test
    void userSeesPlansAsFarAsHisEndpointScopeCoversTheirGroups() {
        // Three plans whose groups sit fully inside, partly inside and fully outside the Linux
        // scope.
        long both = data.newPlan("both", new long[]{linuxUpdate}, linuxGroup[0], windowsGroup[0]);
        long own = data.newPlan("own", new long[]{linuxUpdate}, linuxGroup[0]);
        long other = data.newPlan("other", new long[]{windowsUpdate}, windowsGroup[0]);
        // A user of the platform whose scope is the Linux smart group.
        long userId = nextId("app_user");
        // A non-admin, non-system user, so the scope filter below decides what he sees.
        jdbc.update("insert into app_user(id, username, first_name, last_name, admin, is_system_user) values (?, ?, 'Scoped', 'User', false, false)",
                userId, data.tag + "user");
        jdbc.update("insert into user_scope_saved_filter(id, user_id, saved_filter_id) values (nextval('user_scope_saved_filter_seq'), ?, ?)",
                userId, linuxGroup[0]);
        AppUser user = new AppUser().setId(userId).setUsername(data.tag + "user");

        // invokeSecured runs readAllPartitioned as this user. The pair's first list holds plans
        // whose groups all fall inside his scope, and the second holds plans that only partly do.
        // A plan on a group wholly outside appears in neither.
        Pair<List<RemediationPlan>, List<RemediationPlan>> plans = loginTemplate.invokeSecured(remediationService::readAllPartitioned, user);

        assertThat(plans.getFirst()).extracting(RemediationPlan::getId).contains(own).doesNotContain(both, other);
        assertThat(plans.getSec()).extracting(RemediationPlan::getId).contains(both).doesNotContain(own, other);
    }

    @Test
    void duplicatesPlanWithItsUpdatesOnly() {
        long id = data.newPlan("orig", new long[]{linuxUpdate, windowsUpdate}, linuxGroup[0]);

        // The duplicate endpoint answers with the new plan, whose id is used below.
        Map<?, ?> copy = data.send(HttpMethod.POST, "remediation-plans/duplicate/" + id, null).getBody();

        assertThat(copy.get("name")).isEqualTo(data.tag + "orig (copy)");
        assertThat(copy.get("rpStatus")).isEqualTo("PENDING_CONFIGURATION");
        // Both updates are copied, each with no approval status, matching the copy's return to
        // PENDING_CONFIGURATION.
        assertThat(jdbc.queryForObject("select count(*) from pg_update_rp_status where remediation_plan_id = ? and approval_status is null",
                Integer.class, copy.get("id"))).isEqualTo(2);
    }

    @Test
    void deletingNewPlansLeavesThoseOfASequence() {
        long loose = data.newPlan("loose", new long[]{linuxUpdate}, linuxGroup[0]);
        long sequenced = data.newPlan("sequenced", new long[]{linuxUpdate}, linuxGroup[0]);
        // A one-step sequence that references only the second plan.
        data.send(HttpMethod.POST, "sequences", Map.of("name", data.tag + "seq", "sequence", List.of(Map.of("rpId", sequenced, "order", 0,
                "approval", "AUTOMATIC", "criteriaType", "ACTIONS", "actionsOrDevices", 0, "compliance", 0))));

        // One delete call over both ids; the plan held by a sequence is left in place.
        rest().exchange(PlansTestData.BASE + "remediation-plans/new?query={q}", HttpMethod.DELETE, null, List.class,
                "{\"id\":{\"$in\":[" + loose + "," + sequenced + "]}}");

        assertThat(jdbc.queryForList("select id from pg_remediation_plan where id in (?, ?)", Long.class, loose, sequenced)).containsExactly(sequenced);
    }

    /**
     * Posts a CSV vulnerability report as a multipart upload and returns only the HTTP status. The
     * 'Generic' parser row is inserted only when missing, so repeated calls and tests don't
     * duplicate it.
     */
    private HttpStatus importReport(String csv) {
        jdbc.update("insert into pg_vulnerability_parser(id, name) select nextval('pg_vulnerability_parser_seq'), 'Generic'"
                + " where not exists (select 1 from pg_vulnerability_parser where name = 'Generic')");
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The anonymous subclass gives the part a filename; without one, the byte resource would
        // not be sent as a file upload.
        form.add("file", new ByteArrayResource(csv.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "report.csv";
            }
        });
        // The provider names the parser row ensured above; the type marks the file as CSV.
        form.add("provider", "Generic");
        form.add("type", "csv");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest().postForEntity(PlansTestData.BASE + "remediation-plans/action/import", new HttpEntity<>(form, headers), String.class)
                .getStatusCode();
    }

    @Test
    void createsPlanFromImportedVulnerabilityReport() {
        // The report matches computers by IP and hostname, so it reuses the IP stored for lin1.
        String ip = jdbc.queryForObject("select ip_address from pg_computer where id = ?", String.class, linux);
        assertThat(importReport("ip,hostname,advisory\n" + ip + "," + data.tag + "lin1," + data.tag + "USN-1\n")).isEqualTo(HttpStatus.OK);

        // The plan is built from imported results for the provider, narrowed by the filter to the
        // Linux computer.
        Map<?, ?> plan = data.send(HttpMethod.POST, "remediation-plans/action/create-from-csv?provider=Generic",
                Map.of("filter", "{\"computerId\":{\"$eq\":" + linux + "}}")).getBody();

        assertThat(plan.get("creationType")).isEqualTo("CSV_IMPORT_BASED");
        assertThat(jdbc.queryForList("select update_id from pg_update_rp_status where remediation_plan_id = ?", Long.class, plan.get("id")))
                .containsExactly(linuxUpdate);
    }

    @Test
    void importLinksNothingForARowWithoutAdvisoryAndEndsOnASupersessionCycle() {
        String ip = jdbc.queryForObject("select ip_address from pg_computer where id = ?", String.class, linux);
        // A row with an empty advisory column; the import must link no update to lin1 for it.
        importReport("ip,hostname,advisory\n" + ip + "," + data.tag + "lin1,\n");
        assertThat(jdbc.queryForObject("select count(*) from pg_computer_update_status s join pg_computer_update_status_to_vuln_parser p"
                + " on p.status_id = s.id where s.computer_id = ? and s.update_id = ?", Integer.class, linux, linuxUpdate)).isZero();

        // Two updates recorded against no computer, joined below in a supersession loop: a is
        // superseded by b and b by a.
        long a = data.update("USN-A", "HIGH", "LINUX_UBUNTU_22_04"), b = data.update("USN-B", "HIGH", "LINUX_UBUNTU_22_04");
        jdbc.update("insert into pg_update_supersession(update_id, superseded_by_id) values (?, ?), (?, ?)", a, b, b, a);
        // Importing an advisory inside that loop still has to finish with OK and record one status
        // row for lin1 and update a.
        assertThat(importReport("ip,hostname,advisory\n" + ip + "," + data.tag + "lin1," + data.tag + "USN-A\n")).isEqualTo(HttpStatus.OK);
        assertThat(jdbc.queryForObject("select count(*) from pg_computer_update_status where computer_id = ? and update_id = ?",
                Integer.class, linux, a)).isEqualTo(1);
    }

    @Test
    void anImportedUnknownAdvisoryKeepsItsOriginThroughTheWsusCleanUp() {
        String ip = jdbc.queryForObject("select ip_address from pg_computer where id = ?", String.class, linux);
        // An advisory the program does not know before the import, so the import itself creates
        // the update.
        String advisory = data.tag + "ADV-2";
        assertThat(importReport("ip,hostname,advisory\n" + ip + "," + data.tag + "lin1," + advisory + "\n")).isEqualTo(HttpStatus.OK);

        // Runs the WSUS fetch job through its endpoint; afterwards the update must still name
        // 'Generic' as its only origin.
        rest().getForEntity(PlansTestData.BASE + "jobs/fetch-wsus/run", String.class);

        assertThat(jdbc.queryForList("select o.name from pg_update u join pg_update_to_origin x on x.update_id = u.id"
                + " join pg_update_origin o on o.id = x.origin_id where u.update_uid = ?", String.class, advisory)).containsExactly("Generic");
    }

    @Test
    void nextImportRemovesTheComputersOnlyTheLastReportMade() {
        String unknown = data.tag + "unknown";
        // A row for a host the program does not know creates a computer that the vulnerability
        // parser manages.
        assertThat(importReport("ip,hostname,advisory\n192.0.2.9," + unknown + ",ADV-1\n")).isEqualTo(HttpStatus.OK);
        String count = "select count(*) from pg_computer where ep_name = ? and managed_by = 'VULNERABILITY_PARSER'";
        assertThat(jdbc.queryForObject(count, Integer.class, unknown)).isEqualTo(1);

        // A report with a header and no rows: the computer only the previous report created must
        // go.
        assertThat(importReport("ip,hostname,advisory\n")).isEqualTo(HttpStatus.OK);

        assertThat(jdbc.queryForObject(count, Integer.class, unknown)).isZero();
    }

    @Test
    void reportsPlansAndActivitiesAsZippedCsvAndPlanAsPdf() throws Exception {
        long id = data.newPlan("report", new long[]{linuxUpdate}, linuxGroup[0]);
        data.send(HttpMethod.PATCH, "remediation-plans/" + id + "/activate", null);

        // unzip opens the zipped plans report; the query variable limits it to this plan.
        String csv = unzip(rest().getForObject(PlansTestData.BASE + "remediation-plans/report?query={q}", byte[].class,
                "{\"id\":{\"$eq\":" + id + "}}"));
        // The report starts with a quoted header row and holds a quoted row carrying this plan's
        // id and name.
        assertThat(csv).startsWith("\"ID\",\"Name\"").contains("\"" + id + "\",\"" + data.tag + "report\"");

        byte[] pdf = rest().getForObject(PlansTestData.BASE + "remediation-plans/" + id + "/report/pdf", byte[].class);
        // The first five bytes of any PDF file are its signature.
        assertThat(new String(pdf, 0, 5, StandardCharsets.US_ASCII)).isEqualTo("%PDF-");

        // The activities report, with output included, also comes zipped and starts with its
        // quoted header.
        assertThat(unzip(rest().getForObject(PlansTestData.BASE + "remediation-plans-activities/report?withOutput=true", byte[].class)))
                .startsWith("\"Id\",");
    }
}
