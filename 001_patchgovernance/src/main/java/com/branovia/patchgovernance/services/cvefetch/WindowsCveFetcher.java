package com.branovia.patchgovernance.services.cvefetch;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.KbArticle;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.KbToCveService;
import com.branovia.utils.httpclient.BranoviaHttpClient;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * This class implements {@link CveFetcher} by looking up the cves of the
 * {@link KbArticle KBs} of an {@link UpdatePatch} in {@link KbToCveService}.
 */
@Service
@RequiredArgsConstructor
public class WindowsCveFetcher implements CveFetcher {

    private static final Logger log = LoggerFactory.getLogger(WindowsCveFetcher.class);

    /**
     * Supplies the KB-to-CVE mapping; this fetcher makes no http request of its own.
     */
    private final KbToCveService kbToCveService;

    @Override
    public OsName getApplicableForOs() {
        return OsName.ALL_WINDOWS;
    }

    /**
     * Fetch {@link Set} of cves by kb articles, without http requests.
     * @param updatePatch {@link UpdatePatch} to fetch cve for
     * @param httpClient Doesn't use this parameter
     * @return {@link Set} of cve
     */
    @Override
    public Set<String> getCves(UpdatePatch updatePatch, BranoviaHttpClient httpClient) throws Exception {
        // Collecting into a set means a KB listed twice is looked up only once.
        Set<String> kbArticles = updatePatch.getKbArticles().stream()
                .map(KbArticle::getKbArticle)
                .collect(Collectors.toSet());
        // CVE lists of all KBs are merged, so a CVE shared by several KBs appears only once.
        Set<String> cveSet = kbToCveService.getMapByKbs(kbArticles).values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        return cveSet;
    }
}
