/*
 * Collects advisories from the CentOS CR announce list inside a date window kept in persisted
 * config. hasToRun must be called first: for each configured version it loads the last actual
 * release announce, written by CentOsAnnounceContentParser, and the last seen announce into two
 * maps, and reports work when they differ. getAdvisories scans mails between the earliest seen and
 * latest actual dates and passes each advisory through filter. finish then copies the actual dates
 * to the seen keys.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.utils.DateParser;
import com.branovia.patchgovernance.utils.PgComputerOsPropertiesNormalizer;
import com.branovia.properties.BranoviaProperties;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CentOsFromCRMailingListAdvisorySupplier implements AdvisorySupplier {
    static final String MAILING_LIST_URL = "https://lists.centos.org/pipermail/centos-cr-announce/";

    private static final String LAST_SEEN_ANNOUNCE_KEY_PREFIX = "advisory.collect.centos.cr.last-seen-announce.";
    /**
     * Keyed by OsName and filled by hasToRun, then read by getAdvisories, filter and finish, so
     * this component carries state between those calls.
     */
    private final Map<OsName, Date> lastActualAnnounceMap = new HashMap<>();
    private final Map<OsName, Date> lastSeenAnnounceMap = new HashMap<>();

    private final Logger log = org.slf4j.LoggerFactory.getLogger(CentOsFromCRMailingListAdvisorySupplier.class);

    @Autowired
    private MailingListAdvisorySupplierHelper helper;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private CentOsAnnounceContentParser parser;

    @Autowired
    private PgComputerOsPropertiesNormalizer osPropertiesNormalizer;

    @Autowired
    private AdvisoryCollectionCentOsHelper collectionHelper;

    @Autowired
    private DateParser dateParser;

    @Override
    public void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {
        // Earliest last-seen date over all versions, or null when none is stored. With seen Feb 1
        // and actual Mar 10, the window is Feb 1 to Mar 10.
        Date start = null;
        for (Date d : lastSeenAnnounceMap.values()) {
            if (d != null && (start == null || d.before(start))) {
                start = d;
            }
        }
        Date end = null;
        for (Date d : lastActualAnnounceMap.values()) {
            if (d != null && (end == null || d.after(end))) {
                end = d;
            }
        }
        helper.getAdvisoriesBetweenDates(advisoryDto -> filter(advisoryDto, advisoryDtoConsumer), parser, MAILING_LIST_URL, start, end,
                getSupplierName());
        // Runs only if the helper returns normally. An IOException skips it, so the last-seen keys
        // keep their old values and the next run covers the same window.
        finish();
    }

    @Override
    public String getSupplierName() {
        return "CentOS CR mailing list";
    }

    /**
     * Checks each advisory against its own version's dates. With last seen Feb 1 and actual Mar
     * 10, a mail created Feb 15 passes, while one created Mar 12 or Jan 20 is dropped. A creation
     * date equal to last seen still passes.
     */
    private void filter(AdvisoryDto advisoryDto, Consumer<AdvisoryDto> advisoryDtoConsumer) {
        String operationSystem = advisoryDto.getOperationSystem();
        if (operationSystem == null) {
            log.error("Operating system cannot be parsed for advisory {}", advisoryDto);
            return;
        }
        OsName norm = osPropertiesNormalizer.normalizeName(operationSystem);
        OsName osName = norm == null ? OsName.UNKNOWN : norm;
        // Only CentOS 7 passes, and only while '7' is configured; see compareOsVersion.
        if (Stream.of(branoviaProperties.getAdvisoryCollectCentosVersions()).noneMatch(osVer -> compareOsVersion(osName, osVer))) {
            return;
        }
        Date actualAnnounce = lastActualAnnounceMap.get(osName);
        if (actualAnnounce == null) {
            return;
        }
        Date creationDate = dateParser.parseDateObject(advisoryDto.getCreationTime());
        if (creationDate == null || creationDate.after(actualAnnounce)) {
            return;
        }
        Date lastSeen = lastSeenAnnounceMap.get(osName);
        if (lastSeen != null && lastSeen.after(creationDate)) {
            return;
        }
        advisoryDtoConsumer.accept(advisoryDto);
    }

    private boolean compareOsVersion(OsName osName, String osVer) {
        return OsName.LINUX_CENTOS_7_X.equals(osName) && "7".equals(osVer);
    }

    /**
     * A failed save is logged per version so the remaining versions are still updated.
     */
    private void finish() {
        for (String version : branoviaProperties.getAdvisoryCollectCentosVersions()) {
            OsName osName = osFromVersion(version);
            if (osName != null) {
                Date date = lastActualAnnounceMap.get(osName);
                if (date != null) {
                    try {
                        collectionHelper.saveOrUpdateConfig(LAST_SEEN_ANNOUNCE_KEY_PREFIX + version, date);
                    } catch (Exception e) {
                        log.error("Cannot update {} to {}", LAST_SEEN_ANNOUNCE_KEY_PREFIX + version, date, e);
                    }
                }
            }
        }
    }

    @Override
    public UpdateOrigin getOrigin() {
        // Uses the regular announce list's origin name, so both CentOS suppliers report the same
        // origin.
        return helper.getOrigin(CentOsFromMailingListAdvisorySupplier.ORIGIN_NAME);
    }

    @Override
    public boolean hasToRun() {
        // Clearing first keeps dates from versions no longer configured out of the window and the
        // filter.
        lastActualAnnounceMap.clear();
        lastSeenAnnounceMap.clear();
        boolean res = false;
        for (String version : branoviaProperties.getAdvisoryCollectCentosVersions()) {
            OsName osName = osFromVersion(version);
            if (osName != null) {
                Date lastActualAnnounce = collectionHelper.extractDateForKey("advisory.collect.centos.cr.last-actual-announce." + version);
                // Last seen is read only when an actual announce exists.
                Date lastSeenAnnounce = lastActualAnnounce == null ?
                        null :
                        collectionHelper.extractDateForKey(LAST_SEEN_ANNOUNCE_KEY_PREFIX + version);
                lastActualAnnounceMap.put(osName, lastActualAnnounce);
                lastSeenAnnounceMap.put(osName, lastSeenAnnounce);
                // Actual Mar 10 with seen Feb 1 gives true, and equal dates give false. A version
                // without an actual announce never triggers a run.
                if (!res && lastActualAnnounce != null && !lastActualAnnounce.equals(lastSeenAnnounce)) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Only '7' maps to an OsName, so other configured versions are ignored by hasToRun and finish.
     */
    private OsName osFromVersion(final String version) {
        if ("7".equals(version)) {
            return OsName.LINUX_CENTOS_7_X;
        }
        return null;
    }

    @Override
    public boolean hasToReinitPackages() {
        // The CR supplier always asks for packages to be reinitialised.
        return true;
    }
}
