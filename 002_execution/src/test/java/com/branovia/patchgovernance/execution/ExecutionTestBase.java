/*
 * Base for execution tests. It inserts one computer's fixture rows by SQL, creates and activates a
 * remediation plan through the plan routes, then runs the execution service's plan steps directly
 * as the system user, restricted to the test's own plan ids. Agent answers are files written per
 * endpoint name and task under the configured folder; steps() ends by waiting until this test's
 * agent task items are no longer QUEUED or UNKNOWN. The expected call order is computer() or
 * windows(), optionally prePostTasks() and output(), then plan(), then steps() as often as needed
 * while reading status(), states() and updateStatus(). Written files and folders left empty are
 * deleted after each test.
 */
package com.branovia.patchgovernance.execution;

import static com.branovia.patchgovernance.entities.RemediationPlanStatus.*;

import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.entities.RemediationPlanStatus;
import com.branovia.patchgovernance.execution.services.RemediationPlanExecutionService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.patchgovernance.test.IntegrationTest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/**
 * Rows only the platform writes (endpoint, window, group, computer, workflow, missing update) for
 * one computer, its plan made through the plan routes, and the plan steps of the execution job in
 * the job's order (the job itself stops at the licence check).
 */
abstract class ExecutionTestBase extends IntegrationTest {

    static final String PLANS = "/experimental/patch-governance/remediation-plans";
    static final String WINDOWS_TASK = "Apply patches (Windows)";

    /**
     * login and users together let steps() run the job's steps as the system user.
     */
    @Autowired RemediationPlanExecutionService execution;
    @Autowired RemediationService remediation;
    @Autowired UserLoginTemplate login;
    @Autowired SystemUserService users;

    /**
     * Root folder for answer files: each endpoint gets a subfolder named after it, holding one
     * file per task.
     */
    @Value("${branovia.agent.stand-in.folder}")
    String agentFolder;

    /**
     * Endpoint ids made by this test instance; awaitAgents limits its count to them, so other
     * tests' pending tasks don't hold it up.
     */
    private final List<Long> endpoints = new ArrayList<>();
    /**
     * Files written by output(), deleted after each test.
     */
    private final List<Path> outputs = new ArrayList<>();

    /** Ids of one computer's rows; name is unique and names the endpoint (name-ep). */
    static final class Fx {
        String name;
        long endpoint, window, filter, group, computer, workflow, update, status;
    }

    @AfterEach
    void removeOutputs() throws IOException {
        // Each file is deleted, then its endpoint folder too once nothing is left in it; the
        // listing stream is closed by try-with-resources before the delete.
        for (Path file : outputs) {
            Files.deleteIfExists(file);
            try (var left = Files.list(file.getParent())) {
                if (left.findAny().isEmpty()) {
                    Files.delete(file.getParent());
                }
            }
        }
    }

    /** A managed, connected computer of the OS in a patching group and an always-open window. */
    Fx computer(String os, String workflowOs, Long discoverySource, String source) {
        Fx fx = new Fx();
        // nanoTime makes the name unique per call in practice; the endpoint is named name-ep and
        // the update name-KB.
        fx.name = "ex" + System.nanoTime();
        // Values follow the column list order; insert() adds the id in front.
        fx.endpoint = insert("endpoint_server", "name,host_name,os_name,power_state,status,vlink_status,vlink_state,discovery_source_id",
                fx.name + "-ep", fx.name + "-ep", os, "ON", "OK", "INSTALLED", "CONNECTED", discoverySource);
        endpoints.add(fx.endpoint);
        // The entry starts 86,400,000 ms (one day) ago with repeat type allTime, so the window is
        // already open whenever the plan runs.
        long entry = insert("schedule_entry", "repeat_type,start_time,duration,repeat_every,time_zone,type",
                "allTime", ago(86_400_000L), 60, 1, "UTC", "MAINTENANCE_WINDOW");
        fx.window = insert("maintenance_window", "name,time_zone,source", fx.name, "UTC", "INTERNAL");
        insert("schedule_time", "maintenance_window_id,schedule_entry_id", fx.window, entry);
        fx.filter = insert("saved_filters", "name,filters,type,for_patching,status", fx.name, "{}", "GLOBAL", true, "READY");
        // The group's source depends only on whether a discovery source was given: INTERNAL
        // without one.
        fx.group = insert("pg_computer_group", "name,uid,source,status,saved_filter_id", fx.name, fx.name + "-uid",
                discoverySource == null ? "INTERNAL" : "WSUS", "READY", fx.filter);
        fx.computer = insert("pg_computer", "uid,ep_name,os_name,managed_by,deleted,group_status,endpoint_server_id,maintenance_window_id,discovery_source_id",
                fx.name, fx.name + "-ep", os, "MANAGED", false, "READY", fx.endpoint, fx.window, discoverySource);
        insert("pg_computer_to_group", "status,computer_id,group_id", "READY", fx.computer, fx.group);
        fx.workflow = insert("work_flow", "name,os_name,is_default", fx.name, workflowOs, false);
        // A fresh UNAPPROVED update with one not-installed computer and every other counter at
        // zero.
        fx.update = insert("pg_update", "update_uid,title,approval_status,creation_time,cve_fetch_tries,cve_fetched,downloaded_count,"
                        + "installed_count,installed_pending_reboot_count,not_applicable_count,not_installed_count,unknown_count,managed,visible",
                fx.name + "-KB", fx.name + " update", "UNAPPROVED", ago(0), 0, false, 0, 0, 0, 0, 1, 0, true, true);
        // The update is linked to the workflow's OS name.
        insert("pg_os", "name,update_id", workflowOs, fx.update);
        // The computer's one MISSING status for the update, with execution id 0 and the caller's
        // source.
        fx.status = insert("pg_computer_update_status", "status,source,computer_id,update_id,execution_id", "MISSING", source, fx.computer, fx.update, 0);
        return fx;
    }

    Fx windows() {
        // Windows computer and workflow, no discovery source, status source ENDPOINT.
        return computer("ALL_WINDOWS", "ALL_WINDOWS", null, "ENDPOINT");
    }

    /** Adds a pre- and a post-patching task (named name-pre, name-post) to the workflow. */
    void prePostTasks(Fx fx) {
        for (String phase : new String[] {"pre", "post"}) {
            long task = insert("automation_task", "name,type,elevated", fx.name + "-" + phase, "SCRIPT", false);
            // The table name is built from the phase, so tasks go to work_flow_pre_patching_task
            // and work_flow_post_patching_task, both at order 0.
            jdbc.update("insert into work_flow_" + phase + "_patching_task(work_flow_id,automation_task_id,task_order) values (?,?,0)", fx.workflow, task);
        }
    }

    /** What the endpoint's agent answers for the task (a file for the agent stand-in). */
    void output(String endpointName, String task, String content) {
        try {
            Path dir = Paths.get(agentFolder, endpointName);
            Files.createDirectories(dir);
            // writeString creates or overwrites the file; the path is recorded so removeOutputs
            // can delete it.
            outputs.add(Files.writeString(dir.resolve(task), content));
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    /** The patching script's answer: the computer's update installed. */
    static String installed(Fx fx) {
        // updateTargetId is name-KB, the update_uid inserted by computer(), so the answer refers
        // to this computer's update.
        return "{\"Installations\":[{\"updateTargetId\":\"" + fx.name + "-KB\",\"status\":\"installed\",\"endTime\":\"2026-01-01 10:00:00\"}]}";
    }

    /** A plan over the computer's group with its update approved for install, activated; its id. */
    long plan(Fx fx) {
        // A HashMap is used so kanbanStatus can be changed later; the cycle step's computerGroupId
        // is the saved filter's id, not the pg_computer_group id.
        Map<String, Object> body = new HashMap<>(Map.of("name", fx.name, "kanbanStatus", "NEW", "remediationCycle",
                Map.of("cycleSteps", List.of(Map.of("computerGroupId", fx.filter, "workflowId", fx.workflow,
                        "maintenanceWindowId", fx.window, "order", 0)))));
        // The create route answers the plan as a map; its id arrives as a Number and is converted
        // to long.
        long id = ((Number) rest().postForObject(PLANS, body, Map.class).get("id")).longValue();
        String query = "{\"id\":{\"$in\":[" + fx.update + "]}}";
        // ADD comes before CHANGE in the list, so the update is in the plan before its approval is
        // set to APPROVED_INSTALL; the answer is read as text and ignored.
        rest().exchange(PLANS + "/" + id + "/updates", HttpMethod.PATCH, new HttpEntity<>(Map.of("remediationPlanId", id,
                "changesDtoList", List.of(Map.of("action", "ADD", "filter", query), Map.of("action", "CHANGE", "filter", query,
                        "change", Map.of("property", "approvalStatus", "value", "APPROVED_INSTALL"))))), String.class);
        // Re-sending the same body as PENDING activates the plan, which is the status the ITSM
        // approval step picks up.
        body.put("kanbanStatus", "PENDING");
        rest().put(PLANS + "/" + id, body);
        return id;
    }

    /** Asks for a plan status as the board does (PUT with the plan's name and SLA). */
    void putStatus(long planId, RemediationPlanStatus status) {
        Map<String, Object> plan = jdbc.queryForMap("select name, sla_start_date, sla_end_date from pg_remediation_plan where id=?", planId);
        Map<String, Object> body = new HashMap<>(Map.of("name", plan.get("name"), "kanbanStatus", status));
        // The SLA timestamps are sent as epoch millis, and null stays null; a HashMap is used
        // because Map.of rejects null values.
        body.put("slaStartDate", plan.get("sla_start_date") == null ? null : ((Timestamp) plan.get("sla_start_date")).getTime());
        body.put("slaEndDate", plan.get("sla_end_date") == null ? null : ((Timestamp) plan.get("sla_end_date")).getTime());
        rest().put(PLANS + "/" + planId, body);
    }

    interface Step {
        /**
         * Declares Exception so service methods that throw checked exceptions fit as method
         * references.
         */
        void run(RemediationPlan plan) throws Exception;
    }

    /** One pass of the job's plan steps, for the given plans only, then waits for the agents. */
    void steps(Long... planIds) {
        // Set.of throws on duplicate or null ids.
        Set<Long> mine = Set.of(planIds);
        login.invokeSecured(() -> {
            // The steps keep the job's order, and each call queries plans by status again, so a
            // plan moved to a new status by one step can be picked up by a later step in the same
            // pass.
            each(mine, execution::closeFinishedActivities, IN_PROGRESS, PENDING_CANCEL, PENDING_CANCEL_ARCHIVE);
            for (var e : remediation.getUnprocessedActivitiesDataOfCancelledPlans().entrySet()) {
                if (mine.contains(e.getKey().getId())) {
                    execution.processActivitiesOfCancelledPlan(e.getKey(), e.getValue());
                }
            }
            each(mine, execution::processPendingCancel, PENDING_CANCEL, PENDING_CANCEL_ARCHIVE);
            for (RemediationPlan plan : remediation.findArchivedRemediationPlans()) {
                if (mine.contains(plan.getId()) && plan.getStatus() != CANCELLED && plan.getStatus() != AUTO_CANCELLED) {
                    execution.autoCancelRemediationPlan(plan, false);
                }
            }
            // The ITSM flag is read once; when it is on, plans in every status except NEW,
            // COMPLETED and CANCELLED go through the ITSM status handler, and the same flag is
            // passed to sendForITSMApproval.
            boolean itsm = execution.isITSMRemediationPlanEnabled();
            if (itsm) {
                each(mine, execution::processUnhandledPlanByITSMStatus, Arrays.stream(RemediationPlanStatus.values())
                        .filter(s -> s != NEW && s != COMPLETED && s != CANCELLED).toArray(RemediationPlanStatus[]::new));
            }
            each(mine, plan -> execution.sendForITSMApproval(plan, itsm), PENDING);
            each(mine, execution::checkForITSMApproval, SENT_FOR_ITSM_APPROVAL);
            each(mine, execution::checkForFailedWsusSyncTasksForSynced, WSUS_SYNC);
            each(mine, execution::checkForFailedWsusSyncTasksForCompleted, COMPLETED);
            each(mine, execution::syncWsusByApprovedRemediationPlanChanges, ITSM_APPROVED, WSUS_SYNC_FAILED);
            each(mine, plan -> execution.setUpdatesStatusForGroups(plan, List.of()), WSUS_SYNC, WSUS_SYNC_SKIPPED);
            each(mine, execution::createPrePatchingWorkflowExecutionActivities, IN_PROGRESS, WSUS_SYNC_SUCCEEDED, WSUS_SYNC_SKIPPED, COMPLETED);
            each(mine, execution::createPatchingWorkflowExecutionActivities, IN_PROGRESS, PENDING_CANCEL, PENDING_CANCEL_ARCHIVE);
            each(mine, execution::createPostPatchingWorkflowExecutionActivities, IN_PROGRESS, PENDING_CANCEL, PENDING_CANCEL_ARCHIVE);
            each(mine, execution::moveInProgressPlansToCompleted, IN_PROGRESS, WSUS_SYNC_SUCCEEDED, WSUS_SYNC_SKIPPED, WSUS_SYNC_FAILED);
            // invokeSecured expects a result, and none is needed here.
            return null;
        }, users.readSystemUser());
        awaitAgents();
    }

    private void each(Set<Long> mine, Step step, RemediationPlanStatus... statuses) throws Exception {
        // Plans outside the given ids are skipped, so plans made by other tests are never touched.
        for (RemediationPlan plan : remediation.getRemediationPlansByStatus(statuses)) {
            if (mine.contains(plan.getId())) {
                step.run(plan);
            }
        }
    }

    /** Waits until every task item sent to this test's endpoints is answered. */
    void awaitAgents() {
        // The ids are joined into an SQL IN list; with no endpoints the condition is true at once,
        // so an empty in () is never run.
        String ids = endpoints.stream().map(String::valueOf).collect(Collectors.joining(","));
        await("the agents' answers", () -> ids.isEmpty() || jdbc.queryForObject(
                "select count(*) from agent_task_item where status in ('QUEUED','UNKNOWN') and vm_id in (" + ids + ")", Integer.class) == 0);
    }

    String status(long planId) {
        return jdbc.queryForObject("select status from pg_remediation_plan where id=?", String.class, planId);
    }

    /** The plan's workflow states in order, as "TYPE:RESULT" ("-" while running). */
    List<String> states(long planId) {
        // Ordered by state id; a state with no result yet shows '-' because of coalesce.
        return jdbc.queryForList("select w.execution_type || ':' || coalesce(w.result_status, '-') from pg_workflow_execution_state w"
                + " join pg_remediation_plan_execution_state r on r.id = w.rp_execution_id where r.remediation_plan_id=? order by w.id", String.class, planId);
    }

    Map<String, Object> updateStatus(Fx fx) {
        return jdbc.queryForMap("select status, failure_reason from pg_computer_update_status where id=?", fx.status);
    }

    long insert(String table, String columns, Object... values) {
        long id = nextId(table);
        // One placeholder for the id, then one per value: two columns with two values give values
        // (?,?,?).
        jdbc.update("insert into " + table + "(id," + columns + ") values (?" + ",?".repeat(values.length) + ")",
                prepend(id, values));
        return id;
    }

    static Timestamp ago(long ms) {
        // ago(0) is the current time.
        return new Timestamp(System.currentTimeMillis() - ms);
    }

    private static Object[] prepend(Object first, Object[] rest) {
        Object[] all = new Object[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
