/*
 * Both public methods go through problems(), which turns one EndpointReadiness into
 * RequireAttention values in a fixed order: subscription, PowerShell policy, WUA communication,
 * WSUS automatic updates, repositories, packages, advisories. allowedForPatching reads the
 * readiness held on the PgComputer and skips endpoints whose agent flags lack patching-readiness
 * support. populateRequireAttention reads the readiness through EndpointReadinessService and makes
 * no agent check. Both settings are read again on each call.
 */
package com.branovia.pg.endpointreadiness.services;

import com.branovia.core.agents.services.BranoviaAgentFeatureSupportUtil;
import com.branovia.model.EndpointServer;
import com.branovia.patchgovernance.RequireAttention;
import com.branovia.patchgovernance.dtos.RequireAttentionComplianceDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus.NOT_READY;
import static com.branovia.pg.endpointreadiness.entities.ReadinessCriteriaStatus.READY;

/**
 * Reads the patching-readiness checks of endpoints whose agent makes them, while the readiness
 * setting is on. A check counts against the endpoint when it is NOT_READY; with the repository
 * exemption, repositories count when not READY, and advisories and packages only on endpoints
 * whose repositories are READY.
 */
@Component
public class EndpointPatchingReadinessHelper {

    @Autowired
    private ReadinessSettingsService settingsService;
    @Autowired
    private EndpointReadinessService readinessService;
    @Autowired
    private BranoviaAgentFeatureSupportUtil featureSupportUtil;

    /** Null when the computer may be patched, else why it may not. */
    public String allowedForPatching(PgComputer computer) {
        final EndpointServer endpointServer = computer.getEndpointServer();
        // With no endpoint server, or with agent flags that lack patching-readiness support,
        // nothing is checked and patching is allowed.
        if (endpointServer == null || !featureSupportUtil.isPatchingReadiness(endpointServer.getVlinkFlagsAsList())) {
            return null;
        }
        // Example: if subscription and repositories are NOT_READY, the message prefix is followed
        // by those two problems' pretty names, in that order, joined by a comma and a space.
        final List<RequireAttention> problems = problems(computer.getPatchingReadiness());
        return problems.isEmpty() ? null : "Endpoint is not ready for patching: "
                + problems.stream().map(RequireAttention::getPrettyName).collect(Collectors.joining(", "));
    }

    /** Marks the readiness problems of the endpoint in the DTO (when given); true when it has any. */
    public boolean populateRequireAttention(EndpointServer endpointServer, RequireAttentionComplianceDto dto) {
        // endpointServer must not be null, since its id is read here; a missing readiness row
        // gives no problems.
        final List<RequireAttention> problems = problems(readinessService.readOne(endpointServer.getId()));
        if (dto != null) {
            for (RequireAttention problem : problems) {
                // Each problem sets its flag to 1; the flags of absent problems are left as the
                // caller set them.
                switch (problem) {
                    case SUBSCRIPTION_MISSING:
                        dto.setSubscriptionMissing(1);
                        break;
                    case POWERSHELL_POLICY_IS_NOT_COMPATIBLE:
                        dto.setPowershellPolicyIsNotCompatible(1);
                        break;
                    case WSUS_COMMUNICATION_PROBLEMS:
                        dto.setWuaCommunicationProblem(1);
                        break;
                    case WSUS_AUTOMATIC_UPDATE_PROBLEMS:
                        dto.setAutomaticUpdatePolicyProblem(1);
                        break;
                    case WRONG_REPOSITORIES_CONFIGURATION:
                        dto.setWrongRepositoriesConfiguration(1);
                        break;
                    case PACKAGES_NOT_EXIST:
                        dto.setPackagesNotExist(1);
                        break;
                    case ADVISORIES_NOT_EXIST:
                        dto.setAdvisoriesNotExist(1);
                        break;
                    // problems() never produces any other RequireAttention value.
                    default:
                        break;
                }
            }
        }
        // The result does not depend on dto, so a null dto just tests for problems.
        return !problems.isEmpty();
    }

    private List<RequireAttention> problems(EndpointReadiness readiness) {
        final List<RequireAttention> problems = new ArrayList<>();
        // getProperty returns Object, and Boolean.TRUE.equals treats null or any non-Boolean as
        // off. So when the setting is off or there is no readiness row, there are no problems.
        if (readiness == null || !Boolean.TRUE.equals(settingsService.getProperty(ReadinessSettingsService.Properties.ENABLED))) {
            return problems;
        }
        final boolean exemptionByRepo = Boolean.TRUE.equals(
                settingsService.getProperty(ReadinessSettingsService.Properties.REPO_NOT_MATCH_EXEMPTION));
        // For these four checks only NOT_READY counts; a null status, meaning the check was not
        // made, does not.
        add(problems, readiness.getSubscriptionReady() == NOT_READY, RequireAttention.SUBSCRIPTION_MISSING);
        add(problems, readiness.getPsPolicyReady() == NOT_READY, RequireAttention.POWERSHELL_POLICY_IS_NOT_COMPATIBLE);
        add(problems, readiness.getWuaCommunicationReady() == NOT_READY, RequireAttention.WSUS_COMMUNICATION_PROBLEMS);
        add(problems, readiness.getWsusAutomaticUpdatesReady() == NOT_READY, RequireAttention.WSUS_AUTOMATIC_UPDATE_PROBLEMS);
        final ReadinessCriteriaStatus repository = readiness.getRepositoryReady();
        // With only READY and NOT_READY, both branches flag repositories the same way; they differ
        // for packages and advisories. Example: with repository null and packages NOT_READY,
        // PACKAGES_NOT_EXIST is raised only without the exemption. A NOT_READY repository
        // suppresses packages and advisories in both modes.
        if (exemptionByRepo) {
            add(problems, repository != null && repository != READY, RequireAttention.WRONG_REPOSITORIES_CONFIGURATION);
            add(problems, notReadyWhileRepositoryReady(readiness.getPackagesReady(), repository), RequireAttention.PACKAGES_NOT_EXIST);
            add(problems, notReadyWhileRepositoryReady(readiness.getAdvisoriesReady(), repository), RequireAttention.ADVISORIES_NOT_EXIST);
        } else {
            add(problems, repository == NOT_READY, RequireAttention.WRONG_REPOSITORIES_CONFIGURATION);
            add(problems, readiness.getPackagesReady() == NOT_READY && repository != NOT_READY, RequireAttention.PACKAGES_NOT_EXIST);
            add(problems, readiness.getAdvisoriesReady() == NOT_READY && repository != NOT_READY, RequireAttention.ADVISORIES_NOT_EXIST);
        }
        return problems;
    }

    /**
     * True only for a check that was made, is not READY, and sits on an endpoint whose repository
     * check is READY; a null status or a null repository gives false.
     */
    private static boolean notReadyWhileRepositoryReady(ReadinessCriteriaStatus status, ReadinessCriteriaStatus repository) {
        return status != null && status != READY && repository == READY;
    }

    /**
     * Appends in call order, which becomes the order of the patching-denial message.
     */
    private static void add(List<RequireAttention> problems, boolean failed, RequireAttention problem) {
        if (failed) {
            problems.add(problem);
        }
    }
}
