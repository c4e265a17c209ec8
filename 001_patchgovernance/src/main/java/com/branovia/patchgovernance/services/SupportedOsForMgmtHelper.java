package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.os.OsName;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/** Tells whether an OS is managed for patching, and provides each managed OS type with its update-scan task. */
@Component
public class SupportedOsForMgmtHelper {

    private static final Logger logger = LoggerFactory.getLogger(SupportedOsForMgmtHelper.class);

    @Autowired
    private AutomationTaskHelper taskHelper;

    /** An OS is fully supported when it is a supported OS of one of the managed OS types. */
    public boolean isFullySupported(OsName osName) {
        if (osName == null || !osName.isSupported()) {
            return false;
        }
        for (SupportedOsForMgmt os : SupportedOsForMgmt.values()) {
            if (osName.isOfOsType(os.getOsName())) {
                return true;
            }
        }
        return false;
    }

    /** Finds the built-in update-scan task of every managed OS type, creating the missing ones. */
    @EventListener(ApplicationReadyEvent.class)
    public void resolveTasks() {
        for (SupportedOsForMgmt os : SupportedOsForMgmt.values()) {
            try {
                AutomationTask task = taskHelper.getAutomationTaskByNameAndBuiltInScriptFile(os.getTaskName(), os.getScriptFile());
                if (task == null) {
                    List<OsName> osList = Collections.singletonList(os.getOsName());
                    task = taskHelper.createAutomationTask(os.getTaskName(), "Collects the installed and missing updates of an endpoint",
                            os.getTaskName(), "Update scan script for " + os.getOsName().getName(), os.getScriptFile(),
                            os.getScriptType(), null, osList, true);
                }
                os.setTask(task);
            } catch (Exception e) {
                logger.error("Cannot resolve the update scan task for {}", os, e);
            }
        }
    }
}
