/*
 * Parses one Debian security announcement page, given as lines, into advisory data. The lines pass
 * through a chain of ParserState objects built in createStateLine, in this order: subject, date,
 * package, CVE references, then fixed versions. Each state stores what it finds in its own data
 * map. Its extractData returns true once its part is complete. SubjectState is the initial state
 * and throws SkipException when the subject cannot be read. getPackages turns the collected
 * "codename: version" entries into Debian packages, keeping only codenames that debianOsFromName
 * maps. getOs then joins their OS names.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.utils.DateParser;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DebianDsaAnnounceContentParser extends AbstractAdvisoryParser {
    private static final Logger log = LoggerFactory.getLogger(DebianDsaAnnounceContentParser.class);

    @Autowired
    private AdvisoryCollectionUbuntuUsnHelper collectionHelper;
    @Autowired
    private DateParser dateParser;

    static class DateState extends ParserState {

        /**
         * Captures the mail date, e.g. "Sat, 1 Jan 2022 10:00:00 +0000", between "Date</em>: " and
         * "</li>"; the offset must carry a "+" sign to match.
         */
        private static final Pattern pattern =
                Pattern.compile("<em>Date</em>: ([A-Z][a-z]{2}, \\d{1,2} [A-Z][a-z]{2} \\d{4} \\d{2}:\\d{2}:\\d{2} \\+\\d{4})</li>");

        DateState() {
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                data.put("creationTime", matcher.group(1));
                return true;
            }
            return false;
        }
    }

    /**
     * Collects CVE ids from the "CVE ID" block, which may go on over following lines that start
     * with "CVE-".
     */
    static class CrossReferencesState extends ParserState {
        private static final String patternStart = "CVE ID";
        private boolean inDataBlock = false;
        private final List<String> cveList = new LinkedList<>();

        CrossReferencesState() {
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) {
            // The CVE block ends at the first line that does not start with a CVE id
            if (inDataBlock && !line.startsWith("CVE-")) {
                // When no ids were found the "CVE" key stays absent, yet the state still reports
                // completion.
                if(!cveList.isEmpty()) data.put("CVE", cveList);
                return true;
            }
            // The opening "CVE ID" line is read for ids here; inDataBlock was still false when the
            // end check above ran, so the block cannot close on its own opening line.
            if (line.startsWith(patternStart)) inDataBlock = true;
            if (inDataBlock && line.contains("CVE-")) addCve(line);
            return false;
        }

        private void addCve(String line) {
            // Example: "CVE ID         : CVE-2021-1 CVE-2021-2" becomes "CVE-2021-1 CVE-2021-2"
            // and both ids are added; a continuation line passes through unchanged, and tokens not
            // starting with "CVE-" are dropped.
            String trimmed = line.replaceAll("CVE ID         : ", " ").trim();
            if (!trimmed.isEmpty()) {
                String[] cveArray = trimmed.split(" ");
                cveList.addAll(Arrays.stream(cveArray).filter(s -> s.startsWith("CVE-")).collect(Collectors.toList()));
            }
        }

    }

    static class SubjectState extends ParserState {
        private static final String patternSubjStart = "<li><em>Subject</em>:";

        /**
         * The first bracket is skipped; group 1 is the second bracketed part and group 2 the rest,
         * so "[SECURITY] [DSA 1234-1] foo security update" gives updateId "DSA 1234-1" and title
         * "DSA 1234-1 foo security update".
         */
        private static final Pattern patternSubj =
                Pattern.compile("<em>Subject</em>: \\[.*?\\] \\[(.*?)\\] (.*)</li>");
        private final StringBuilder subjectLine = new StringBuilder();

        SubjectState() {
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) {
            // A subject line that fails the pattern leaves data empty, which aborts the whole
            // announcement through SkipException.
            if (line.startsWith(patternSubjStart)) {
                processSubject(line);
                if (data.isEmpty()) {
                    log.error("Did not find subject information in line: {}", subjectLine);
                    throw new SkipException();
                }
                return true;
            }
            return false;
        }

        private void processSubject(String line) {
            Matcher matcher = patternSubj.matcher(line);
            if (matcher.find()) {
                data.put("title", matcher.group(1) + " " + matcher.group(2));
                data.put("updateId", matcher.group(1));
                data.put("category", "security");
            }
        }

    }

    static class PackageState extends ParserState {
        /**
         * Anchored at both ends, so only a line starting with "Package" matches; "Package        :
         * openssl" gives "openssl".
         */
        private static final Pattern pattern =
                Pattern.compile("^Package\\s+:\\s+(.*)$");
        PackageState() {
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) {
            Matcher matcher = pattern.matcher(line);
            if(matcher.find()){
                data.put("singlePackageName", matcher.group(1));
                return true;
            }
            return false;
        }
    }

    /**
     * Gathers fixed versions per distribution from a "For the oldstable distribution" or "For the
     * stable distribution" line up to the next "We recommend " line.
     */
    static class PatchInstructionsState extends ParserState {
        private static final String patternStart = "For the oldstable distribution";
        private static final String patternStart1 = "For the stable distribution";
        private static final String patternEnd = "We recommend ";
        private static final String patternOsLine = "For the ";
        private static final String pattenVersionLine = "version";
        /**
         * With "1:2.3-4", group 1 holds the epoch digit "1" and group 3 the version "2.3-4".
         */
        private static final Pattern versionWithEpoch = Pattern.compile("([1-9])+(:)+(.*)");
        private static final Pattern osPattern = Pattern.compile("\\((.*?)\\)");
        private static final Pattern versionPattern = Pattern.compile("version\\s+(\\S+)");
        private boolean inDataBlock = false;
        /**
         * Sorted set, so a repeated "codename: version" entry is kept once.
         */
        private final Set<String> installIdList = new TreeSet<>();
        /**
         * Codename from the latest "For the" line; it applies to each following version line until
         * the next one.
         */
        private String os;

        PatchInstructionsState() {
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) {
            // Packages are built only when the end line arrives, so an announcement without a "We
            // recommend " line never completes this state.
            if (inDataBlock && line.startsWith(patternEnd)) {
                if (!installIdList.isEmpty()) {
                    Set<AdvisoryDto.Package> packages = getPackages();
                    data.put("packages", packages);
                }
                return true;
            }
            if (line.startsWith(patternStart) || line.startsWith(patternStart1)) inDataBlock = true;
            if (inDataBlock) parse(line);
            return false;
        }

        // Entries have the form "<os codename>: <version>"
        Set<AdvisoryDto.Package> getPackages() {
            return installIdList.stream()
                    .map(iid -> {
                        int colon = iid.indexOf(":");
                        String os = iid.substring(0, colon);
                        iid = iid.substring(colon + 1);
                        // The version token keeps a sentence-ending period, so " 1:2.3-4+deb11u1."
                        // becomes "1:2.3-4+deb11u1" after the cut and the trim.
                        if (iid.charAt(iid.length() - 1) == '.') {
                            iid = iid.substring(0, iid.length() - 1);
                        }
                        iid = iid.trim();
                        String osFromName = debianOsFromName(os);
                        // With an epoch the package gets epoch "1", version "2.3-4+deb11u1" and
                        // the full string as name; without one only os and version are set;
                        // unmapped codenames give null and are filtered out.
                        if (osFromName != null) {
                            Matcher matcher = versionWithEpoch.matcher(iid);
                            if (matcher.find()) {
                                return new AdvisoryDto.Package()
                                        .setOs(osFromName)
                                        .setName(iid)
                                        .setVersion(matcher.group(3))
                                        .setEpoch(matcher.group(1));
                            }
                            return new AdvisoryDto.Package()
                                    .setOs(osFromName)
                                    .setVersion(iid);
                        }
                        return null;
                    }).filter(Objects::nonNull).collect(Collectors.toSet());
        }

        private void parse(String line) {
            if (line.isEmpty()) return;
            // A "For the" line only updates the codename, so a version on that same line is not
            // recorded; "For the stable distribution (bullseye), ..." sets os to "bullseye".
            if (line.startsWith(patternOsLine)) {
                Matcher matcher = osPattern.matcher(line);
                if (matcher.find()) {
                    os = matcher.group(1);
                }
                return;
            }
            if (line.contains(pattenVersionLine)) {
                Matcher matcher = versionPattern.matcher(line);
                if (matcher.find()) {
                    // Takes the first non-space token after "version"; "version 1:2.3-4+deb11u1."
                    // stores "bullseye: 1:2.3-4+deb11u1.", and without an earlier "For the" line
                    // the prefix is "null".
                    installIdList.add(os+": "+matcher.group(1));
                }
            }
        }
    }

    @Override
    protected ParserState getInitialState() {
        return new SubjectState();
    }

    @Override
    protected String getOs(Map<String, Object> advisoryData, Set<AdvisoryDto.Package> packages) {
        // Joins the distinct OS names of the packages with commas, e.g. "Debian 11"; no packages
        // means no OS.
        if (packages == null || packages.isEmpty()) return null;
        return packages.stream()
                .map(AdvisoryDto.Package::getOs)
                .distinct()
                .collect(Collectors.joining(","));
    }

    @Override
    protected ParserState createStateLine(ParserState initialState) {
        // Only DateState is linked back to the subject state; the last state's next state is null,
        // which ends the chain.
        return initialState.setNextState(
                new DateState()
                        .setPreviousState(initialState)
                        .setNextState(
                                new PackageState()
                                        .setNextState(new CrossReferencesState()
                                                .setNextState(new PatchInstructionsState()
                                                        .setNextState(null)))));
    }

    @Override
    protected void handleVersionAnnouncementException(VersionAnnouncementException e) {
        // Stores the announce time per version only when it is newer than the stored one; a
        // missing version, a missing time or an unparsable time changes nothing.
        if (e.getVersion() == null || e.getCreationTime() == null) return;
        Date date = dateParser.parseDateObject(e.getCreationTime(), false);
        if (date == null) return;
        String lastAnnouncekey = "advisory.collect.centos.cr.last-actual-announce." + e.getVersion();
        Date existing = collectionHelper.extractDateForKey(lastAnnouncekey);
        if (existing == null || existing.before(date)) collectionHelper.saveOrUpdateConfig(lastAnnouncekey, date);
    }

    private static String debianOsFromName(String osName) {
        // Only "bullseye" maps to an OS; any other codename gives null, which drops its packages
        // in getPackages.
        switch (osName) {
            case "bullseye":
                return "Debian 11";
            default:
                return null;
        }
    }
}
