package com.branovia.automation.tasks.utils;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** When enabled, a run with no answer after timeoutMs is failed by the watch-dog. */
@Getter
@AllArgsConstructor
public class AutomationTaskWatchDogTaskConfig {

    private final boolean enabled;

    private final long timeoutMs;
}
