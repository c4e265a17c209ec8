package com.branovia.automation.tasks.services;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The listeners waiting for agent answers, by agent task item id. Kept in memory only: after a
 * restart the answers go out as TaskRunEndEvent instead.
 */
@Component
public class TaskResultListenerRegistry {

    private final Map<Long, TaskResultListener> listeners = new ConcurrentHashMap<>();

    public void register(Collection<Long> agentTaskItemIds, TaskResultListener listener) {
        if (listener != null) {
            agentTaskItemIds.forEach(id -> listeners.put(id, listener));
        }
    }

    /** Removes and returns the listener of the item; null when none waits. */
    public TaskResultListener remove(Long agentTaskItemId) {
        return listeners.remove(agentTaskItemId);
    }
}
