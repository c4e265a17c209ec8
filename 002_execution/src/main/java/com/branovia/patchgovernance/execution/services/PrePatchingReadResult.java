/*
 * Bundles a list of PrePatchingCandidate entries, the ints overallCompCnt and blockedCompCnt, the
 * string set blockingRPs and a list of processed workflows. All of them are set once through the
 * package-private constructor.
 */
package com.branovia.patchgovernance.execution.services;

import com.branovia.management.patch.workflow.management.api.entities.WorkFlow;

import java.util.List;
import java.util.Set;

final class PrePatchingReadResult {
    private final List<PrePatchingCandidate> candidates;
    private final int overallCompCnt;
    private final int blockedCompCnt;
    private final Set<String> blockingRPs;
    private final List<WorkFlow> processedWorkFlows;


    /**
     * No copies or null checks are made, so the getters return the same collection objects the
     * caller passed in, and later changes to them show through.
     */
    PrePatchingReadResult(List<PrePatchingCandidate> candidates, int overallCompCnt, int blockedCompCnt,
            Set<String> blockingRPs, List<WorkFlow> processedWorkFlows) {
        this.candidates = candidates;
        this.overallCompCnt = overallCompCnt;
        this.blockedCompCnt = blockedCompCnt;
        this.blockingRPs = blockingRPs;
        this.processedWorkFlows = processedWorkFlows;
    }

    List<PrePatchingCandidate> getCandidates() {
        return candidates;
    }

    int getOverallCompCnt() {
        return overallCompCnt;
    }

    int getBlockedCompCnt() {
        return blockedCompCnt;
    }

    Set<String> getBlockingRPs() {
        return blockingRPs;
    }

    List<WorkFlow> getProcessedWorkFlows() {
        return processedWorkFlows;
    }
}
