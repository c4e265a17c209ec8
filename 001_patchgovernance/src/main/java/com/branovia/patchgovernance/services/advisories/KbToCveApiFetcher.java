/*
 * Records which Microsoft KB articles fix which CVEs, as a scheduled job. It reads the last
 * processed release date from configuration, fetches the updates index as JSON and keeps the
 * monthly entries released after that date. It downloads each entry's CVRF document and stores
 * every KB/CVE pair found in it. The newest release date is saved only after all entries are
 * processed, so an exception in any fetch leaves the date unchanged and the same entries are
 * retried on the next run.
 */
package com.branovia.patchgovernance.services.advisories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.patchgovernance.entities.KbToCve;
import com.branovia.patchgovernance.services.KbToCveService;
import com.branovia.patchgovernance.services.advisories.dtos.cvrf.Cvrfdoc;
import com.branovia.patchgovernance.services.advisories.dtos.cvrf.vulnerability.Remediation;
import com.branovia.patchgovernance.services.advisories.dtos.cvrf.vulnerability.Vulnerability;
import com.branovia.patchgovernance.services.advisories.dtos.microsoft.MicrosoftCvrfUpdates;
import com.branovia.patchgovernance.services.advisories.dtos.microsoft.MonthlyUpdate;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class KbToCveApiFetcher extends AdvisorySupplierHelper {
    private static final Logger log = LoggerFactory.getLogger(KbToCveApiFetcher.class);

    private static final String MICROSOFT_UPDATES_URL = "https://api.msrc.microsoft.com/updates";
    /**
     * Holds an ISO-8601 date-time with offset, read with OffsetDateTime.parse.
     */
    private static final String UPDATES_LAST_RELEASED_DATETIME = "cve.collect.windows.last-released-date";

    @Autowired
    private BranoviaHttpClient httpClient;
    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private KbToCveService kbToCveService;

    @Autowired
    private CvrfParser cvrfParser;

    @PostConstruct
    public void initHttpClient() {
        HttpProxyConfigurations proxyConfigurations = getProxyConfigurations(branoviaProperties, httpClient);
        if (proxyConfigurations != null) {
            httpClient.setup(
                    new HttpClientConfigurations()
                            .setProxyConfigurations(proxyConfigurations));
        }
    }

    /**
     * Property values are seconds, and the appended "000" turns them into milliseconds: the
     * defaults 30 and 120 become 30000 and 120000. Being a fixed delay, the next run starts 120 s
     * after the previous one ends.
     */
    @Scheduled(initialDelayString = "${advisory.collect.job.initial.delay.sec:30}000",
            fixedDelayString = "${advisory.collect.job.interval.sec:120}000")
    public void processCvrfUpdatesFiles() {
        log.info("Kb to CVE job fetch started");

        OffsetDateTime lastUpdated = OffsetDateTime.parse(
                configurationService.readByKey(UPDATES_LAST_RELEASED_DATETIME).getValue());

        List<MonthlyUpdate> updates = getUpdatesLinks(lastUpdated);
        updates.forEach(update -> fetchKbToCveRelations(update.getCvrfUrl()));

        // Stores the latest of the processed release dates rather than the current time; when no
        // entry was newer, the stored value stays as it is.
        Optional<OffsetDateTime> maxDateOpt = updates.stream()
                .map(update -> OffsetDateTime.parse(update.getCurrentReleaseDate()))
                .max(Comparator.naturalOrder());
        maxDateOpt.ifPresent(maxDate -> configurationService.saveOrUpdate(UPDATES_LAST_RELEASED_DATETIME, maxDate.toString()));

        log.info("Kb to CVE job fetch finished");
    }

    private void fetchKbToCveRelations(String cvrfUrl) {
        log.info("Fetching updates from microsoft CVRF, {}", cvrfUrl);

        BranoviaHttpResponse<InputStream> response;
        try {
            // I/O failures are rethrown unchecked, which ends the whole job run.
            response = httpClient.getXml(InputStream.class, cvrfUrl);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // A null or non-200 response skips this document without error.
        if (response != null && response.getStatusCode() == 200) {
            try {
                Cvrfdoc cvrfdoc = cvrfParser.parseCvrfFile(response.getBody());

                // Keeps vulnerabilities whose CVE id starts with "CVE-" and that have at least one
                // KB article, pairing each CVE with its KB list.
                List<Pair<String, List<String>>> cveToKbList = cvrfdoc.getVulnerabilities().stream()
                        .filter(v -> v.getCVE() != null && v.getCVE().startsWith("CVE-"))
                        .map(v -> Pair.of(v.getCVE(), extractKbArticlesList(v)))
                        .filter(p -> !p.getRight().isEmpty())
                        .collect(Collectors.toList());

                // One record per KB article and CVE, so a CVE fixed by two KBs gives two records.
                Set<KbToCve> kbToCves = cveToKbList.stream()
                        .flatMap(pair -> pair.getRight().stream().map(kbArticle -> new KbToCve(kbArticle, pair.getLeft())))
                        .collect(Collectors.toSet());
                kbToCveService.insertIfNotExistsBatch(kbToCves);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

    }

    // Remediation descriptions that are plain numbers are KB article ids
    private List<String> extractKbArticlesList(Vulnerability vulnerability) {
        // isCreatable accepts Java number literals and rejects null, so "5005565" is kept while
        // text such as "Release Notes" is dropped.
        return vulnerability.getRemediations().getRemediations().stream()
                .map(Remediation::getDescription)
                .filter(NumberUtils::isCreatable)
                .collect(Collectors.toList());
    }

    private List<MonthlyUpdate> getUpdatesLinks(OffsetDateTime lastUpdated) {
        BranoviaHttpResponse<String> branoviaHttpResponse;
        try {
            branoviaHttpResponse = httpClient.get(String.class, MICROSOFT_UPDATES_URL);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // A failed or non-200 index response yields an empty list, so nothing is fetched and the
        // date is not updated.
        if (branoviaHttpResponse != null && branoviaHttpResponse.getStatusCode() == 200) {
            ObjectMapper mapper = new ObjectMapper();
            MicrosoftCvrfUpdates microsoftCvrfUpdates;
            try {
                microsoftCvrfUpdates = mapper.readValue(branoviaHttpResponse.getBody(), MicrosoftCvrfUpdates.class);
                // isAfter is strict, so an entry released exactly at the stored date-time is not
                // fetched again.
                return microsoftCvrfUpdates.getValue().stream()
                        .filter(update -> OffsetDateTime.parse(update.getCurrentReleaseDate()).isAfter(lastUpdated))
                        .collect(Collectors.toList());
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }

        return Collections.emptyList();
    }
}
