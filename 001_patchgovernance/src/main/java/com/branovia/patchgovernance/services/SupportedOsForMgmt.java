package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.os.OsName;

/**
 * The OS types whose endpoints patch governance manages, each with the built-in script that
 * collects an endpoint's updates. The task is resolved once at start by SupportedOsForMgmtHelper.
 * Constants are matched in order, so a more specific OS must come before its type.
 */
public enum SupportedOsForMgmt {
    WINDOWS(OsName.ALL_WINDOWS, "Collect endpoint updates (Windows)", "pg-collect-updates-windows.ps1", AutomationScriptType.PS1),
    LINUX(OsName.ALL_LINUX, "Collect endpoint updates (Linux)", "pg-collect-updates-linux.sh", AutomationScriptType.SH),
    SOLARIS(OsName.ALL_SOLARIS, "Collect endpoint updates (Solaris)", "pg-collect-updates-solaris.sh", AutomationScriptType.SH),
    AIX(OsName.ALL_AIX, "Collect endpoint updates (AIX)", "pg-collect-updates-aix.sh", AutomationScriptType.SH);

    private final OsName osName;
    private final String taskName;
    private final String scriptFile;
    private final AutomationScriptType scriptType;
    private volatile AutomationTask task;

    SupportedOsForMgmt(OsName osName, String taskName, String scriptFile, AutomationScriptType scriptType) {
        this.osName = osName;
        this.taskName = taskName;
        this.scriptFile = scriptFile;
        this.scriptType = scriptType;
    }

    public OsName getOsName() {
        return osName;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getScriptFile() {
        return scriptFile;
    }

    public AutomationScriptType getScriptType() {
        return scriptType;
    }

    /** The update-scan task for this OS type, or null until it is resolved. */
    public AutomationTask getTask() {
        return task;
    }

    void setTask(AutomationTask task) {
        this.task = task;
    }
}
