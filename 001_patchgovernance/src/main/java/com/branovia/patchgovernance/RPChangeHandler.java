package com.branovia.patchgovernance;

import com.branovia.model.AppUser;
import com.branovia.patchgovernance.entities.RemediationPlan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Records archive changes of remediation plans; a null user means the system did it. */
public final class RPChangeHandler {

    private static final Logger logger = LoggerFactory.getLogger(RPChangeHandler.class);

    private RPChangeHandler() {
    }

    public static void onRPArchived(RemediationPlan plan, AppUser user) {
        logger.info("Remediation plan '{}' (id={}, status={}) was {} by {}", plan.getName(), plan.getId(), plan.getStatus(),
                plan.isArchived() ? "archived" : "unarchived", user == null ? "system" : user.getUsername());
    }
}
