/*
 * Collects advisories from a mailing-list archive over HTTP. The archive's index page is fetched,
 * and archive file names are read from its href links. A predicate decides which names to keep and
 * when to stop scanning: either up to and including a stored last-seen name, or inside a month
 * range. Each kept file is downloaded, gunzipped when its name ends in .gz, split into lines and
 * handed to an AdvisoryParser, which sends AdvisoryDto objects to the caller's consumer. Only the
 * last-seen path then writes the new last-seen name and clears the reinit flag in configuration.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MailingListAdvisorySupplierHelper extends AdvisorySupplierHelper {

    private static final Logger log = LoggerFactory.getLogger(MailingListAdvisorySupplierHelper.class);

    @Autowired private BranoviaHttpClient httpClient;
    @Autowired private ConfigurationService configurationService;

    @Autowired private BranoviaProperties branoviaProperties;

    /**
     * Runs once after injection; the client is reconfigured only when proxy settings are found, so
     * the shared client is used unchanged otherwise.
     */
    @PostConstruct
    private void initHttpClient() {
        HttpProxyConfigurations proxyConfigurations = getProxyConfigurations(branoviaProperties, httpClient);

        if (proxyConfigurations != null)
            httpClient.setup(new HttpClientConfigurations().setProxyConfigurations(proxyConfigurations));
    }

    /**
     * The returned names include the stored last-seen file itself, so that file is parsed again on
     * every run. The stored key becomes the first name found on the page.
     */
    public void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer, String lastSeenKey, String mailingListUrl, String reinitPackagesKey, AdvisoryParser parser, String listDescription) throws IOException {
        // getting the last seen announce from configuration
        Configuration lastSeenAnnounceItem = configurationService.readByKey(lastSeenKey);

        // Without the stored key nothing is fetched and nothing is updated.
        if (lastSeenAnnounceItem == null) {
            log.error("Configuration doesnt exist for key: " + lastSeenKey);
            return;
        }

        // reading the advisory file names from mailing list that are not seen and should be fetched and parsed
        Collection<String> announceFiles = getNotSeenAnnounceFileNames(lastSeenAnnounceItem.getValue(), mailingListUrl);

        // Null means the index page did not return 200; empty means no link matched. In both cases
        // the stored key is left as it was.
        if(CollectionUtils.isEmpty(announceFiles)) {
            return;
        }

        for(String announceFile : announceFiles) {
            // parsing each advisory file
            getAdvisoriesFromAnnounceFile(announceFile, mailingListUrl, advisoryDtoConsumer, parser, listDescription);
        }

        // updating the config item with the new last seen advisory file name - the first item in the returned list
        configurationService.update(lastSeenAnnounceItem.getId(), announceFiles.iterator().next());

        // The flag is cleared only after every file was parsed without an exception. parseBoolean
        // treats a null value as false.
        if(reinitPackagesKey != null) {
            Configuration reinitPackagesItem = configurationService.readByKey(reinitPackagesKey);

            if (Boolean.parseBoolean(reinitPackagesItem.getValue())) {
                configurationService.update(reinitPackagesItem.getId(), Boolean.FALSE.toString());
            }
        }
    }

    /**
     * Unlike getAdvisories, this reads and writes no configuration, so repeated calls over the
     * same range parse the same files again.
     */
    public void getAdvisoriesBetweenDates(Consumer<AdvisoryDto> advisoryDtoConsumer, AdvisoryParser parser, String mailingListUrl, Date start, Date end, String listDescription) throws IOException {
        Collection<String> announceFiles = getNotSeenAnnounceFileNamesBetweenDates(mailingListUrl, start, end);

        if(CollectionUtils.isEmpty(announceFiles)) {
            return;
        }

        for(String announceFile : announceFiles) {
            // parsing each advisory file
            getAdvisoriesFromAnnounceFile(announceFile, mailingListUrl, advisoryDtoConsumer, parser, listDescription);
        }

    }

    /**
     * A parser exception propagates to the caller, but the finally block still releases the
     * response stream first.
     */
    void getAdvisoriesFromAnnounceFile(String announceFile, String mailingListUrl, Consumer<AdvisoryDto> advisoryDtoConsumer, AdvisoryParser parser, String listDescription) throws IOException {
        try {
            // getting the content of a particular advisory file
            BranoviaHttpResponse<InputStream> response = httpClient.get(InputStream.class, mailingListUrl + announceFile);

            // A non-200 status is only logged, so the caller's loop continues with the next file.
            if (response.getStatusCode() == 200) {
                parser.parse(getFileContent(response.getBody(), announceFile), advisoryDtoConsumer);
                log.info("Fetched advisories from file {} for {}", announceFile, listDescription);
            } else {
                log.error("Could not fetch advisory announce file {} for {}, response code {}", announceFile, listDescription, response.getStatusCode());
            }
        } finally {
            httpClient.closeInputStreamResponse();
        }

    }

    private List<String> getFileContent(InputStream body, String announceFile) throws IOException {
        // The format is chosen by file-name suffix alone. The plain branch decodes the body as
        // UTF-8.
        if(announceFile.endsWith(".gz")) {
            try (BufferedReader gzReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(body)))) {
                return gzReader.lines().collect(Collectors.toList());
            }
        } else {
            return IOUtils.readLines(body, "UTF-8");
        }
    }

    /**
     * Returns null, not an empty list, when the page status is not 200.
     */
    Collection<String> getNotSeenAnnounceFileNames(String lastSeenAnnounce, String mailingListUrl) throws IOException {
        Collection<String> fileNames = null;

        // the home page of the mailing list
        BranoviaHttpResponse<String> response = httpClient.get(mailingListUrl);

        if(response.getStatusCode() == 200) {
            fileNames = extractAnnounceFileNames(response.getBody(), lastSeenAnnounce);
        } else {
            log.error("Cannot fetch not seen advisories announce files from URL {}, response code {}", mailingListUrl, response.getStatusCode());
        }

        return fileNames;
    }

    // truncates the calendar to the start of the first day of its month
    private void calZero(Calendar cal) {
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // HOUR and AM_PM are cleared together with HOUR_OF_DAY, so the result is midnight
        // whichever hour field the Calendar resolves from.
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.AM_PM,0);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
    }

    /**
     * Both bounds are cut to the first day of their month, so the range covers whole months. A
     * file for the end date's own month is kept, because its truncated date equals end and is not
     * before it.
     */
    Collection<String> getNotSeenAnnounceFileNamesBetweenDates(String mailingListUrl, Date startDate, Date endDate) throws IOException {
        Collection<String> fileNames = null;

        // the home page of the mailing list
        BranoviaHttpResponse<String> response = httpClient.get(mailingListUrl);

        if(response.getStatusCode() == 200) {

            // Only the part before the first dot is parsed, in English so that month names match,
            // with the year and month layout of the archive names.
            FastDateFormat fd = FastDateFormat.getInstance("YYYY-MMM", Locale.ENGLISH);

            Calendar start = Calendar.getInstance();
            if(startDate != null) {

                start.setTime(startDate);
            } else {
                // Without a start date, the current date moved to year 2000 is used, which the
                // truncation below turns into the first of that month.
                start.set(Calendar.YEAR, 2000);
            }
            calZero(start)
            ;
            Calendar end = Calendar.getInstance();
            if(endDate != null) {
                end.setTime(endDate);
            } else {
                // Without an end date, year 3000 is used, so no archive name is later than the end
                // bound.
                end.set(Calendar.YEAR, 3000);
            }
            calZero(end);


            fileNames = extractAnnounceFileNames(response.getBody(), (list, s) -> {
                try {
                    Date date = fd.parse(s.substring(0, s.indexOf(".")));

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    calZero(cal);

                    // Names after the end are skipped, but the scan goes on, so later lines can
                    // still fall inside the range.
                    if(end.before(cal)) {
                        return true;
                    }

                    // Returning false stops the whole scan at the first name before the start.
                    // This relies on the page listing months in descending order.
                    if(cal.before(start)) {
                        return false;
                    }
                    list.add(s);

                    return true;
                } catch (ParseException e) {
                    log.error("Cannot parse file name as date", e);
                    return false;
                }
            });
        } else {
            log.error("Cannot fetch not seen advisories announce files from URL {}, response code {}", mailingListUrl, response.getStatusCode());
        }

        return fileNames;
    }

    Collection<String> extractAnnounceFileNames(String htmlPageText, String lastSeenAnnounce) throws IOException {
        // The name is added before the comparison, so the last-seen name is the final entry of the
        // list. If it never appears, every matching name is returned.
        return extractAnnounceFileNames(htmlPageText, (list, s) -> {
            list.add(s);
            return !s.equals(lastSeenAnnounce);
        } );
    }


    Collection<String> extractAnnounceFileNames(String htmlPageText, BiPredicate<List<String>, String> predicate) throws IOException {
        LinkedList<String> announceFiles = new LinkedList<String>();

        // Matches quoted hrefs naming a year from 2000 to 2099, a hyphen, a month word and .txt,
        // with an optional .gz. Group 1 is the bare file name.
        Pattern pattern = Pattern.compile("href=\"(20\\d\\d-[A-Za-z]+\\.txt(?:\\.gz)?)\"");


        try(BufferedReader reader = new BufferedReader(new StringReader(htmlPageText))) {

            for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                Matcher matcher = pattern.matcher(line);

                // Only the first match on each line is tested, so a second link on the same line
                // is ignored.
                if(matcher.find()) {
                    String announceFile = matcher.group(1);

                    // The predicate both adds to the list and decides whether to go on; false ends
                    // the scan with the list as built so far.
                    if(!predicate.test(announceFiles, announceFile)) {
                        break;
                    }
                }
            }
        }


        return announceFiles;

    }

    boolean hasToReinitPackages(String reinitPackagesKey) {
        // A null key gives false without a configuration lookup, and a missing entry reads as
        // false.
        return reinitPackagesKey != null && configurationService.readBoolean(reinitPackagesKey, false);
    }
}
