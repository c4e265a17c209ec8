package com.branovia.logging;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.MDC;

/**
 * Puts the remediation plan and the endpoint's server id into the logging MDC for a block of work:
 * {@code try (MgmtMdcHelper mdc = MgmtMdcHelper.get()) { mdc.setRemediationPlan(id); ... }};
 * close() gives every key it touched back its earlier value.
 */
public final class MgmtMdcHelper implements AutoCloseable {

    public static final String REMEDIATION_PLAN = "remediationPlan";
    public static final String SERVER_ID = "serverId";

    private final Map<String, String> previous = new LinkedHashMap<>();

    private MgmtMdcHelper() {
    }

    public static MgmtMdcHelper get() {
        return new MgmtMdcHelper();
    }

    public MgmtMdcHelper setRemediationPlan(Long remediationPlanId) {
        return put(REMEDIATION_PLAN, remediationPlanId == null ? null : remediationPlanId.toString());
    }

    /** Sets the server id (removes it for null). */
    public MgmtMdcHelper resetServerId(String serverId) {
        return put(SERVER_ID, serverId);
    }

    private MgmtMdcHelper put(String key, String value) {
        if (!previous.containsKey(key)) {
            previous.put(key, MDC.get(key));
        }
        if (value == null) {
            MDC.remove(key);
        } else {
            MDC.put(key, value);
        }
        return this;
    }

    @Override
    public void close() {
        previous.forEach((key, value) -> {
            if (value == null) {
                MDC.remove(key);
            } else {
                MDC.put(key, value);
            }
        });
        previous.clear();
    }
}
