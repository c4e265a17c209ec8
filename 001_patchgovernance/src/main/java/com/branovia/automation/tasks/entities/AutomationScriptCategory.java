package com.branovia.automation.tasks.entities;

import java.util.function.Consumer;

/** Who a script belongs to: the program's own internal scripts, or general ones. */
public enum AutomationScriptCategory {
    GENERAL,
    INTERNAL_SCRIPT;

    public Consumer<AutomationScript> createConsumerToApplyCategory() {
        return script -> script.setCategory(this);
    }
}
