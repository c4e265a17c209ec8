/*
 * Runs RemediationPlanExecutionJob's plan steps against the database and checks the results. Each
 * test builds a fixture through the base class and registers the agent output the patching task
 * should report. It then creates a plan, calls steps one or more times, and reads the plan status,
 * the execution states and the computer's update status back by SQL. The tests cover a full run,
 * the job without a licence, and failures in pre-patching, in running the task and in reading its
 * output. They also cover two plans sharing a computer, a past maintenance window, cancellation
 * during and after a round, SLA expiry, archiving and the removal of long-cancelled plans.
 */
package com.branovia.patchgovernance.execution;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.execution.services.ComponentInitialization;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionJob;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The execution job's plan steps: a plan from activation to completion, and the rules on the way. */
class PlanExecutionTest extends ExecutionTestBase {


    @Autowired RemediationPlanExecutionJob job;
    @Autowired ComponentInitialization initialization;

    @Test
    void runsAPlanFromActivationToCompletion() {
        Fx fx = windows();
        output(fx.name + "-ep", WINDOWS_TASK, installed(fx));
        long plan = plan(fx);

        // After one round the state is PRE_PATCHING:OK, APPLY_UPDATES:- (see the blocking test),
        // so a second round is needed to read the output and run post-patching.
        steps(plan);
        steps(plan);

        assertThat(status(plan)).isEqualTo("COMPLETED");
        // States read as phase:result, in the order the phases ran.
        assertThat(states(plan)).containsExactly("PRE_PATCHING:OK", "APPLY_UPDATES:OK", "POST_PATCHING:OK");
        assertThat(updateStatus(fx)).containsEntry("status", "INSTALLED").containsEntry("failure_reason", null);
        assertThat(jdbc.queryForObject("select result_status from pg_remediation_plan_execution_state where remediation_plan_id=?", String.class, plan)).isEqualTo("OK");
        // the PowerShell patching script ran: the computer's PowerShell counts as supported
        assertThat(jdbc.queryForObject("select power_shell_version_supported from pg_computer where id=?", Boolean.class, fx.computer)).isTrue();
    }

    @Test
    void theJobInitializesButRunsNoPlanStepWithoutALicence() {
        long plan = plan(windows());

        // After two calls the initialization reports ready, yet the plan is still PENDING, so the
        // job advanced no plan step.
        job.executeRemediationPlans();
        job.executeRemediationPlans();

        assertThat(initialization.isReady()).isTrue();
        assertThat(status(plan)).isEqualTo("PENDING");
    }

    @Test
    void runsPostPatchingAfterAPrePatchingTaskReportingAnException() {
        // A Linux computer with no discovery source, given pre- and post-patching tasks.
        Fx fx = computer("LINUX_RED_HAT_ENTERPRISE_8", "LINUX_RED_HAT_ENTERPRISE", null, "ENDPOINT");
        prePostTasks(fx);
        // The pre-patching output carries an exception line; that output is what fails the
        // pre-patching phase in this test.
        output(fx.name + "-ep", fx.name + "-pre", "stopping services\njava.io.IOException: disk full");
        output(fx.name + "-ep", fx.name + "-post", "services started");
        long plan = plan(fx);

        // Three rounds are needed for pre-patching, then post-patching, to report.
        steps(plan);
        steps(plan);
        steps(plan);

        // startsWith only checks the first two states: the failed pre-patching is followed by
        // post-patching and no APPLY_UPDATES. The update stays MISSING.
        assertThat(states(plan)).startsWith("PRE_PATCHING:FAILED", "POST_PATCHING:OK");
        assertThat(updateStatus(fx)).containsEntry("status", "MISSING");
    }

    @Test
    void failsTheRoundWhenTheAgentCannotRunThePatchingTask() {
        Fx fx = windows();
        // No output is registered for the patching task, so the agent cannot run it.
        long plan = plan(fx);

        steps(plan);
        steps(plan);

        assertThat(states(plan)).startsWith("PRE_PATCHING:OK", "APPLY_UPDATES:FAILED", "POST_PATCHING:OK");
        // One failed round does not end the plan, which stays IN_PROGRESS with a failure reason
        // recorded on the update.
        assertThat(status(plan)).isEqualTo("IN_PROGRESS");
        assertThat(updateStatus(fx).get("failure_reason")).isNotNull();
        // its own failed round keeps the computer; the plan is not reported as blocked by itself
        assertThat(pausedAudits(plan)).isZero();
    }

    @Test
    void failsTheRoundWhenThePatchingOutputCannotBeRead() {
        Fx fx = windows();
        // The JSON output is cut off, so it cannot be parsed.
        output(fx.name + "-ep", WINDOWS_TASK, "{\"Installations\": [ truncated");
        long plan = plan(fx);

        steps(plan);
        steps(plan);

        assertThat(states(plan)).startsWith("PRE_PATCHING:OK", "APPLY_UPDATES:FAILED");
        // The column types decide the values, so exit_code comes back as a Long, 1L.
        assertThat(jdbc.queryForMap("select a.exit_code, a.exit_status from automation_task_activity a join agent_task_item i on i.id = a.agent_task_item_id where i.vm_id=?", fx.endpoint))
                .containsEntry("exit_code", 1L).containsEntry("exit_status", "FAILURE");
    }

    @Test
    void aComputerBusyInOnePlanBlocksAnother() {
        Fx fx = windows();
        long first = plan(fx);
        // Both plans target the same fixture computer.
        long second = plan(fx);

        steps(first);
        steps(second);

        // The first plan's patching is still running (result -) and holds the computer. The second
        // plan gets no state and exactly one paused audit. For plans 10 and 11 the audit reads
        // "Remediation plan #11 is paused…" with details "Blocking remediation plans: 10".
        assertThat(states(first)).containsExactly("PRE_PATCHING:OK", "APPLY_UPDATES:-");
        assertThat(states(second)).isEmpty();
        assertThat(jdbc.queryForObject("select count(*) from log_entry where description like ? and details = ?", Integer.class,
                "Remediation plan #" + second + " is paused%", "Blocking remediation plans: " + first)).isEqualTo(1);
    }

    @Test
    void completesWithoutPatchingWhenTheComputerIsOutOfItsMaintenanceWindow() {
        Fx fx = windows();
        // The window's schedule entry becomes a one-off that started two days ago, so the computer
        // is outside its window.
        jdbc.update("update schedule_entry set repeat_type='once', start_time=? where id=(select schedule_entry_id from schedule_time where maintenance_window_id=?)",
                ago(TimeUnit.DAYS.toMillis(2)), fx.window);
        long plan = plan(fx);

        // One round finishes the plan with no phase run and the update still MISSING.
        steps(plan);

        assertThat(status(plan)).isEqualTo("COMPLETED");
        assertThat(states(plan)).isEmpty();
        assertThat(updateStatus(fx)).containsEntry("status", "MISSING");
    }

    @Test
    void pendingCancellationLetsTheRoundFinishThenCancels() {
        Fx fx = windows();
        long plan = roundStartedThenPut(fx, RemediationPlanStatus.PENDING_CANCEL);

        // While the round is still running, the pending cancellation does not yet take effect.
        steps(plan);
        assertThat(status(plan)).isEqualTo("PENDING_CANCEL");
        // The second round completes all three phases before cancelling, so the update is
        // INSTALLED.
        steps(plan);

        assertThat(status(plan)).isEqualTo("CANCELLED");
        assertThat(states(plan)).containsExactly("PRE_PATCHING:OK", "APPLY_UPDATES:OK", "POST_PATCHING:OK");
        assertThat(updateStatus(fx)).containsEntry("status", "INSTALLED");
    }

    @Test
    void appliesTheResultOfARoundThatEndedUnderACancelledPlan() {
        Fx fx = windows();
        output(fx.name + "-ep", WINDOWS_TASK, installed(fx));
        long plan = plan(fx);
        steps(plan);
        // Cancelling mid-round marks the running APPLY_UPDATES as CANCELLED, and the update stays
        // MISSING for now.
        putStatus(plan, RemediationPlanStatus.CANCELLED);
        assertThat(states(plan)).containsExactly("PRE_PATCHING:OK", "APPLY_UPDATES:CANCELLED");
        assertThat(updateStatus(fx)).containsEntry("status", "MISSING");

        // A later step still reads the finished task's output: the update becomes INSTALLED and no
        // PATCH activity is left with unprocessed output.
        steps(plan);

        assertThat(updateStatus(fx)).containsEntry("status", "INSTALLED");
        assertThat(remediationActivitiesUnprocessed(plan)).isZero();
    }

    @Test
    void cancelsAPlanPastItsSlaEnd() {
        Fx fx = windows();
        long plan = plan(fx);
        steps(plan);
        // Moves the SLA end one minute into the past after the plan has started.
        jdbc.update("update pg_remediation_plan set sla_end_date=? where id=?", ago(60_000), plan);

        steps(plan);

        // SLA expiry cancels the plan as AUTO_CANCELLED by POLICY_MANAGER and marks the execution
        // state CANCELLED.
        assertThat(jdbc.queryForMap("select status, cancelled_by from pg_remediation_plan where id=?", plan))
                .containsEntry("status", "AUTO_CANCELLED").containsEntry("cancelled_by", "POLICY_MANAGER");
        assertThat(jdbc.queryForObject("select result_status from pg_remediation_plan_execution_state where remediation_plan_id=?", String.class, plan)).isEqualTo("CANCELLED");
    }

    @Test
    void cancelsAndArchivesAPlanPendingCancelAndArchive() {
        // PENDING_CANCEL_ARCHIVE ends as CANCELLED with archived set.
        long plan = roundStartedThenPut(windows(), RemediationPlanStatus.PENDING_CANCEL_ARCHIVE);

        steps(plan);
        steps(plan);

        assertThat(jdbc.queryForMap("select status, archived from pg_remediation_plan where id=?", plan))
                .containsEntry("status", "CANCELLED").containsEntry("archived", true);
    }

    @Test
    void cancelsArchivedPlansAndDeletesLongCancelledOnes() throws Exception {
        Fx fx = windows();
        output(fx.name + "-ep", WINDOWS_TASK, installed(fx));
        long plan = plan(fx);
        steps(plan);
        // Archiving a running plan makes the next step cancel it as AUTO_CANCELLED.
        jdbc.update("update pg_remediation_plan set archived=true where id=?", plan);

        steps(plan);
        assertThat(status(plan)).isEqualTo("AUTO_CANCELLED");

        // the job's clean-up: plans cancelled before the cut-off (30 days by default) are deleted
        jdbc.update("update pg_remediation_plan set cancellation_time=? where id=?", ago(TimeUnit.DAYS.toMillis(31)), plan);
        login.invokeSecured(() -> {
            // Repeats the job's clean-up here, limited to this test's plan so rows of other tests
            // stay.
            for (var old : remediation.findAllByCancellationTimeBefore(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)))) {
                if (old.getId() == plan) {
                    remediation.deleteRemediationPlan(old.getId(), false);
                }
            }
            return null;
        }, users.readSystemUser());

        assertThat(jdbc.queryForObject("select count(*) from pg_remediation_plan where id=?", Integer.class, plan)).isZero();
        // The plan's execution state goes with it, while the execution context row reached through
        // the snapshot for this endpoint is still counted once.
        assertThat(jdbc.queryForObject("select count(*) from pg_remediation_plan_execution_state where remediation_plan_id=?", Integer.class, plan)).isZero();
        assertThat(jdbc.queryForObject("select count(*) from pg_remediation_plan_execution_context c join pg_remediation_plan_snapshot s"
                + " on s.id = c.remediation_plan_snapshot_id join agent_task_item i on i.id = c.agent_task_item_id where i.vm_id=?", Integer.class, fx.endpoint)).isEqualTo(1);
    }

    /** A plan whose agent installs the update, one round of steps, then the status put through the route. */
    private long roundStartedThenPut(Fx fx, RemediationPlanStatus status) {
        // The agent reports the update installed, so the round finishes with all phases OK.
        output(fx.name + "-ep", WINDOWS_TASK, installed(fx));
        long plan = plan(fx);
        steps(plan);
        // Only one round has run before the status changes, so the round is still open.
        putStatus(plan, status);
        return plan;
    }

    private int pausedAudits(long plan) {
        // The prefix includes the text after the number. For plan 1 the pattern "Remediation plan
        // #1 is paused%" does not match plan 10's entry.
        return jdbc.queryForObject("select count(*) from log_entry where description like ?", Integer.class, "Remediation plan #" + plan + " is paused%");
    }

    private int remediationActivitiesUnprocessed(long plan) {
        // Counts the plan's PATCH activities whose output has not yet been processed.
        return jdbc.queryForObject("select count(*) from pg_remediation_plan_execution_context c join automation_task_activity a on a.id = c.automation_task_activity_id"
                + " where c.remediation_plan_id=? and c.task_type='PATCH' and not a.output_processed", Integer.class, plan);
    }
}
