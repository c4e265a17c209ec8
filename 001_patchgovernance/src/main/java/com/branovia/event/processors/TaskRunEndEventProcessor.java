package com.branovia.event.processors;

import com.branovia.event.TaskRunEndEvent;

/**
 * A bean that handles the ends of task runs it started. The method is declared here so that an
 * interface-based proxy of the bean still receives the event.
 */
public interface TaskRunEndEventProcessor {

    void onTaskRunEnd(TaskRunEndEvent endEvent);
}
