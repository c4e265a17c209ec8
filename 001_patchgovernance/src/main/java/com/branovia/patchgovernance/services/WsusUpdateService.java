/*
 * WsusUpdateJob calls this with the built-in WSUS task it finds or creates, running as the system
 * user.
 */
package com.branovia.patchgovernance.services;

import com.branovia.automation.tasks.entities.AutomationTask;

public interface WsusUpdateService {

    void fetchWsusUpdates(AutomationTask wsusUpdateTask);
}
