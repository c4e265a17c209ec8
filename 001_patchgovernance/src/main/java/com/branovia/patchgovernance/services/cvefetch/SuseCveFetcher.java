package com.branovia.patchgovernance.services.cvefetch;

import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * This class implements {@link CveFetcher} by parsing the html announcement page of a SUSE update.
 * The url of the page is built from the {@link UpdatePatch} uid: the year is taken from the last
 * four characters before the colon ':', and the page name is the lower-cased uid without the colon.
 * <p>Url example https://www.suse.com/support/update/announcement/x/securityxxxxx/
 */
@Service
public class SuseCveFetcher implements CveFetcher {

    /**
     * Parses the SUSE announcement page and collects every CVE id that is the text of a link.
     */
    private static final Logger log = LoggerFactory.getLogger(SuseCveFetcher.class);

    /**
     * Matches only a CVE id that is the whole text of a link, so bare mentions in prose are not
     * collected.
     */
    private final Pattern cvePattern = Pattern.compile(">CVE-\\d{4}-\\d{4,7}</a>");

    @Override
    public OsName getApplicableForOs() {
        return OsName.LINUX_SUSE;
    }

    /**
     * @param updatePatch {@link UpdatePatch} to fetch cve for
     * @param httpClient {@link BranoviaHttpClient} to perform the http request to
     *                   fetch cve
     * @return returns {@link Set} of cve numbers or empty {@link Set}.
     * @throws Exception when the url can't be built or the page can't be fetched
     */
    @Override
    public Set<String> getCves(UpdatePatch updatePatch, BranoviaHttpClient httpClient) throws Exception {
        log.debug("Started fetching cves for update with uid {}", updatePatch.getUpdateUid());
        // The url is built only from the uid, so a uid without exactly one colon cannot be
        // fetched.
        String url = getUpdateUrl(updatePatch.getUpdateUid());
        if (url == null)
            throw new BranoviaException(String.format("Couldn't generate url to fetch Suse patch cves. Update uid: %s",
                    updatePatch.getUpdateUid()));
        BranoviaHttpResponse<String> response = httpClient.get(url);
        // Any status other than 200, redirects included, fails the whole fetch instead of
        // returning an empty set.
        if (response.getStatusCode() != HttpStatus.SC_OK) {
            throw new BranoviaException(String.format("Error fetching CVE by url: %s. Http error code: %d",
                    url, response.getStatusCode()));
        }

        Matcher matcher = cvePattern.matcher(response.getBody());
        Set<String> cveSet = new HashSet<>();

        while (matcher.find()) {
            String match = matcher.group();
            // Drops the leading '>' and the closing tag, e.g. ">CVE-1234-56789</a>" gives
            // "CVE-1234-56789".
            String cve = match.substring(1, match.indexOf("</a>"));
            // The set keeps a CVE linked several times on the page only once.
            cveSet.add(cve);
        }
        log.debug("Finished fetching cves for update with uid {}", updatePatch.getUpdateUid());
        return cveSet;

    }

    private String getUpdateUrl(String updateUid) {
        String[] code = updateUid.split(":");
        if (code.length == 2) {
            // Takes the last four characters before the colon as the year, e.g. uid "X-1234:56"
            // gives year "1234" and page "x-123456".
            String year = code[0].substring(code[0].length() - 4);
            return String.format("https://www.suse.com/support/update/announcement/%s/%s/",
                    year, updateUid.toLowerCase().replace(":", ""));
        } else
            return null;
    }
}
