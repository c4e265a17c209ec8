package com.branovia.automation.tasks.services;

import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Callbacks for the items of one run, each given the agent task item id: onFileOutput with the
 * output when the agent ran the task (whatever its exit code), onFail with the reason when it
 * could not run it or no answer came in time.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TaskResultListener {

    private BiConsumer<Long, String> onFileOutput;

    private BiConsumer<Long, String> onFail;
}
