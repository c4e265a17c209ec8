/*
 * Collects CentOS advisories by paging through an errata search service and downloading each
 * advisory's HTML page. Each page is scraped into an AdvisoryDto that is handed to a
 * caller-supplied consumer. getNotSeenAdvisoryNames drives the flow: per OS version it reads the
 * last-parsed date from ConfigurationService, fetches pages of ids through
 * getNotSeenAdvisoryNamesHelper, parses each advisory with parseAdvisory, and saves the newest
 * creation date back under a per-version key. Package names are adjusted with a per-version map
 * built once from the CentOS wiki release notes. Every HTTP request goes through getData, which
 * retries a fixed number of times and returns null when all attempts fail.
 */
package com.branovia.patchgovernance.services.advisories;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.utils.RpmPackage;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.Pair;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fields are injected by Spring, and initHttpClient runs after injection and before any fetch.
 * getProxyConfigurations comes from AdvisorySupplierHelper.
 */
public class NewerCentOsAdvisorySupplierHelper extends AdvisorySupplierHelper {

    private static final Logger log = LoggerFactory.getLogger(NewerCentOsAdvisorySupplierHelper.class);

    /**
     * Format template with four placeholders, in this order: start date, end date (both
     * yyyy-MM-dd, each followed by T00:00:00.000Z), product version and result offset. Literal
     * percent escapes are doubled so String.format leaves them intact. It requests 100 rows sorted
     * by publication date ascending, with only the id field.
     */
    private static final String BASE_LIST_URL =
            "https://api.access.redhat.com/rs/search?facet=true&facet.field=portal_severity&facet.field=portal_advisory_type&facet.mincount=1&facet.range=%%7B!ex%%3Date%%7Dportal_publication_date&facet.range.end=NOW&facet.range.gap=%%2B1YEAR&facet.range.start=NOW%%2FYEAR-15YEARS&fl=id&fq=%%7B!tag%%3Date%%7Dportal_publication_date:(%%5B%sT00:00:00.000Z+TO+%sT00:00:00.000Z%%5D)+AND+documentKind:(%%22Errata%%22)&fq=portal_product_filter:Red%%5C+Hat%%5C+Enterprise%%5C+Linux%%7C*%%7C%s%%7Cx86_64&hl=false&p=1&q=*:*&rows=100&sort=portal_publication_date+asc&start=%d";
    /**
     * The advisory id is appended to this prefix to form the page URL fetched by getAdvData.
     */
    private static final String BASE_ADV_URL =
            "https://access.redhat.com/errata/";

    /**
     * The day format is used for stored dates, for the search window and for parsing the advisory
     * creation date. The full format only renders the DTO's creation time.
     */
    private static final FastDateFormat fd = FastDateFormat.getInstance("yyyy-MM-dd");
    private static final FastDateFormat fdFull = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * The OS version is appended to this prefix, giving one stored last-parsed date per version,
     * e.g. prefix + "8".
     */
    static final String LAST_PARSED_DATE_KEY = "advisory.collect.centos.newer.";
    static final String NEWER_CENTOS_REINIT_PACKAGES_KEY = "advisory.collect.centos.newer.reinit-packages";

    /**
     * Start of the search window for a version that has no stored date yet.
     */
    private static final String DEFAULT_LAST_PARSED_VALUE = "2019-05-01";

    /**
     * Total number of attempts getData makes before it gives up and returns null.
     */
    private static final int MAX_EXP = 3;

    /**
     * Offset step for paging in getNotSeenAdvisoryNames. It equals rows=100 in BASE_LIST_URL, so
     * each step moves exactly one result page.
     */
    private static final int CHUNK =
            100
            ;

    /**
     * Lazily captures text between a '>' and the next "</". Because '.' does not match line
     * terminators, every match lies within one line of the page.
     */
    private static final Pattern ANY_INPUT_IN_TAGS = Pattern.compile(">(.+?)</");
    /**
     * Matches a heading whose text is exactly "CVE" or "CVEs". Page text after it is searched for
     * the CVE list.
     */
    private static final Pattern CVE_PATTERN = Pattern.compile(">CVEs?</");
    /**
     * Removed from the scraped severity, e.g. "Security Advisory: Important" becomes "Important".
     */
    private static final String SEC_ADV_SEVERITY_PREFIX = "Security Advisory:";

    private static final String CENTOS_WIKI_BASE_URL = "https://wiki.centos.org";
    private static final String CENTOS_RELEASE_NOTES_URL =
            "/Manuals/ReleaseNotes"
            ;

    /**
     * Any package whose name contains one of these substrings is dropped in parseAdvisory before
     * the replacement step.
     */
    private static final String[] SKIP_PACKS_WITH_NAMES_CONTAINING = {
        "debuginfo",
        "debugsource"
    };

    @Autowired
    private BranoviaHttpClient httpClient;
    @Autowired
    private BranoviaProperties branoviaProperties;
    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private TimeService timeService;

    /**
     * Turning off FAIL_ON_UNKNOWN_PROPERTIES on the injected mapper lets AdvList read only
     * "response" and ignore the other top-level fields. The proxy is set only when one is
     * configured; otherwise the client keeps its current setup.
     */
    @PostConstruct
    private void initHttpClient() {
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        HttpProxyConfigurations proxyConfigurations = getProxyConfigurations(branoviaProperties, httpClient);
        if (proxyConfigurations != null)
            httpClient.setup(new HttpClientConfigurations().setProxyConfigurations(proxyConfigurations));
    }

    /**
     * For each version it returns a map from package-name prefix to a CentOS replacement name, or
     * to "" when the package is dropped. It first loads the release-notes index and takes each
     * version's link, then loads that version's page and pairs its removed and added lists.
     * Versions whose link, page or lists cannot be found are logged and left out, so a later
     * lookup gives null. IOException is thrown only when the index itself cannot be fetched.
     */
    Map<String, Map<String, String>> getVersionReplacementPackages(List<String> osReleaseVersions) throws IOException {
        String allNotes = getData(CENTOS_WIKI_BASE_URL + CENTOS_RELEASE_NOTES_URL,
                (s, e) -> {
                    if (e == null)
                        log.error("Cannot get CentOS release notes data{}", s);
                    else
                        log.error("Cannot get CentOS release notes data{}", s, e);
                });
        if (allNotes == null)
            throw new IOException("Cannot get CentOS release notes data");

        String HREF = "<a href=\"";

        Map<String, String> osToURL = new HashMap<>();
        for (String os: osReleaseVersions) {
            // The text before this anchor ends with the link's href value. Cutting after the last
            // anchor opening yields the relative path, which is later prefixed with
            // CENTOS_WIKI_BASE_URL.
            int ind = allNotes.indexOf("\">Release Notes for CentOS " + os + "</a>");
            if (ind < 0) {
                log.error("Cannot find link to CentOS {} release notes", os);
                continue;
            }
            String toSearchIn = allNotes.substring(0, ind);
            ind = toSearchIn.lastIndexOf(HREF);
            if (ind < 0) {
                log.error("Cannot parse link to CentOS {} release notes", os);
                continue;
            }
            osToURL.put(os, toSearchIn.substring(ind + HREF.length()));
        }

        // Drops the reference to the large index page so it can be collected while the per-version
        // pages are downloaded.
        allNotes = null;
        Map<String, Map<String, String>> res = new HashMap<>();
        for (Map.Entry<String, String> entry: osToURL.entrySet()) {
            String os = entry.getKey();
            String data = getData(CENTOS_WIKI_BASE_URL + entry.getValue(),
                    (s, e) -> {
                        if (e == null)
                            log.error("Cannot get CentOS {} release notes{}", os, s);
                        else
                            log.error("Cannot get CentOS {} release notes{}", os, s, e);
                    });
            if (data == null) {
                log.error("Cannot get CentOS {} release notes", os);
                continue;
            }
            // Both lists must be found for a version to get an entry in the result.
            String packList = parseCentOSPackagesList(data, "Packages removed from CentOS that are included upstream", os);
            if (packList != null) {
                List<String> remPacks = parseCentOSPackagesNames(packList);
                packList = parseCentOSPackagesList(data, "Packages added by CentOS that are not included upstream", os);
                if (packList != null) {
                    List<String> addPacks = parseCentOSPackagesNames(packList);
                    res.put(os, matchCentOSPackages(remPacks, addPacks, os));
                }
            }
        }
        return res;
    }

    /**
     * Trailing "-*" or "*" is stripped so each removed name becomes a prefix, e.g. "redhat-logos*"
     * becomes "redhat-logos" with candidate "centos-logos". A matched added name is removed from
     * addPacks, so it pairs at most once and only unmatched names are logged. addPacks must be a
     * mutable list, as parseCentOSPackagesNames provides.
     */
    private Map<String, String> matchCentOSPackages(List<String> remPacks, List<String> addPacks, String os) {
        Map<String, String> res = new HashMap<>();
        for (String remPack: remPacks) {
            if (remPack.endsWith("-*"))
                remPack = remPack.substring(0, remPack.length() - 2);
            else if (remPack.endsWith("*"))
                remPack = remPack.substring(0, remPack.length() - 1);

            // Defaults to "", which makes parseAdvisory drop the package. It is overwritten when
            // the renamed candidate is found among the added packages.
            res.put(remPack, "");
            String cand = remPack.replace("redhat", "centos");
            Iterator<String> iter = addPacks.iterator();
            while (iter.hasNext()) {
                if (iter.next().equals(cand)) {
                    iter.remove();
                    res.put(remPack, cand);
                    break;
                }
            }
        }
        if (!addPacks.isEmpty())
            log.warn("The following CentOS {} packages won't be matched to advisories: {}", os, String.join(", ", addPacks));
        return res;
    }

    /**
     * Looks for an element id built from the list title with whitespace turned into underscores,
     * e.g. "Packages_removed_from_CentOS_that_are_included_upstream". It returns the text from the
     * next "<ul>" up to, but not including, its "</ul>", or null after logging which step failed.
     */
    private String parseCentOSPackagesList(String data, String toSearch, String os) {
        int ind = data.indexOf("id=\"" + toSearch.replaceAll("\\s", "_"));
        if (ind < 0) {
            log.error("Cannot get names of packages for list '{}', version {}", toSearch, os);
        }
        else {
            ind = data.indexOf("<ul>", ind + toSearch.length());
            if (ind < 0) {
                log.error("Cannot get start of the list '{}', version {}", toSearch, os);
            }
            else {
                int endInd = data.indexOf("</ul>", ind);
                if (endInd >= 0)
                    return data.substring(ind, endInd);
                log.error("Cannot get end of the list '{}', version {}", toSearch, os);
            }
        }
        return null;
    }

    /**
     * Each "<li>" yields the trimmed text up to the next '<', e.g. "<li> redhat-logos </li>" gives
     * "redhat-logos". The text is then cut at that '<' so the next search starts after the item. A
     * LinkedList is returned because matchCentOSPackages removes entries from it.
     */
    private List<String> parseCentOSPackagesNames(String data) {
        List<String> res = new LinkedList<>();
        String liStart = "<li>";
        int ind;
        while ((ind = data.indexOf("<li>")) >= 0) {
            ind += "<li>".length();
            int endInd = data.indexOf("<", ind);
            if (endInd >= 0) {
                res.add(data.substring(ind, endInd).trim());
                data = data.substring(endInd);
            }
            else
                data = data.substring(ind);
        }
        return res;
    }

    /**
     * For each version the search window runs from the stored date, or the default, to untilDate,
     * and is read page by page. Advisories whose page cannot be fetched are skipped after getData
     * logs them. Parse errors are logged per advisory. The replacement map is loaded once, for all
     * versions, on the first fetched advisory. An IOException from the list request or the release
     * notes aborts the whole run, and dates already saved remain.
     */
    void getNotSeenAdvisoryNames(List<String> osReleaseVersions, final Date untilDate, Consumer<AdvisoryDto> advisoryDtoConsumer)
            throws IOException {
        Map<String, Map<String, String>> versionReplacementPackages = null;      // Loaded lazily, only once

        for (String osVersion: osReleaseVersions) {
            Configuration lastParsedConf = configurationService.readByKey(LAST_PARSED_DATE_KEY + osVersion);
            // The stored value must be yyyy-MM-dd because it is placed directly into the search
            // URL; writeLastParsedDate writes it with that format.
            String fromDate = lastParsedConf == null ? DEFAULT_LAST_PARSED_VALUE : lastParsedConf.getValue();
            String toDate = fd.format(untilDate);
            int cnt = 0;    // Offset of the current chunk in the search results
            Date lastAdvDate = null;
            while (true) {
                AdvList advList = getNotSeenAdvisoryNamesHelper(fromDate, toDate, osVersion, cnt);
                if (advList == null) {
                    break;
                }
                else {
                    for (String advId: advList.ids) {
                        String advData = getAdvData(advId);
                        if (advData != null) {
                            if (versionReplacementPackages == null)
                                versionReplacementPackages = getVersionReplacementPackages(osReleaseVersions);
                            try {
                                // The map for this version may be null when its release notes were
                                // missing; parseAdvisory then applies no replacement.
                                Pair<AdvisoryDto, Date> advisoryPair = parseAdvisory(advData, advId, osVersion, versionReplacementPackages.get(osVersion));
                                if (advisoryPair != null) {
                                    advisoryDtoConsumer.accept(advisoryPair.getFirst());
                                    // Tracks the latest creation date among advisories handed to
                                    // the consumer, for resuming the next run.
                                    Date advDate = advisoryPair.getSec();
                                    if (advDate != null && (lastAdvDate == null || lastAdvDate.before(advDate)))
                                        lastAdvDate = advDate;
                                }
                            }
                            catch (BranoviaException | ParseException e) {
                                log.error("Cannot parse advisory {}: {}", advId, e.getMessage());
                            }
                        }
                    }

                    // Example: numFound 250 gives offsets 0, 100 and 200; after the third page cnt
                    // is 300, which is at least 250, so paging stops. After each earlier page the
                    // newest date so far is saved, so an aborted run restarts near where it
                    // stopped.
                    cnt += CHUNK;
                    if (advList.numFound <= cnt)        // Ended processing
                        break;
                    writeLastParsedDate(osVersion, lastAdvDate);
                }
            }

            // Final save for this version. The saved day becomes the start of the next search
            // window, so advisories from that day can be delivered again.
            writeLastParsedDate(osVersion, lastAdvDate);
        }

        // The reinit flag is cleared only after every version has finished. An IOException earlier
        // leaves it set.
        Configuration reinitPackagesItem = configurationService.readByKey(NEWER_CENTOS_REINIT_PACKAGES_KEY);
        if (reinitPackagesItem != null && Boolean.parseBoolean(reinitPackagesItem.getValue()))
            configurationService.update(reinitPackagesItem.getId(), Boolean.FALSE.toString());
    }

    /**
     * A null date means no dated advisory was accepted, so the stored value stays as it was.
     */
    private void writeLastParsedDate(String osVersion, Date lastAdvDate) {
        if (lastAdvDate != null)
            configurationService.saveOrUpdate(LAST_PARSED_DATE_KEY + osVersion, fd.format(lastAdvDate));
    }

    /**
     * Returns the DTO with its parsed creation date, or null when no usable x86_64 package
     * remains. A missing creation date, synopsis or severity throws BranoviaException, and a
     * malformed date throws ParseException; the caller logs both. Order matters: each step hands
     * the text after its match to the next, so the fields must appear in page order.
     */
    private Pair<AdvisoryDto, Date> parseAdvisory(String advData, String advId, String osVersion, Map<String, String> replacement)
            throws BranoviaException, ParseException {
        /**
         * Structure of advisory:
         *  - Some portion of data starting with "<dl class=\"details\">"
         *      - It has "Creation date" field which holds advisory creation date
         *  - Header of the section which starts with "<div id=\"overview\""
         *      - The next line holds the synopsis
         *      - The next line holds severity, field "Security Advisory:"
         *  - The rest can be safely skipped until the next part is found:
         *      - Section named CVE or CVEs which holds a list of CVE names
         *  - The rest can be safely skipped until the next part is found:
         *      - Section for CPU arch "x86_64", with table of packages
         *      - Each package name is in a cell with class "name"
         *      - Table ends with `</table>`
         */

        Pair<String, String> pp = parseAdvisoryHelper("<dl class=\"details\">", advData, "creation date");
        String creationDate = pp.getFirst();
        // Looking for title
        pp = parseAdvisoryHelper("<div id=\"overview\"", pp.getSec(), "synopsis");
        String title = pp.getFirst();
        // Looking for severity
        pp = parseAdvisoryHelper(null, pp.getSec(), "severity");
        String severity = pp.getFirst().startsWith(SEC_ADV_SEVERITY_PREFIX)
                ? pp.getFirst().substring(SEC_ADV_SEVERITY_PREFIX.length()).trim()
                : "Unspecified";
        // Looking for CVEs
        advData = pp.getSec();
        Matcher matcher = CVE_PATTERN.matcher(advData);
        String cvesList = null;
        // The CVE list is taken only when a "<ul>" follows the heading and "(none)" does not
        // appear before it. The text is advanced only when the list is found, so the package
        // search starts after the list or else right after the severity.
        if (matcher.find()) {
            advData = advData.substring(matcher.end(0));
            int ind = advData.indexOf("<ul>");
            if (ind >= 0) {
                int noneInd = advData.indexOf("(none)");
                if (noneInd < 0 || noneInd > ind) {
                    int endInd = advData.indexOf("</ul>", ind);
                    if (endInd >= 0) {
                        cvesList = advData.substring(ind, endInd).trim();
                        advData = advData.substring(endInd);
                    }
                }
            }
        }

        // An empty set means no x86_64 name cells were found, so the advisory is skipped.
        Collection<String> packagesStr = parsePackages(advData);
        if (packagesStr.isEmpty()) {
            log.warn("No packages names for advisory {}", advId);
            return null;
        }

        Set<AdvisoryDto.Package> packages = new HashSet<>();
        for (String pack: packagesStr) {
            RpmPackage rpmPackage;
            try {
                // The RpmPackage constructor signals an unparsable file name with
                // IllegalArgumentException; such a package is logged and skipped, and the others
                // are still used.
                rpmPackage = new RpmPackage(pack);
            }
            catch (IllegalArgumentException e) {
                log.error("Cannot parse package name for {}, advID {}", pack, advId);
                continue;
            }
            String name = rpmPackage.getName();
            boolean skip = false;
            // 1st simple check
            for (String sp: SKIP_PACKS_WITH_NAMES_CONTAINING) {
                if (name.contains(sp)) {
                    skip = true;
                    break;
                }
            }
            // 2nd replace or skip packages that CentOS changed
            if (!skip && replacement != null)
                for (Map.Entry<String, String> entry: replacement.entrySet()) {
                    // The first matching prefix wins, in HashMap order. An empty value drops the
                    // package. Otherwise the prefix is replaced by the CentOS name, so an
                    // exact match "redhat-logos" becomes "centos-logos".
                    if (name.startsWith(entry.getKey())) {
                        if (entry.getValue().isEmpty())
                            skip = true;
                        else
                            name = entry.getValue() + name.substring(entry.getKey().length());
                        break;
                    }
                }
            if (!skip)
                packages.add(new AdvisoryDto.Package().setName(name).setVersion(rpmPackage.getFullVersion()));
        }

        // All packages may have been dropped by the skip list or by empty replacements; the
        // advisory is then skipped.
        if (packages.isEmpty()) {
            log.warn("No packages for advisory {}", advId);
            return null;
        }

        AdvisoryDto dto = new AdvisoryDto();
        Date advCreationDate = null;
        if (creationDate != null)
            advCreationDate = fd.parse(creationDate);
        // Falls back to the current time from TimeService when there is no creation date.
        String creationTime = fdFull.format(advCreationDate == null ? timeService.readCurrentDate() : advCreationDate);
        // The first two characters of the id are replaced, e.g. "RHSA-2020:1234" becomes
        // "CESA-2020:1234". The title is prefixed with this id unless it already starts with it,
        // and version "8" gives OS "CentOS 8.0".
        advId = "CE" + advId.substring(2);
        String os = "CentOS " + osVersion + ".0";
        dto
                .setTitle(title.startsWith(advId) ? title : advId + " " + title)
                .setSeverity(severity)
                .setUpdateId(advId)
                .setOperationSystem(os)
                .setProduct(List.of(os))
                .setCategory(AbstractAdvisoryParser.getCentOSCategory(advId))
                .setCreationTime(creationTime)
        ;
        if (cvesList != null)
            dto.setCveList(parseCVEs(cvesList));

        return new Pair<>(dto.setPackages(packages), advCreationDate);
    }

    /**
     * For each x86_64 header it scans up to the next "</th>" or "</table>", whichever comes first,
     * and collects name-cell texts while skipping i386 and i686 files. When neither end marker
     * exists, the rest of the text is scanned and the search stops there. The set removes
     * duplicate file names.
     */
    private Collection<String> parsePackages(String packagesList) {
        Set<String> packages = new HashSet<>();

        String x64TH = ">x86_64</th>";
        String pName = "<td class=\"name\">";
        int ind, endInd;
        while ((ind = packagesList.indexOf(x64TH)) >= 0) {
            ind += x64TH.length();
            int endTableInd = packagesList.indexOf("</table>", ind);
            int endHeaderInd = packagesList.indexOf("</th>", ind);
            // The smaller of the two indices is used; the result is -1 only when neither marker is
            // found.
            endInd = endTableInd < 0 ? endHeaderInd : endHeaderInd < 0 ? endTableInd :Math.min(endHeaderInd, endTableInd);
            String packList = endInd < 0 ? packagesList.substring(ind) : packagesList.substring(ind, endInd);
            int pind, peind;
            while ((pind = packList.indexOf(pName)) >= 0) {
                pind += pName.length();
                peind = packList.indexOf("</td>", pind);
                if (peind < 0)
                    break;
                String packName = packList.substring(pind, peind).trim();
                // Skip i386 and i686 packages
                if (!packName.endsWith("i386.rpm") && !packName.endsWith("i686.rpm"))
                    packages.add(packName);

                packList = packList.substring(peind);
            }
            if (endInd < 0)
                return packages;

            packagesList = packagesList.substring(endInd);
        }
        return packages;
    }

    /**
     * Each match runs from just after '>' to the next "</", e.g. ">CVE-2020-0001</a>" yields
     * "CVE-2020-0001". The text is then cut so the search continues after it.
     */
    private List<String> parseCVEs(String cvesList) {
        List<String> cves = new LinkedList<>();
        int ind, endInd;
        while ((ind = cvesList.indexOf(">CVE-")) >= 0) {
            endInd = cvesList.indexOf("</", ind);
            if (endInd < 0)
                break;
            cves.add(cvesList.substring(ind + 1, endInd));
            cvesList = cvesList.substring(endInd);
        }
        return cves;
    }

    /**
     * When input is given, the text is first advanced past that marker. The first tag match skips
     * the label and the second captures its value, and the value is returned with the text after
     * it. Errors quote up to 100 characters of the current text.
     */
    private Pair<String, String> parseAdvisoryHelper(String input, String advData, String inputField) throws BranoviaException {
        if (input != null) {
            int ind = advData.indexOf(input);
            if (ind < 0)
                throw new BranoviaException("Cannot find " + inputField + " for input " + advData.substring(0, Math.min(100, advData.length())));
            advData = advData.substring(ind + input.length());
        }
        Matcher matcher = ANY_INPUT_IN_TAGS.matcher(advData);
        if (!matcher.find())
            throw new BranoviaException("Cannot skip empty line for " + inputField + " for input " + advData.substring(0, Math.min(100, advData.length())));
        advData = advData.substring(matcher.end(1));
        matcher = ANY_INPUT_IN_TAGS.matcher(advData);
        if (!matcher.find())
            throw new BranoviaException("Cannot parse " + inputField + " for input " + advData.substring(0, Math.min(100, advData.length())));
        String value = matcher.group(1);
        if (value.isEmpty())
            throw new BranoviaException("Cannot parse empty " + inputField + " for input " + advData.substring(0, Math.min(100, advData.length())));
        return new Pair<>(value, advData.substring(matcher.end(1)));
    }

    /**
     * Fills BASE_LIST_URL in placeholder order. It throws IOException when getData gives up, and
     * otherwise maps the JSON into AdvList.
     */
    private AdvList getNotSeenAdvisoryNamesHelper(String fromDate, String toDate, String osVersion, int cnt) throws IOException {
        String url = String.format(BASE_LIST_URL, fromDate, toDate, osVersion, cnt);
        String data = getData(url,
                (s, e) -> {
                    if (e == null)
                        log.error("Cannot get newer CentOS advisories, fromDate: {}, toDate: {}, cnt: {}{}", fromDate, toDate, cnt, s);
                    else
                        log.error("Cannot get newer CentOS advisories, fromDate: {}, toDate: {}, cnt: {}{}", fromDate, toDate, cnt, s, e);
                });
        if (data == null)
            throw new IOException("Cannot get newer CentOS advisories");

        return objectMapper.readValue(data, AdvList.class);
    }

    private String getAdvData(String advId) {
        return getData(BASE_ADV_URL + advId,
                (s, e) -> {
                    if (e == null)
                        log.error("Cannot get advisory {} data{}", advId, s);
                    else
                        log.error("Cannot get advisory {} data{}", advId, s, e);
                });
    }

    /**
     * Returns the body on the first 200 response. A non-200 status or an exception counts one
     * failed attempt and is reported to errLog with an "exp: n/MAX_EXP" suffix and the exception
     * or null. After MAX_EXP failures it returns null, e.g. 500, 500, 200 returns the body on the
     * third try. Attempts follow each other with no delay.
     */
    private String getData(String url, BiConsumer<String, Exception> errLog) {
        int exp = 0;
        while (true) {
            try {
                BranoviaHttpResponse<String> res = httpClient.get(url, new NameValuePair[0]);

                if (res.getStatusCode() == 200) {
                    return res.getBody();
                }

                exp++;
                errLog.accept(String.format(", exp: %d/%d, resp. code: %d", exp, MAX_EXP, res.getStatusCode()), null);
            }
            catch (Exception e) {
                exp++;
                errLog.accept(String.format(", exp: %d/%d", exp, MAX_EXP), e);
            }
            if (exp >= MAX_EXP)
                return null;
        }
    }

    /**
     * Jackson passes the "response" object to unpack. numFound is the total hit count used to stop
     * paging, and ids holds each entry's "id" from "docs" in result order.
     */
    private static class AdvList {

        private int numFound;
        private List<String> ids;

        @JsonProperty("response")
        private void unpack(Map<String, Object> data) {
            numFound = (Integer)data.get("numFound");
            List<Object> docs = (List<Object>)data.get("docs");
            ids = new ArrayList<>(docs.size());
            for (Object doc: docs)
                ids.add((String)((Map<String, Object>)doc).get("id"));
        }
    }

    /**
     * Reads the reinit flag, defaulting to false; getNotSeenAdvisoryNames sets it back to false
     * after a complete run.
     */
    boolean hasToReinitPackages() {
        return configurationService.readBoolean(NEWER_CENTOS_REINIT_PACKAGES_KEY, false);
    }
}
