/*
 * Drives remediation plans through approval in a ticketing system, using the ticketing provider
 * bean. Each test first sets the provider's remediationPlanEnabled flag and clears it afterwards.
 * Each test creates plans through the base class and reads the plan and pg_external_ticket rows
 * back by SQL. The first test goes the whole way: a job step opens a ticket,
 * PgExternalTicketMonitorJob approves it, and a further step completes the plan and closes the
 * ticket. The other two tests run the pieces by hand under the system user: ticket status changes
 * processed in MANUAL mode, and call-backs applied through RemediationPlanApprovalHandler.
 */
package com.branovia.patchgovernance.execution;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.management.externaltickets.entities.ApprovalMode;
import com.branovia.management.externaltickets.entities.ExternalTicketStatus.Status;
import com.branovia.patchgovernance.entities.PgExternalTicketStatus;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.services.PgExternalTicketMonitorJob;
import com.branovia.patchgovernance.services.PgExternalTicketService;
import com.branovia.patchgovernance.services.RemediationPlanApprovalHandler;
import com.branovia.stubs.itsm.StandInTicketingProvider;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/** Plans approved through the ticketing system (its stand-in), in the job's steps and the ticket monitor. */
class ItsmApprovalTest extends ExecutionTestBase {

    /**
     * Holds the tickets the tests read and change directly, apart from the plan's own ticket rows.
     */
    @Autowired StandInTicketingProvider ticketing;
    @Autowired PgExternalTicketService tickets;
    @Autowired PgExternalTicketMonitorJob monitor;
    @Autowired RemediationPlanApprovalHandler approvalHandler;

    @BeforeEach
    void enableItsmForPlans() {
        // The flag is set by reflection, with no setter call. The bean is shared by the test
        // context, so the @AfterEach reset keeps the flag from reaching later tests.
        ReflectionTestUtils.setField(ticketing, "remediationPlanEnabled", true);
    }

    @AfterEach
    void disableItsmForPlans() {
        ReflectionTestUtils.setField(ticketing, "remediationPlanEnabled", false);
    }

    @Test
    void opensATicketThatTheMonitorApprovesAndCompletionCloses() {
        Fx fx = windows();
        output(fx.name + "-ep", WINDOWS_TASK, installed(fx));
        long plan = plan(fx);

        steps(plan);
        // For a fixture named w1, the ticket text must contain: Install patch "w1 update" on all
        // applicable servers from group "w1".
        assertThat(standIn(plan).getDescription()).contains("Install patch \"" + fx.name + " update\" on all applicable servers from group \"" + fx.name + "\"");
        // After the first round the plan waits on the ticket and has not moved past IN_PROGRESS.
        assertThat(status(plan)).isEqualTo("IN_PROGRESS");

        // the monitor approves a requested ticket in the (default) automatic approval mode
        monitor.processJob();
        assertThat(ticket(plan)).containsEntry("status", "APPROVED");

        // Only after approval does a second round finish the plan and close the ticket.
        steps(plan);
        assertThat(status(plan)).isEqualTo("COMPLETED");
        // The ticket row and the provider's ticket use separate statuses: CLOSED in
        // pg_external_ticket, Status.DONE in the provider.
        assertThat(ticket(plan)).containsEntry("status", "CLOSED");
        assertThat(standIn(plan).getStatus()).isEqualTo(Status.DONE);
    }

    @Test
    void followsRejectionAndCancellationPolledFromTheTicketingSystem() {
        long rejected = plan(windows());
        long cancelled = plan(windows());
        sendForApproval(rejected);
        sendForApproval(cancelled);
        // Only the provider's side changes here; the plans and ticket rows keep their state until
        // the tickets are processed below.
        ticketing.changeStatus(ticketId(rejected), Status.REJECTED, "not now");
        ticketing.changeStatus(ticketId(cancelled), Status.CANCELLED, null);

        login.invokeSecured(() -> {
            for (long plan : new long[] {rejected, cancelled}) {
                // MANUAL mode is used here, unlike the automatic default in which the monitor
                // approved a requested ticket in the first test.
                tickets.process(tickets.findByRemediationPlan(read(plan)), ApprovalMode.MANUAL);
            }
            // Each plan goes through a different execution call, and both calls report true.
            assertThat(execution.checkForITSMApproval(read(rejected))).isTrue();
            assertThat(execution.processUnhandledPlanByITSMStatus(read(cancelled))).isTrue();
            return null;
        }, users.readSystemUser());

        assertThat(status(rejected)).isEqualTo("REJECTED");
        // The plan records ITSM as the canceller.
        assertThat(jdbc.queryForMap("select status, cancelled_by from pg_remediation_plan where id=?", cancelled))
                .containsEntry("status", "CANCELLED").containsEntry("cancelled_by", "ITSM");
        // The ticket row spells CANCELED with one L, while the plan status is CANCELLED.
        assertThat(ticket(cancelled)).containsEntry("status", "CANCELED");
    }

    @Test
    void appliesACallbackOnlyToARequestedTicket() {
        long plan = plan(windows());
        sendForApproval(plan);
        String ticketId = ticketId(plan);

        // Matched by ticket id alone, with no correlation id.
        assertThat(callback(ticketId, null, "approved")).isTrue();
        assertThat(ticket(plan)).containsEntry("status", PgExternalTicketStatus.APPROVED.name());
        // The ticket is already APPROVED, so a second call-back for it throws
        // IllegalStateException rather than changing it.
        assertThatThrownBy(() -> callback(ticketId, null, "rejected")).isInstanceOf(IllegalStateException.class);
        // A correlation id built with Long.MAX_VALUE is matched to no ticket, and apply returns
        // false without throwing.
        assertThat(callback(null, "BranoviaRP_" + Long.MAX_VALUE + "_1", "approved")).isFalse();

        // The approved ticket moves the plan to ITSM_APPROVED on the next approval check.
        login.invokeSecured(() -> execution.checkForITSMApproval(read(plan)), users.readSystemUser());
        assertThat(status(plan)).isEqualTo("ITSM_APPROVED");
    }

    /** As the ticketing system's call-back arrives: in a signed-in request. */
    private boolean callback(String ticketId, String correlationId, String status) {
        // Runs apply as the system user, passing null as its last argument.
        return login.invokeSecured(() -> approvalHandler.apply(ticketId, correlationId, status, null), users.readSystemUser());
    }

    private void sendForApproval(long plan) {
        login.invokeSecured(() -> {
            // Sends the plan for approval with true, then checks that the plan is marked as sent.
            execution.sendForITSMApproval(read(plan), true);
            return null;
        }, users.readSystemUser());
        assertThat(status(plan)).isEqualTo("SENT_FOR_ITSM_APPROVAL");
    }

    private RemediationPlan read(long plan) throws Exception {
        return remediation.read(plan);
    }

    private Map<String, Object> ticket(long plan) {
        // queryForMap needs exactly one row, so the helper throws if the plan has no ticket row or
        // several.
        return jdbc.queryForMap("select ticket_id, status from pg_external_ticket where remediation_plan_id=?", plan);
    }

    private String ticketId(long plan) {
        return (String) ticket(plan).get("ticket_id");
    }

    private StandInTicketingProvider.Ticket standIn(long plan) {
        String id = ticketId(plan);
        // Throws if the provider holds no ticket with the id from the plan's ticket row.
        return ticketing.list().stream().filter(t -> t.getTicketId().equals(id)).findFirst().orElseThrow();
    }
}
