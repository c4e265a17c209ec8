package com.branovia.core.agents.services;

import java.util.List;

import org.springframework.stereotype.Component;

/** Tells which features an endpoint agent supports, from the feature flags it reports. */
@Component
public class BranoviaAgentFeatureSupportUtil {

    public static final String PATCHING_READINESS = "PATCHING_READINESS";

    /** Whether the agent checks the endpoint's patching readiness. */
    public boolean isPatchingReadiness(List<String> agentFlags) {
        return agentFlags != null && agentFlags.contains(PATCHING_READINESS);
    }
}
