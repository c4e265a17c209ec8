/*
 * Builds script-based automation tasks and launches them on endpoints. Creating saves the script
 * first, then a task that points at it, with an empty value for each parameter name. Launching
 * loads the endpoints by id and creates, through ActivityCreator, the records for every endpoint
 * and task. It turns each item into an AgentTaskRequest, registers the listener under all item
 * ids, and only then hands the requests to the dispatcher. The listener is therefore in place
 * before the agents receive anything.
 */
package com.branovia.automation.tasks.utils;

import com.branovia.automation.agents.AgentTaskRequest;
import com.branovia.automation.tasks.entities.AutomationScript;
import com.branovia.automation.tasks.entities.AutomationScriptCategory;
import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.automation.tasks.repositories.AutomationScriptRepository;
import com.branovia.automation.tasks.repositories.AutomationTaskRepository;
import com.branovia.automation.tasks.services.ActivityCreator;
import com.branovia.automation.tasks.services.AgentTaskDispatcher;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.automation.tasks.services.TaskResultListenerRegistry;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.os.OsName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates the program's built-in tasks and runs tasks on endpoints: a run is one activity with an
 * agent task, an item and an automation task activity per endpoint (and task). The items go to
 * the agents after the caller's transaction commits; each answer reaches the listener (or a
 * TaskRunEndEvent) through AgentTaskResultService.
 */
@Component
public class AutomationTaskHelper {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Used only to load endpoints by id; ids it does not find come back null and are skipped.
     */
    @PersistenceContext
    private EntityManager em;
    @Autowired
    private AutomationTaskRepository taskRepository;
    @Autowired
    private AutomationScriptRepository scriptRepository;
    @Autowired
    private ActivityCreator activityCreator;
    @Autowired
    private AgentTaskDispatcher dispatcher;
    @Autowired
    private TaskResultListenerRegistry listenerRegistry;
    @Autowired
    private TimeService timeService;

    /** The task of that name whose script is the built-in file, or null. */
    @Transactional(readOnly = true)
    public AutomationTask getAutomationTaskByNameAndBuiltInScriptFile(String taskName, String builtInScriptFile) {
        // Ordered by id, so with several matches the one with the lowest id wins.
        final List<AutomationTask> tasks =
                taskRepository.findByNameAndScript_BuiltInScriptFileOrderByIdAsc(taskName, builtInScriptFile);
        // No match gives null rather than an exception.
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /**
     * Creates a built-in script (the file the agents carry) and a task that runs it for the OSes,
     * with the named parameters (no values yet).
     */
    @Transactional
    public AutomationTask createAutomationTask(String taskName, String taskDescription,
                                               String scriptName, String scriptDescription,
                                               String builtInScriptFile, AutomationScriptType scriptType,
                                               List<String> parameterNames, List<OsName> osList,
                                               boolean elevated) {
        // No customizer, so the script keeps the GENERAL category.
        return createTask(taskName, taskDescription, scriptName, scriptDescription, builtInScriptFile, scriptType,
                parameterNames, osList, elevated, null);
    }

    /** Like createAutomationTask for a PowerShell script on Windows; the consumer adjusts the script (e.g. its category). */
    @Transactional
    public AutomationTask createAutomationTaskOfPowershellType(String scriptName, String scriptDescription,
                                                             String taskName, String taskDescription,
                                                             String builtInScriptFile, List<String> parameterNames,
                                                             boolean elevated,
                                                             Consumer<AutomationScript> scriptCustomizer) {
        // Fixes the type to PS1 and the OS list to the single ALL_WINDOWS entry; the script name
        // and description come first among its arguments, unlike createAutomationTask.
        return createTask(taskName, taskDescription, scriptName, scriptDescription, builtInScriptFile,
                AutomationScriptType.PS1, parameterNames, Collections.singletonList(OsName.ALL_WINDOWS), elevated,
                scriptCustomizer);
    }

    private AutomationTask createTask(String taskName, String taskDescription, String scriptName,
                                      String scriptDescription, String builtInScriptFile, AutomationScriptType scriptType,
                                      List<String> parameterNames, List<OsName> osList, boolean elevated,
                                      Consumer<AutomationScript> scriptCustomizer) {
        // GENERAL is set before the customizer runs, so the customizer can overwrite it or any
        // other field.
        final AutomationScript script = new AutomationScript()
                .setName(scriptName)
                .setDescription(scriptDescription)
                .setType(scriptType)
                .setCategory(AutomationScriptCategory.GENERAL)
                .setBuiltInScriptFile(builtInScriptFile);
        if (scriptCustomizer != null) {
            scriptCustomizer.accept(script);
        }
        // The script is saved before the task refers to it, and the script type derives the
        // execution command from the file name.
        final AutomationTask task = new AutomationTask()
                .setName(taskName)
                .setDescription(taskDescription)
                .setType(AutomationTaskType.SCRIPT)
                .setScript(scriptRepository.save(script))
                .setExecutionCommand(scriptType.executionCommandFor(builtInScriptFile))
                .setElevated(elevated);
        // Each named parameter starts with an empty string value, and a repeated name collapses
        // into one entry; updateTaskValue can fill a value in later.
        if (parameterNames != null) {
            parameterNames.forEach(name -> task.getParameters().put(name, ""));
        }
        // A null list leaves the task's OS list as it is.
        if (osList != null) {
            task.getOsList().addAll(osList);
        }
        logger.info("Created automation task '{}' running {}", taskName, builtInScriptFile);
        return taskRepository.save(task);
    }

    /**
     * No unmanaged flag and no watchdog, so the runs get no deadline.
     */
    @Transactional
    public Activity runTaskActivityWithCallable(AutomationTask task, TaskResultListener listener, List<Long> endpointIds) {
        return runTaskActivityWithCallable(task, listener, endpointIds, false, null);
    }

    /**
     * No watchdog config, so the runs get no deadline.
     */
    @Transactional
    public Activity runTaskActivityWithCallable(AutomationTask task, TaskResultListener listener, List<Long> endpointIds,
                                                boolean unmanagedTask) {
        return runTaskActivityWithCallable(task, listener, endpointIds, unmanagedTask, null);
    }

    /** Runs the task on the endpoints; null when none of the endpoints exists. */
    @Transactional
    public Activity runTaskActivityWithCallable(AutomationTask task, TaskResultListener listener, List<Long> endpointIds,
                                                boolean unmanagedTask, AutomationTaskWatchDogTaskConfig watchDogConfig) {
        // The activity takes the single task's name.
        return runTasksActivity(task.getName(), Collections.singletonList(task), listener, endpointIds, unmanagedTask,
                watchDogConfig);
    }

    /**
     * Runs the tasks (in their order) on each endpoint as one activity: an agent task per endpoint
     * and task. Returns null, creating nothing, when none of the endpoints exists.
     */
    @Transactional
    public Activity runTasksActivity(String activityName, List<AutomationTask> tasks, TaskResultListener listener,
                                     Collection<Long> endpointIds, boolean unmanagedTask,
                                     AutomationTaskWatchDogTaskConfig watchDogConfig) {
        // Null ids and repeated ids are dropped before loading, and ids that are not found are
        // dropped after it, keeping first-seen order. Example: [5, null, 5, 9] with 9 unknown
        // leaves one endpoint, 5, so each endpoint gets one set of runs.
        final List<EndpointServer> endpoints = endpointIds == null ? Collections.emptyList()
                : endpointIds.stream().filter(Objects::nonNull).distinct()
                        .map(id -> em.find(EndpointServer.class, id)).filter(Objects::nonNull)
                        .collect(Collectors.toList());
        // With no endpoint or no tasks nothing is created and the listener is not registered, so
        // it is never called.
        if (endpoints.isEmpty() || tasks.isEmpty()) {
            logger.warn("Activity '{}' not created: no endpoint among {}", activityName, endpointIds);
            return null;
        }
        // One deadline is fixed for all runs of the activity: with the watchdog enabled and a
        // timeout of 600000 ms it lies ten minutes after the current time. Otherwise it is null.
        final Date deadline = watchDogConfig != null && watchDogConfig.isEnabled()
                ? new Date(timeService.readCurrentDate().getTime() + watchDogConfig.getTimeoutMs()) : null;
        final Activity activity = activityCreator.createActivity(activityName);
        final List<AgentTaskRequest> requests = new ArrayList<>();
        // Endpoints form the outer loop: endpoints A, B and tasks T1, T2 give requests A-T1, A-T2,
        // B-T1, B-T2, each with its own agent task and item.
        for (EndpointServer endpoint : endpoints) {
            for (AutomationTask task : tasks) {
                final AgentTask agentTask = activityCreator.createAgentTask(activity);
                final AgentTaskItem item = activityCreator.createItem(agentTask, endpoint);
                // Each new item replaces the endpoint's last task item, so after the loop it is
                // the item of the last task in the list.
                endpoint.setLastTaskItem(item);
                final AutomationTaskActivity run = activityCreator.createRun(task, item, unmanagedTask, deadline);
                requests.add(toRequest(item, endpoint, task, run));
            }
        }
        // One listener object serves every item of the activity, keyed by each item id; a null
        // listener registers nothing, and those answers go out as TaskRunEndEvent.
        listenerRegistry.register(requests.stream().map(AgentTaskRequest::getAgentTaskItemId).collect(Collectors.toList()),
                listener);
        // The requests are only queued here and are sent once the transaction commits, so agents
        // get item ids that are already stored.
        dispatcher.dispatchAfterCommit(requests);
        logger.info("Activity {} created for task(s) {} on {} endpoint(s)", activity.getId(),
                tasks.stream().map(AutomationTask::getName).collect(Collectors.joining(", ")), endpoints.size());
        return activity;
    }

    /**
     * Parameters are copied into a new map, so a later change to the task's parameters does not
     * alter a request already built. A task without a script sends null for the script file and
     * type, and the data file is taken from the run.
     */
    private static AgentTaskRequest toRequest(AgentTaskItem item, EndpointServer endpoint, AutomationTask task,
                                              AutomationTaskActivity run) {
        final AutomationScript script = task.getScript();
        return new AgentTaskRequest()
                .setAgentTaskItemId(item.getId())
                .setEndpointId(endpoint.getId())
                .setEndpointName(endpoint.getName())
                .setTaskName(task.getName())
                .setTaskType(task.getType())
                .setScriptFile(script == null ? null : script.getBuiltInScriptFile())
                .setScriptType(script == null ? null : script.getType())
                .setExecutionCommand(task.getExecutionCommand())
                .setElevated(task.isElevated())
                .setParameters(new HashMap<>(task.getParameters()))
                .setDataFile(run.getDataFile());
    }
}
