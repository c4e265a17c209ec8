/*
 * Runs on a fixed delay as the system user, and for every CveFetcher bean reads a batch of updates
 * for that fetcher's OS. It asks the fetcher for their CVE names and adds only the names each
 * update lacks. The HTTP client gets proxy settings once at start and is shared by all fetchers.
 * Each fetcher's batch runs in its own transaction.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.event.AsyncContext;
import com.branovia.patchgovernance.entities.CVE;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.patchgovernance.services.cvefetch.CveFetcher;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Gives the security updates of each {@link CveFetcher}'s OS the CVEs the fetcher finds for them.
 * An update is marked fetched; a failed fetch counts a try, and after the maximum it is given up.
 */
@Component
public class CveFetchJob extends AdvisorySupplierHelper {
    private static final Logger log = LoggerFactory.getLogger(CveFetchJob.class);

    /**
     * Shared by all fetchers; initHttpClient applies any proxy settings during bean setup, before
     * the scheduled runs.
     */
    @Autowired
    private BranoviaHttpClient httpClient;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private Collection<CveFetcher> cveFetchers;

    @Autowired
    private UpdatesService updatesService;

    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    private TransactionalExecutor transactionalExecutor;

    /**
     * Passed to the update read together with the batch size. Each failed fetch adds one to a
     * patch's try count; the default is 5.
     */
    @Value("${cve.fetch.job.max.retries:5}")
    private int maxRetries;

    @Value("${cve.fetch.job.patches.number:100}")
    private int patchesNumber;

    @PostConstruct
    public void initHttpClient() {
        HttpProxyConfigurations proxyConfigurations = getProxyConfigurations(branoviaProperties, httpClient);
        // Without proxy configurations, setup is never called and the client keeps its own
        // configuration.
        if (proxyConfigurations != null) {
            httpClient.setup(
                    new HttpClientConfigurations()
                            .setProxyConfigurations(proxyConfigurations));
        }
    }

    /** The trailing "000" turns the seconds properties into milliseconds. */
    @Scheduled(initialDelayString = "${cve.fetch.job.initial.delay.sec:60}000",
            fixedDelayString = "${cve.fetch.job.interval.sec:600}000")
    public void run() {
        // The whole loop runs as the system user, and fetchers are processed one after another in
        // the order the collection gives.
        asyncContext.runAsSystemUser(() -> cveFetchers.forEach(fetcher -> {
            try {
                // Each fetcher gets its own transaction, and an exception escaping one batch is
                // caught below, so the next fetcher still runs.
                transactionalExecutor.execute(() -> fetchCves(fetcher));
            } catch (Exception e) {
                log.error("CVE fetch for " + fetcher.getApplicableForOs() + " failed", e);
            }
        }));
    }

    private void fetchCves(CveFetcher fetcher) {
        // The read gets the OS list from getHierarchyToChildren of the fetcher's OS, plus the
        // retry cap and the batch size.
        for (UpdatePatch patch : updatesService.readByOsNameInForCveFetch(
                fetcher.getApplicableForOs().getHierarchyToChildren(), maxRetries, patchesNumber)) {
            try {
                // A null CVE collection counts as none known. Example: an update has CVEs named A
                // and B and the fetcher returns A and C, so only C is added.
                Set<String> known = patch.getCves() == null ? Collections.emptySet()
                        : patch.getCves().stream().map(CVE::getName).collect(Collectors.toSet());
                fetcher.getCves(patch, httpClient).stream()
                        .filter(name -> !known.contains(name))
                        .forEach(name -> patch.addCve(new CVE().setName(name)));
                // Reached only when getCves returned without throwing; otherwise the flag keeps
                // its value and the try count grows instead.
                patch.setCveFetched(true);
            } catch (Exception e) {
                log.warn("Cannot fetch the CVEs of update {}: {}", patch.getUpdateUid(), e.getMessage());
                // Example: a try count of 4 becomes 5, which equals the default maxRetries.
                patch.setCveFetchTries(patch.getCveFetchTries() + 1);
            }
        }
    }
}
