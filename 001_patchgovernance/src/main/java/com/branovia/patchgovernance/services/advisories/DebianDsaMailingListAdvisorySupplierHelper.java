/*
 * Collects Debian announcements not yet seen from a mailing list archive. getAdvisories reads the
 * last-seen link, whose first four characters are its year. It fetches each year's index page from
 * that year through the current one and keeps the links listed after the last-seen one. It then
 * passes the text of each announcement page to the parser as lines. The last collected link is
 * saved as the new last-seen value, so the next run resumes after it.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DebianDsaMailingListAdvisorySupplierHelper extends AdvisorySupplierHelper {

    private static final Logger log = LoggerFactory.getLogger(DebianDsaMailingListAdvisorySupplierHelper.class);

    /**
     * DOTALL lets the capture span lines: group 1 runs from the first "<li><em>" up to the
     * "Further information about Debian Security" footer.
     */
    private static final Pattern pageInfoPattern = Pattern.compile("<li><em>(.*?)Further information about Debian Security", Pattern.DOTALL);
    /**
     * Group 1 is the href of one announcement entry on a year index page; the link text must start
     * with a bracketed tag.
     */
    private static final Pattern dsaLinkPattern = Pattern.compile("<li><strong><a name=\"\\d+\" href=\"([^\"]+)\">\\[[^\\]]+\\] [^<]+</a></strong> <em>[^<]+</em></li>");

    @Autowired
    private BranoviaHttpClient httpClient;
    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    DebianDsaAnnounceContentParser parser;

    @PostConstruct
    private void initHttpClient() {
        // Only a non-null proxy configuration reconfigures the client; otherwise its setup is left
        // as it is.
        HttpProxyConfigurations proxyConfigurations = getProxyConfigurations(branoviaProperties, httpClient);
        if (proxyConfigurations != null) {
            httpClient.setup(
                    new HttpClientConfigurations()
                            .setProxyConfigurations(proxyConfigurations));
        }
    }

    public void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer, String lastSeenKey,
                              String mailingListUrl,
                              String reinitPackagesKey,
                              String listDescription) throws IOException {

        Configuration lastSeenAnnounceItem = configurationService.readByKey(lastSeenKey);
        // Without the last-seen key nothing is fetched and no configuration changes.
        if (lastSeenAnnounceItem == null) {
            log.error(String.format("Configuration doesnt exist for key: %s", lastSeenKey));
            return;
        }

        // A stored value "2021/msg00100.html" gives 2021; a value shorter than four characters or
        // not starting with digits throws.
        Integer lastFetchedYear = lastSeenYearFromUrl(lastSeenAnnounceItem.getValue());
        int currentYear = LocalDate.now().getYear();

        List<String> dsaUrls = new ArrayList<>();
        // Walks every year from the last seen one through the current year, in ascending order,
        // stopping at the first year page that cannot be fetched.
        // URLs therefore accumulate oldest year first.
        for(int year = lastFetchedYear; year <= currentYear; year++){
            // With last seen in 2021 and current year 2023, the pages for 2021, 2022 and 2023 are
            // read; in 2021 only links after the last-seen one count.
            Collection<String> yearUrls = getNotSeenDsaUrls(year, lastSeenAnnounceItem.getValue(), mailingListUrl);
            if (yearUrls == null)
                break;
            dsaUrls.addAll(yearUrls);
        }

        // An IOException here stops the run before the last-seen value is updated, so these links
        // are fetched again next time.
        for (String dsaUrl : dsaUrls) {
            getAdvisoriesHtmlPage(mailingListUrl + dsaUrl, advisoryDtoConsumer, parser);
        }

        if (!dsaUrls.isEmpty()) {
            // The last link in the list, from the newest year page read, becomes the new last-seen
            // value.
            configurationService.update(lastSeenAnnounceItem.getId(), dsaUrls.get(dsaUrls.size() - 1));
        }

        if (reinitPackagesKey != null) {
            Configuration reinitPackagesItem = configurationService.readByKey(reinitPackagesKey);
            // A "true" flag, in any case, is switched back to "false" once the run is done.
            if (Boolean.parseBoolean(reinitPackagesItem.getValue())) {
                configurationService.update(reinitPackagesItem.getId(), Boolean.FALSE.toString());
            }
        }
    }

    void getAdvisoriesHtmlPage(String url, Consumer<AdvisoryDto> advisoryDtoConsumer, AdvisoryParser parser) throws IOException {
        log.info("Fetching DSA with url: " + url);
        BranoviaHttpResponse<String> response = httpClient.get(url);
        // Non-200 responses are logged and skipped; a 200 body without the footer marker is
        // ignored without a log entry.
        if (response.getStatusCode() == 200) {
            String body = response.getBody();
            Matcher matcher = pageInfoPattern.matcher(body);
            if (matcher.find()) {
                String clearBody = matcher.group(1);
                try (BufferedReader reader = new BufferedReader(new StringReader(clearBody))) {
                    parser.parse(reader.lines().collect(Collectors.toList()), advisoryDtoConsumer);
                }
            }
        } else
            log.error("Cannot fetch Debian DSA data from URL {}, response code {}", url, response.getStatusCode());
    }

    private Collection<String> getNotSeenDsaUrls(int year, String lastSeenItem, String mailingListUrl) throws IOException {
        String yearPage = String.format("%s/%d/", mailingListUrl, year);

        Collection<String> dsaUrls = new ArrayList<>();
        BranoviaHttpResponse<String> response = httpClient.get(yearPage);
        // A non-200 year page yields null, which ends the walk over the years.
        if (response.getStatusCode() == 200) {
            dsaUrls = extractDsaLinks(response.getBody(), lastSeenItem, year);
        } else {
            log.error("Cannot fetch not seen advisories announce files from URL {}, response code {}", mailingListUrl, response.getStatusCode());
            return null;
        }
        return dsaUrls;
    }

    // In the year of the last seen announce, only links listed after it are collected
    Collection<String> extractDsaLinks(String htmlPageText, String lastSeenAnnounce, int year) throws IOException {
        LinkedList<String> dsaLinks = new LinkedList<>();
        // Refers to the year of the last-seen announce, not the calendar year.
        boolean currentYear = year == lastSeenYearFromUrl(lastSeenAnnounce);
        // In other years every link is taken; in the last-seen year collection starts only after
        // the matching link, so if that link is missing from the page, nothing from that year is
        // returned.
        boolean addToList = !currentYear;
        try (BufferedReader reader = new BufferedReader(new StringReader(htmlPageText))) {
            String line = reader.readLine();
            while (line != null) {
                Matcher matcher = dsaLinkPattern.matcher(line);

                if (matcher.find()) {
                    // Prefixing the year gives the same "year/href" form as the stored last-seen
                    // value, which the equality check below and the later URL concatenation rely
                    // on.
                    String dsaLink = String.format("%d/%s", year, matcher.group(1));
                    if (addToList)
                        dsaLinks.add(dsaLink);
                    // Checked after adding, so the last-seen link itself is not collected again.
                    if (lastSeenAnnounce.equals(dsaLink))
                        addToList = true;
                }

                line = reader.readLine();
            }
        }

        return dsaLinks;
    }

    // Stored announce links start with the four-digit year
    private int lastSeenYearFromUrl(String url) {
        String year = url.substring(0, 4);
        return Integer.parseInt(year);
    }
}
