package com.branovia.automation.tasks.services;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.entities.AutomationTaskActivity;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.Activity;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates the rows of a run: the activity, an agent task and item per endpoint, and the automation
 * task activity that keeps what was sent. Both sides of each relation are filled, so the returned
 * activity lists its tasks and items within the same transaction.
 */
@Component
public class ActivityCreator {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @PersistenceContext
    private EntityManager em;
    @Autowired
    private AuthorizationService authorizationService;
    @Autowired
    private SystemUserService systemUserService;
    @Autowired
    private TimeService timeService;

    /** The activity is created by the signed-in user, or by the system user when none is. */
    @Transactional
    public Activity createActivity(String name) {
        AppUser user = authorizationService.readLoggedInUser();
        if (user == null) {
            user = systemUserService.readSystemUser();
        }
        final Activity activity = new Activity().setName(name).setCreateUser(user).setCreateDate(timeService.readCurrentDate());
        em.persist(activity);
        return activity;
    }

    @Transactional
    public AgentTask createAgentTask(Activity activity) {
        final AgentTask task = new AgentTask().setActivity(activity).setStatus(AgentTaskStatus.NONE);
        em.persist(task);
        activity.getTasks().add(task);
        return task;
    }

    /** A queued item for the endpoint. */
    @Transactional
    public AgentTaskItem createItem(AgentTask task, EndpointServer endpoint) {
        final AgentTaskItem item = new AgentTaskItem().setTask(task).setEndpointServer(endpoint)
                .setStatus(AgentTaskItemStatus.QUEUED);
        em.persist(item);
        task.getItems().add(item);
        return item;
    }

    /** The run of the task by the item, with the task's current parameter values and data file. */
    @Transactional
    public AutomationTaskActivity createRun(AutomationTask task, AgentTaskItem item, boolean unmanagedTask, Date watchDogDeadline) {
        final AutomationTaskActivity run = new AutomationTaskActivity()
                .setTask(task)
                .setAgentTaskItem(item)
                .setCreateDate(timeService.readCurrentDate())
                .setParameterValues(toJson(task))
                .setDataFile(task.getDataFile() == null ? null : task.getDataFile().copy())
                .setUnmanagedTask(unmanagedTask)
                .setWatchDogDeadline(watchDogDeadline);
        em.persist(run);
        return run;
    }

    /** The parameter values the run was sent with (as createRun wrote them). */
    Map<String, String> readParameterValues(AutomationTaskActivity run) {
        try {
            return MAPPER.readValue(run.getParameterValues(), new TypeReference<Map<String, String>>() { });
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot read the parameters of run " + run, e);
        }
    }

    private static String toJson(AutomationTask task) {
        try {
            return MAPPER.writeValueAsString(task.getParameters());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write the parameters of task " + task, e);
        }
    }
}
