/*
 * Parses one Ubuntu security announcement e-mail, line by line, into advisory fields through the
 * chain of parser states built by createStateLine. The From separator line supplies creationTime.
 * The Subject header supplies title, updateId and category. The package-versions block supplies
 * packages and product, and the References block supplies the CVE list. Each state fills its own
 * data map from the lines it is fed and returns true from extractData once its section is
 * complete; a subject that yields no fields raises SkipException instead.
 * handleVersionAnnouncementException moves a per-version stored announce date forward only.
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
public class UbuntuUsnAnnounceContentParser extends AbstractAdvisoryParser {
    private static final Logger log = LoggerFactory.getLogger(UbuntuUsnAnnounceContentParser.class);
    /**
     * Reads and writes the per-version announce dates that handleVersionAnnouncementException
     * keeps as configuration entries.
     */
    @Autowired
    private AdvisoryCollectionUbuntuUsnHelper collectionHelper;
    @Autowired
    private DateParser dateParser;

    /**
     * First state: returns false for every line until the From separator appears, optionally
     * quoted with '>', then stores the timestamp at the end of that line as creationTime.
     */
    static class FromAndDateState extends ParserState {
        /**
         * The greedy .+ backtracks to the last weekday, month, day, time and year run on the line,
         * so group 1 holds only that timestamp; the day may have one or two digits, and several
         * spaces may precede it.
         */
        private static final Pattern pattern = Pattern.compile("^>?From\\s.+([A-Z][a-z]{2}\\s+[A-Z][a-z]{2}\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2}\\s+\\d{4})");
        FromAndDateState() {
            super();
            data = new HashMap<>();
        }
        @Override
        boolean extractData(String line) {
            final Matcher matcher = pattern.matcher(line);
            if (matcher.find()){
                data.put("creationTime", matcher.group(1));
                return true;
            }
            return false;
        }
    }

    /**
     * Last state in the chain: collects CVE identifiers listed after a References: header and
     * stores them under CVE when the block ends.
     */
    static class CrossReferencesState extends ParserState {
        private static final String patternStart = "References:";
        private static final String patternEnd = "Package Information:";    // end of the references block
        private static final String pattenEnd1 = "----------";    // alternative end of the references block
        private boolean inDataBlock = false;
        private final List<String> cveList = new LinkedList<>();
        CrossReferencesState() {
            data = new HashMap<>();
        }
        @Override
        boolean extractData(String line) {
            // The end markers are tested before anything else, so either one completes this state
            // even if no References: line was seen; CVE is stored only when at least one
            // identifier was found.
            if (line.startsWith(patternEnd) || line.startsWith(pattenEnd1)) {
                if (!cveList.isEmpty()) {
                    data.put("CVE", cveList);
                }
                return true;
            } else if (inDataBlock && !line.contains("https://ubuntu.com") && line.contains("CVE-")) {
                addCve(line);
            } else if (line.startsWith(patternStart)) {
                inDataBlock = true;
            }
            return false;
        }

        /**
         * Example: ' CVE-A, CVE-B,' padded with non-breaking spaces becomes 'CVE-A,CVE-B' after
         * replacing those spaces, trimming, dropping the final comma and removing spaces, then
         * splits into two entries; the replacement comes first because trim() only strips
         * characters up to U+0020, and pieces not starting with CVE- are dropped.
         */
        private void addCve(String line) {
            line = line.replaceAll("\u00a0", " "); // remove non breakable space
            line = line.trim();
            if (line.endsWith(",")) {
                line =line.substring(0, line.length() - 1);
            }
            if (!line.isEmpty()) {
                line = line.replace(" ", "");
                final String[] cveArray = line.split(",");
                cveList.addAll(Arrays.stream(cveArray)
                        .filter(c -> c.startsWith("CVE-"))
                        .collect(Collectors.toList()));
            }
        }
    }

    /**
     * Second state: gathers the Subject header, which may wrap onto continuation lines, and parses
     * it when the following Message-ID or In-Reply-To header arrives.
     */
    static class SubjectState extends ParserState {
        private static final String patternSubjStart = "Subject:";
        /**
         * The greedy .+ makes group 1 the text inside the last '[...]' and group 2 the rest:
         * 'Subject: [USN-1-1] foo vulnerability' gives updateId 'USN-1-1' and title 'USN-1-1 foo
         * vulnerability'.
         */
        private static final Pattern patternSubj = Pattern.compile("^Subject:.+\\[(.*?)\\]+(.*)");
        private static final String patternMsgId = "Message-ID:";
        private static final String inReplyTo = "In-Reply-To:";

        private boolean inSubject = false;
        private final StringBuilder subjectLine = new StringBuilder();

        SubjectState() {
            data = new HashMap<>();
        }
        @Override
        boolean extractData(String line) {
            if (line.startsWith(patternMsgId) || line.startsWith(inReplyTo)) { // field that follows the subject
                processSubject();
                // Empty data means an LSN subject or one without brackets; the error is logged and
                // SkipException is thrown instead of completing the state.
                if (data.isEmpty()) {
                    log.error("Did not find subject information in line: {}", subjectLine);
                    throw new SkipException();
                }
                return true;
            } else if (inSubject) {
                // Continuation lines are trimmed and joined with one space, so a wrapped subject
                // matches the pattern as a single line.
                subjectLine.append(' ').append(line.trim());
            } else if (line.startsWith(patternSubjStart)) {
                inSubject = true;
                subjectLine.append( line );
            }
            return false;
        }
        private void processSubject() {
            final String line = subjectLine.toString();
            if (line.contains("LSN-")) {
                // skip - nothing to process
                return;
            }
            final Matcher matcher = patternSubj.matcher(line);
            if (matcher.find()) {
                data.put("title", matcher.group(1) + matcher.group(2));
                data.put("updateId", matcher.group(1));
                data.put("category", "security");
            }
        }
    }

    /**
     * Third state: starts at a line beginning with 'package versions:' or 'following package
     * versions:', then records each package line under the latest 'Ubuntu ' release header as one
     * 'os name version' string.
     */
    static class PatchInstructionsState extends ParserState {
        private static final String patternStart = "package versions:";
        private static final String patternStart1 = "following package versions:";
        private static final Pattern versionWithEpoch = Pattern.compile("([1-9])+(:)+(.*)");
        private boolean inDataBlock = false;
        /**
         * Sorted and deduplicated; each entry is the release header, package name and version
         * joined by spaces.
         */
        private final Set<String> installIdList = new TreeSet<>();
        private String os;
        private String onlyPackageName; // this is used for case when package name is on one line and package version at the next
        /**
         * Blank lines seen since the last release header.
         */
        private int emptyLines = 0;
        PatchInstructionsState() {
            data = new HashMap<>();
        }
        @Override
        boolean extractData(String line) {
            // The block ends on the first line after a single blank that is not another release
            // header; this check runs before parse, so that line is not parsed. packages is stored
            // only when entries exist, and product is the comma-joined distinct release names.
            if (inDataBlock && emptyLines == 1 && !line.startsWith("Ubuntu")) {
                // finish patch instruction block end parsing it
                if (!installIdList.isEmpty()) {
                    final Set<AdvisoryDto.Package> packages = getPackages();
                    data.put("packages", packages);
                    if (packages != null && !packages.isEmpty()) {
                        data.put("product", packages.stream().map(AdvisoryDto.Package::getOs).distinct().collect(Collectors.joining(",")));
                    }
                }
                return true;
            } else if (inDataBlock) {
                parse(line);
            } else if (line.startsWith(patternStart) || line.startsWith(patternStart1)) {
                inDataBlock = true;
            }
            return false;
        }

         /**
          * Example: the entry 'Ubuntu X LTS: foo 1:2.3' gives os 'Ubuntu X LTS' (cut three
          * characters past LTS), skips the colon, splits 'foo 1:2.3' on whitespace and yields name
          * foo, epoch 1 and version 2.3; a version without a leading 'digit:' leaves the epoch
          * unset.
          */
         Set<AdvisoryDto.Package> getPackages() {
            return installIdList.stream()
                    .map(iid -> {
                        if (iid.contains("Available with Ubuntu Pro")) {
                            // Workaround for ESM section
                            return null;
                        }
                        // LTS is looked for first, and ESM only when no LTS appears, to find where
                        // the release name ends.
                        int colon = iid.indexOf("LTS");
                        if (colon == -1) {
                            colon = iid.indexOf("ESM");
                        }
                        if (colon == -1) {
                            // an interim (non-LTS) release is not collected, as in the notices API parser
                            return null;
                        }
                        colon += 3;
                        final String os = iid.substring(0, colon);
                        iid = iid.charAt(0) == ':' ? iid.substring(colon + 2) : iid.substring(colon + 1);
                        final String[] strings = iid.trim().split("\\s+");
                        // versions with epoch: strip the epoch from the version and keep it as a separate field
                        final Matcher matcher = versionWithEpoch.matcher(strings[1]);
                        if (matcher.find()) {
                            return new AdvisoryDto.Package()
                                    .setOs(os)
                                    .setName(strings[0])  // package name
                                    .setVersion(matcher.group(3)) // version without epoch
                                    .setEpoch(matcher.group(1)); // epoch as separate field
                        } else {
                            return new AdvisoryDto.Package()
                                    .setOs(os)
                                    .setName(strings[0])  // package name
                                    .setVersion(strings[1]);
                        }
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        }

        /**
         * A single-token line with no pending name is held as onlyPackageName and joined with the
         * next line, so a name and version split over two lines still form one entry.
         */
        private void parse(String line) {
            if (line.isEmpty()) {
                emptyLines++;
                return;
            } else if (line.startsWith("Ubuntu ")) {
                // A new release header resets the blank count, so one blank line between release
                // sections does not end the block.
                os = line;
                emptyLines = 0;
                return;
            }
            // Non-breaking spaces are replaced first so that the single-token test below also
            // splits on them.
            line = line.replaceAll("\u00a0", " "); // remove non breakable space
            if (line.trim().split(" ").length == 1 && onlyPackageName == null) {
                onlyPackageName = line;  // package name is at a separate line
            } else if (onlyPackageName != null) {
                installIdList.add(os+ " " + onlyPackageName + " " + line);
                onlyPackageName = null;
            } else {
                installIdList.add(os + " " + line);
            }
        }
    }

    @Override
    protected ParserState getInitialState() {
        return new FromAndDateState();
    }

    @Override
    protected String getOs(Map<String, Object> advisoryData, Set<AdvisoryDto.Package> packages) {
        if (packages != null && !packages.isEmpty()){
            return packages.stream().map(AdvisoryDto.Package::getOs).distinct().collect( Collectors.joining(","));
        }
        return null;
    }

    /**
     * Chain order is From line, Subject, package versions, References; CrossReferencesState has no
     * successor, and SubjectState is the only one given a previous state.
     */
    @Override
    protected ParserState createStateLine(ParserState initialState) {
        // just define order of data sections, if section is not present then need just to miss link to the next state from previous one
        return initialState
                .setNextState(new SubjectState() // Subject + Message-ID
                        .setPreviousState(initialState)
                        .setNextState(new PatchInstructionsState()
                                .setNextState(new CrossReferencesState()
                                        .setNextState(null))));
    }

    /**
     * Updates the last actual announce timestamp stored for the version.
     *
     * @param e carries the version and the creation time of the announcement
     */
    @Override
    protected void handleVersionAnnouncementException(VersionAnnouncementException e) {
        // Nothing is stored when the version or creation time is missing, or when the time cannot
        // be parsed.
        if (e.getVersion() == null || e.getCreationTime() == null) return;
        // recent announcement imported to database for some version - update configuration
        final Date date = dateParser.parseDateObject(e.getCreationTime(), false);
        if (date == null) return;
        // One configuration entry per version, keyed by appending the version to a fixed prefix.
        final String lastAnnouncekey = "advisory.collect.centos.cr.last-actual-announce." + e.getVersion();
        final Date existing = collectionHelper.extractDateForKey(lastAnnouncekey);
        // The stored date only moves forward; an equal or older announcement leaves it unchanged.
        if (existing == null || existing.before(date)) {
            collectionHelper.saveOrUpdateConfig(lastAnnouncekey, date);
        }
    }
}
