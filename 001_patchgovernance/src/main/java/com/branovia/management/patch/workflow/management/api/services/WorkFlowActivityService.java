/*
 * Each public method builds an activity for a single endpoint: task runs go through
 * AutomationTaskHelper.runTasksActivity, while a run that is never sent is assembled directly with
 * ActivityCreator. The patching methods pick a built-in task by OS family and discovery source,
 * creating it on first use. A sent patching run attaches the patch data file to that shared task
 * only for the duration of the call. It also derives a watch-dog timeout from the
 * maintenance-window response, so the run is failed once its slot is over; pre- and post-patching
 * runs get no watch-dog.
 */
package com.branovia.management.patch.workflow.management.api.services;

import com.branovia.automation.tasks.entities.AutomationActivityExitStatus;
import com.branovia.automation.tasks.entities.AutomationScriptCategory;
import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.DataFile;
import com.branovia.automation.tasks.services.ActivityCreator;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.automation.tasks.utils.AutomationTaskWatchDogTaskConfig;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowsCheckResponse;
import com.branovia.management.patch.workflow.management.api.dtos.WorkFlowPgComputerState;
import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;
import com.branovia.management.schedulers.services.ScheduleEntryService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.os.OsName;

import java.util.Collections;
import java.util.List;

import javax.annotation.security.PermitAll;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates the activities of a workflow on one endpoint: its pre- and post-patching tasks, and the
 * run of the built-in patching script with the endpoint's patch list.
 */
@Service
public class WorkFlowActivityService {

    /**
     * A task is found again by its name and script file together, so changing either one makes
     * patchingTask create a new task.
     */
    private static final String WINDOWS_TASK = "Apply patches (Windows)";
    private static final String WINDOWS_SCRIPT = "apply-patches.ps1";
    private static final String WSUS_TASK = "Apply patches from WSUS (Windows)";
    private static final String WSUS_SCRIPT = "apply-patches-wsus.ps1";
    private static final String UNIX_TASK = "Apply patches (Linux and Unix)";
    private static final String UNIX_SCRIPT = "apply-patches.sh";

    /** Shortest time given to a patching run that starts at the very end of its window. */
    private static final long MIN_RUN_MS = 60_000L;

    @Autowired
    private AutomationTaskHelper taskHelper;

    @Autowired
    private ActivityCreator activityCreator;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private TimeService timeService;

    @PermitAll
    @Transactional
    public Activity createPrePatchingWorkFlowExecutionOnEndpointActivity(WorkFlow wf, Long endpointServerId) {
        // No watch-dog: pre-patching runs are not limited to a maintenance slot.
        return runOnEndpoint("Pre-patching: " + wf.getName(), wf.getPrePatchingTasks(), endpointServerId, null);
    }

    @PermitAll
    @Transactional
    public Activity createPostPatchingWorkFlowExecutionOnEndpointActivity(Long remediationPlanId, WorkFlow wf,
                                                                         Long endpointServerId) {
        // The plan id only goes into the activity name.
        return runOnEndpoint("Post-patching: " + wf.getName() + " (remediation plan " + remediationPlanId + ")",
                wf.getPostPatchingTasks(), endpointServerId, null);
    }

    /**
     * Runs the patching script for the endpoint's OS (from WSUS for WSUS-discovered Windows
     * endpoints) with the patch list. When the run is inside a maintenance slot, its answer is
     * awaited until the slot ends; later the watch-dog fails it.
     */
    @PermitAll
    @Transactional
    public Activity createPatchingWorkFlowExecutionOnEndpointActivity(WorkFlow wf, WorkFlowPgComputerState state,
                                                                      MaintenanceWindowsCheckResponse mwResponse,
                                                                      DataFile patches) {
        // The returned task is shared with every endpoint, so any change made to it must be
        // undone.
        AutomationTask task = patchingTask(state);
        // Set before the run is created, so the run carries this endpoint's patch list; the
        // finally block clears it even when creation throws.
        task.setDataFile(patches);
        try {
            // The watch-dog is null whenever no slot limits the run; see watchDogUntilSlotEnd.
            return runOnEndpoint("Patching: " + wf.getName(), Collections.singletonList(task),
                    state.getEndpointServer().getId(), watchDogUntilSlotEnd(mwResponse));
        } finally {
            // the data file is per run; the task is shared by all endpoints
            task.setDataFile(null);
        }
    }

    /**
     * Records a patching activity that was not sent to the endpoint: its only item is failed with
     * the exit code and message, so the execution treats it as a finished, failed round.
     */
    @PermitAll
    @Transactional
    public Activity createFailedPatchingActivity(WorkFlow wf, WorkFlowPgComputerState state, long exitCode, String message) {
        // Looked up or created exactly as for a sent run, so the failed record points at the same
        // built-in task.
        AutomationTask task = patchingTask(state);
        Activity activity = activityCreator.createActivity("Patching: " + wf.getName());
        AgentTask agentTask = activityCreator.createAgentTask(activity);
        AgentTaskItem item = activityCreator.createItem(agentTask, state.getEndpointServer());
        AutomationTaskActivity run = activityCreator.createRun(task, item, false, null);
        // The item is ended as failed before the agent task status is refreshed, so the refresh
        // sees a finished item.
        activityService.endItem(item, AgentTaskItemStatus.FAILED, message);
        // The run gets the same message as the item, as its output, with the given exit code.
        run.setExitCode(exitCode).setExitStatus(AutomationActivityExitStatus.FAILURE).setOutput(message);
        // Must come last: it derives the agent task's status from the item ended above.
        activityService.refreshAgentTaskStatus(agentTask);
        return activity;
    }

    /**
     * Always targets a single endpoint; a null watch-dog means the run has no time limit.
     */
    private Activity runOnEndpoint(String name, List<AutomationTask> tasks, Long endpointServerId,
                                   AutomationTaskWatchDogTaskConfig watchDog) {
        Activity activity = taskHelper.runTasksActivity(name, tasks, null, Collections.singletonList(endpointServerId),
                false, watchDog);
        // A null from runTasksActivity becomes an IllegalStateException, so callers never receive
        // a null activity.
        if (activity == null) {
            throw new IllegalStateException("Activity '" + name + "' not created: no endpoint server " + endpointServerId);
        }
        return activity;
    }

    /**
     * Returns null when there is no response, the run is not allowed, no slot end is known
     * (windows ignored or none assigned), or the slot end is not before FAR_FUTURE.
     */
    private AutomationTaskWatchDogTaskConfig watchDogUntilSlotEnd(MaintenanceWindowsCheckResponse mwResponse) {
        if (mwResponse == null || !mwResponse.isOkToRun() || mwResponse.getSlotEnd() == null
                || !mwResponse.getSlotEnd().before(ScheduleEntryService.FAR_FUTURE)) {
            return null;
        }
        // Example: slot end 10:30 and now 10:00 give 1,800,000 ms; at 10:29:30 only 30,000 ms are
        // left, and a slot end already past gives a negative value.
        long left = mwResponse.getSlotEnd().getTime() - timeService.readCurrentDate().getTime();
        // Those short or negative cases are raised to MIN_RUN_MS, so the run still gets 60,000 ms.
        return new AutomationTaskWatchDogTaskConfig(true, Math.max(left, MIN_RUN_MS));
    }

    /** The built-in patching task for the endpoint, created on first use. */
    private AutomationTask patchingTask(WorkFlowPgComputerState state) {
        // An endpoint whose OS name is null counts as non-Windows and gets the shell script.
        boolean windows = state.getOsName() != null && state.getOsName().isOfOsType(OsName.ALL_WINDOWS);
        if (!windows) {
            AutomationTask task = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(UNIX_TASK, UNIX_SCRIPT);
            if (task == null) {
                // Created on first use, marked for Linux, Solaris and AIX endpoints.
                task = taskHelper.createAutomationTask(UNIX_TASK, "Installs and removes the patches of a remediation plan",
                        UNIX_TASK, "Patch installation script", UNIX_SCRIPT, AutomationScriptType.SH, null,
                        List.of(OsName.ALL_LINUX, OsName.ALL_SOLARIS, OsName.ALL_AIX), true);
                // The category is set on the script after creation, unlike the Windows branch,
                // which passes it to the creating call.
                task.getScript().setCategory(AutomationScriptCategory.INTERNAL_SCRIPT);
            }
            return task;
        }
        // The WSUS task is chosen only for Windows endpoints whose discovery source type is WSUS;
        // a null source means the plain Windows task.
        boolean wsus = state.getDiscoverySource() != null && state.getDiscoverySource().getType() == DiscoverySourceType.WSUS;
        String name = wsus ? WSUS_TASK : WINDOWS_TASK;
        String file = wsus ? WSUS_SCRIPT : WINDOWS_SCRIPT;
        AutomationTask task = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(name, file);
        if (task == null) {
            task = taskHelper.createAutomationTaskOfPowershellType(name, "Patch installation script", name,
                    "Installs and removes the patches of a remediation plan", file, null, true,
                    AutomationScriptCategory.INTERNAL_SCRIPT.createConsumerToApplyCategory());
        }
        return task;
    }
}
