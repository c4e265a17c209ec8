/*
 * Checks compliance reporting, predictive patching and maintenance-window events around one
 * activated plan. The plan covers one smart group with a Linux computer and a Windows computer,
 * each missing one HIGH update. setUp builds the rows with PlansTestData and activates the plan
 * through its route. The tests call the report routes and check counts in the JSON, CSV or zipped
 * replies. The summary tests first calculate each computer's compliance and then the report data,
 * waiting for each set of rows.
 */
package com.branovia.patchgovernance.plans;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.event.ChangeEvent;
import com.branovia.patchgovernance.services.ComputerComplianceReportDataService;
import com.branovia.patchgovernance.services.ComputerComplianceService;
import com.branovia.patchgovernance.test.IntegrationTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpMethod;

class ComplianceAndEventsTest extends IntegrationTest {

    @Autowired
    private ComputerComplianceService complianceService;

    @Autowired
    private ComputerComplianceReportDataService reportDataService;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    private PlansTestData data;
    /**
     * Holds {saved filter id, group id} as returned by PlansTestData.group.
     */
    private long[] group;
    private long linux;
    private long windows;
    private long plan;

    @BeforeEach
    void setUp() {
        data = new PlansTestData(jdbc, rest(), this::nextId);
        group = data.group("g");
        linux = data.computer(group[1], "lin", "LINUX_UBUNTU_22_04", "LINUX");
        windows = data.computer(group[1], "win", "ALL_WINDOWS", "WINDOWS");
        // Each update is missing on one computer only, so the plan covers two computers with two
        // patches.
        long[] updates = {data.update("USN-5", "HIGH", "LINUX_UBUNTU_22_04", linux), data.update("KB5", "HIGH", "ALL_WINDOWS", windows)};
        // Plan steps take the saved filter id, group[0], not the computer group id.
        plan = data.newPlan("rp", updates, group[0]);
        data.send(HttpMethod.PATCH, "remediation-plans/" + plan + "/activate", null);
    }

    @Test
    void complianceReportOfAPlanCountsTheComputersOfItsGroups() {
        Map<?, ?> all = (Map<?, ?>) rest().getForObject(PlansTestData.BASE + "compliance-report?remediationPlanId=" + plan, Map.class).get("allData");

        // Both computers lack their update, so both are non-compliant, with one action each not
        // applied.
        assertThat(((Map<?, ?>) all.get("devicesCompliance")).get("totalQty")).isEqualTo(2);
        assertThat(((Map<?, ?>) all.get("devicesCompliance")).get("nonCompliantQty")).isEqualTo(2);
        assertThat(((Map<?, ?>) all.get("patchingStatus")).get("notAppliedActions")).isEqualTo(2);

        // overall compliance sums the missing and the ignored missing updates; an endpoint without
        // a power state is still counted
        jdbc.update("update pg_computer_update_status set status = 'IGNORED_MISSING' where computer_id = ?", windows);
        jdbc.update("update endpoint_server set power_state = null where id = (select endpoint_server_id from pg_computer where id = ?)", linux);
        all = (Map<?, ?>) rest().getForObject(PlansTestData.BASE + "compliance-report?remediationPlanId=" + plan + "&compliance=overall",
                Map.class).get("allData");
        // Under overall compliance both computers and both actions are still counted.
        assertThat(((Map<?, ?>) all.get("patchingStatus")).get("notAppliedActions")).isEqualTo(2);
        assertThat(((Map<?, ?>) all.get("devicesCompliance")).get("totalQty")).isEqualTo(2);
    }

    @Test
    void complianceSummaryCountsTheEndpointsOfTheGroupPerOs() throws Exception {
        reportData(linux, windows);

        // The summary is filtered by the computer group id, group[1].
        Map<?, ?> summary = rest().getForObject(PlansTestData.BASE + "compliance-summary?groups=" + group[1], Map.class);

        // One entry per OS, here Linux and Windows.
        assertThat((List<?>) summary.get("serversCompliance")).hasSize(2);
        assertThat(((Map<?, ?>) summary.get("remediationPlans")).get("pendingRp")).isEqualTo(1);
        String csv = rest().getForObject(PlansTestData.BASE + "compliance-summary/report?osFamily=linux&groups=" + group[1], String.class);
        // A header line plus one row for the single Linux computer.
        assertThat(csv.split("\n")).hasSize(2);
        // The OS row counts one endpoint.
        assertThat(csv).contains("Ubuntu 22.04,1,");
    }

    @Test
    void complianceSummaryCountsTheComputersWithAPlanInProgress() throws Exception {
        long linux2 = data.computer(group[1], "lin2", "LINUX_UBUNTU_22_04", "LINUX");
        reportData(linux, linux2);
        // Points both Linux computers' report rows at the plan as in progress and zeroes every
        // other counter.
        jdbc.update("update pg_computer_compliance_report_data set in_progress = ?, compliant = 0, pending = 0, failed = 0, suspended = 0"
                + " where computer_id in (?, ?)", plan, linux, linux2);

        Map<?, ?> summary = rest().getForObject(PlansTestData.BASE + "compliance-summary?groups=" + group[1], Map.class);

        // Only the Linux entry holds both computers, so some OS entry must count two in-progress
        // servers.
        assertThat((List<?>) summary.get("serversCompliance")).anySatisfy(os ->
                assertThat(((Map<?, ?>) os).get("inProgressServers")).isEqualTo(2));
    }

    /** Calculates the two computers' compliance, then the summary's report data, and waits for both. */
    private void reportData(long first, long second) throws Exception {
        // Report data is evaluated only after both computers have ALL-type compliance rows, as
        // awaited next.
        complianceService.calculateCompliance(first);
        complianceService.calculateCompliance(second);
        await("the computers' compliance", () -> jdbc.queryForObject("select count(distinct computer_id) from pg_computer_compliance"
                + " where computer_id in (?, ?) and type = 'ALL'", Integer.class, first, second) == 2);
        reportDataService.evaluateComputerComplianceReportData();
        String rows = "select count(*) from pg_computer_compliance_report_data where computer_id in (?, ?)";
        // Waits for one report row per computer.
        await("the report data", () -> jdbc.queryForObject(rows, Integer.class, first, second) == 2);
    }

    @Test
    void predictivePatchingOfAPlanCountsItsPatchesAndComputers() throws Exception {
        Map<?, ?> prediction = rest().getForObject(PlansTestData.BASE + "predictive_patching?rpIds=" + plan, Map.class);

        // The plan's two updates apply to one computer each.
        assertThat(prediction.get("applicableComputersNum")).isEqualTo(2);
        assertThat(prediction.get("applicablePatchesNum")).isEqualTo(2);
        byte[] zip = rest().getForObject(PlansTestData.BASE + "predictive_patching/by-group-report?rpIds=" + plan, byte[].class);
        // For tag t123 the row holds "t123g","0.00%","2": the group name, its compliance rate and
        // its computer count.
        assertThat(unzip(zip)).contains("\"" + data.tag + "g\",\"0.00%\",\"2\"");
    }

    @Test
    void maintenanceWindowChangeRecomputesTheWindowStateOfItsComputers() {
        // The window gets no schedule entries.
        long mw = data.maintenanceWindow();
        // Only the Linux computer is placed in the window.
        jdbc.update("update pg_computer set maintenance_window_id = ? where id = ?", mw, linux);

        // The event lists the changed window id, and the assertions read the result right after
        // publishing.
        eventPublisher.publishEvent(new ChangeEvent<Long>(this).setChanged(List.of(mw)));

        // The window has no schedule entries at all.
        assertThat(jdbc.queryForObject("select maintenance_window_no_entry from pg_computer where id = ?", Boolean.class, linux)).isTrue();
        // The Windows computer is not in the window, so its flag stays false.
        assertThat(jdbc.queryForObject("select maintenance_window_no_entry from pg_computer where id = ?", Boolean.class, windows)).isFalse();
    }
}
