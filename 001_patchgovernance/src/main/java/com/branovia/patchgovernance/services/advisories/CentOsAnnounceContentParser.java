/*
 * Parses one CentOS announcement mail line by line through a chain of four states built in
 * createStateLine. The mbox From line gives the creation time, and the Subject header gives update
 * id, severity, category, title and operating system. An x86_64 heading opens the package list,
 * and each package line adds a name and version pair to a sorted set. An In-Reply-To header seen
 * by the subject state drops the mail with SkipException, and a release announcement leaves the
 * chain through VersionAnnouncementException, whose date becomes the last actual announce for that
 * version.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.utils.DateParser;
import com.branovia.patchgovernance.utils.RpmPackage;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CentOsAnnounceContentParser extends AbstractAdvisoryParser {
    private static final Logger log = LoggerFactory.getLogger(CentOsAnnounceContentParser.class);

    @Autowired
    private AdvisoryMappingUtil advisoryMappingUtil;

    @Autowired
    private AdvisoryCollectionCentOsHelper collectionHelper;

    @Autowired
    private DateParser dateParser;

    /**
     * Matches the mbox separator line, possibly quoted with a leading '>', and keeps its trailing
     * asctime-style stamp, e.g. 'Tue Jan  8 18:20:13 2019', as creationTime; it returns true only
     * on that match.
     */
    static class FromAndDateState extends ParserState {
        private static final Pattern pattern = Pattern.compile("^>?From\\s.+([A-Z][a-z]{2}\\s+[A-Z][a-z]{2}\\s+\\d{1,2}\\s+\\d{2}:\\d{2}:\\d{2}\\s+\\d{4})");

        FromAndDateState() {
            super();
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
     * Collects the Subject header with its folded continuation lines and parses it only when
     * Message-ID arrives, because the subject can span several lines.
     */
    static class SubjectState extends ParserState {
        private static final String patternSubjStart = "Subject:";
        /**
         * The subject patterns are tried in order. This first one needs a severity word, which may
         * be empty, and an OS with any number of digits: 'CESA-2019:1234 Important CentOS 7 kernel
         * update' gives updateId CESA-2019:1234, severity Important and OS CentOS 7.
         */
        private static final Pattern patternSubj = Pattern.compile("^Subject:.+(CE(?:SA|BA|EA)-(?:RH(?:SA|BA|EA)-)?\\d+[\\-:][\\-A-Z\\d:]+)\\s+(\\w*)\\s*(CentOS[\\s+|\\-]\\d+)");
        private static final Pattern patternSubj2 = Pattern.compile("^Subject:.+(CE(?:SA|BA|EA)-\\d+[\\-:][\\-A-Z\\d:]+)\\s+(CentOS\\s+\\d)");
        private static final Pattern patternSubj3 = Pattern.compile("^Subject:.+(CE(?:SA|BA|EA)-\\d+[\\-:][\\-A-Z\\d:]+)");
        private static final Pattern patternSubj4 = Pattern.compile("^Subject:.+(CE(?:SA|BA|EA)-DRBD:\\d+-\\d+)\\s+(CentOS\\s+\\d)");
        /**
         * Recognises release announcements: after 'Release for CentOS', an optional ' Linux ' or
         * dash, then 6 to 9 or any number of two or more digits.
         */
        private static final Pattern announcementPattern = Pattern.compile("^Subject:.+Release\\s+for\\s+CentOS(\\s+Linux\\s+|\\s*-\\s*|\\s*)?([6-9]|[1-9][0-9]+)");

        private static final String OS_VERSION_RELEASED = "OS_VERSION_RELEASED";
        private static final String patternMsgId = "Message-ID:";
        private static final String inReplyToId = "In-Reply-To:";
        private static final String ARCHITECTURE = "x86_64";

        /**
         * Once set, every later line is appended to subjectLine until Message-ID, so any header
         * between Subject and Message-ID also ends up in the parsed text.
         */
        private boolean inSubject = false;
        private final StringBuilder subjectLine = new StringBuilder();

        SubjectState() {
            super();
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) {
            // The reply check runs before the Message-ID check, so it only catches an In-Reply-To
            // header that comes before Message-ID ends this state.
            if (line.startsWith(inReplyToId)) {
                throw new SkipException();
            } else if (line.startsWith(patternMsgId)) {
                processSubject();
                // Empty data means none of the subject or announcement patterns matched.
                if (data.isEmpty()) {
                    log.error("Did not find subject information in line: {}", subjectLine);
                    throw new SkipException();
                }
                // An empty version, from a 6 or 7 release without x86_64 in the subject, is passed
                // as null, so handleVersionAnnouncementException stores nothing. The time comes
                // from FromAndDateState through the previous-state link.
                String version = (String) data.get(OS_VERSION_RELEASED);
                if (version != null) {
                    throw new VersionAnnouncementException(version.isEmpty() ? null : version, (String) getPreviousState().getData().get("creationTime"));
                }
                return true;
            } else if (inSubject) {
                // Folded header continuation: it is trimmed and joined to the subject with one
                // space.
                subjectLine.append(' ').append(line.trim());
            } else {
                if (line.startsWith(patternSubjStart)) {
                    inSubject = true;
                    subjectLine.append(line);
                }
            }
            return false;
        }

        private void processSubject() {
            String line = subjectLine.toString();
            Matcher matcher = patternSubj.matcher(line);

            if (matcher.find()) {
                data.put("updateId", matcher.group(1));
                String severity = matcher.group(2);
                data.put("severity", severity.isEmpty() ? "Unspecified" : severity);
                String os = matcher.group(3);
                // 'CentOS-7' becomes 'CentOS 7.0'. The character class also admits '+' and '|',
                // and those are kept unchanged.
                data.put("operatingSystem", os.replace('-', ' ') + ".0");
                data.put("category", AbstractAdvisoryParser.getCentOSCategory(matcher.group(1)));
                // The title runs from the update id to the end of the joined subject.
                data.put("title", line.substring(matcher.start(1)));
                inSubject = true;
                return;
            }

            matcher = patternSubj2.matcher(line);
            if (matcher.find()) {
                data.put("updateId", matcher.group(1));
                data.put("severity", "Unspecified");
                data.put("operatingSystem", matcher.group(2) + ".0");
                data.put("category", AbstractAdvisoryParser.getCentOSCategory(matcher.group(1)));
                data.put("title", line.substring(matcher.start(1)));
                inSubject = true;
                return;
            }

            matcher = patternSubj3.matcher(line);
            if (matcher.find()) {
                data.put("updateId", matcher.group(1));
                data.put("severity", "Unspecified");
                data.put("category", AbstractAdvisoryParser.getCentOSCategory(matcher.group(1)));
                data.put("title", line.substring(matcher.start(1)));
                inSubject = true;
                return;
            }

            matcher = patternSubj4.matcher(line);
            if (matcher.find()) {
                data.put("updateId", matcher.group(1));
                data.put("operatingSystem", matcher.group(2) + ".0");
                data.put("severity", "Unspecified");
                data.put("category", AbstractAdvisoryParser.getCentOSCategory(matcher.group(1)));
                data.put("title", line.substring(matcher.start(1)));
                // Unlike the first three patterns this one does not return, so the announcement
                // check below still runs on the same subject.
                inSubject = true;
            }

            matcher = announcementPattern.matcher(line);
            if (matcher.find()) {
                String version = matcher.group(2);
                // For 6 and 7, only subjects naming x86_64 count. 'Release for CentOS Linux 7 on
                // AArch64' therefore yields an empty version.
                if (("6".equals(version) || "7".equals(version)) && !line.contains(ARCHITECTURE)) {
                    version = "";
                }

                data.put(OS_VERSION_RELEASED, version);
                inSubject = true;
            }
        }
    }

    /**
     * Ignores every line until one that, after trimming, is exactly x86_64 or X86_64, optionally
     * followed by a colon.
     */
    static class ArchState extends ParserState {
        private static final Pattern archPattern = Pattern.compile("^[xX]86_64(:)?$");

        @Override
        boolean extractData(String line) {
            return archPattern.matcher(line.trim()).find();
        }
    }

    /**
     * Reads the package list after the arch heading. It skips leading dash lines, checksum-only
     * lines and 32-bit packages, and it ends at the first non-package line after at least one
     * package.
     */
    static class PackagesState extends ParserState {
        /**
         * A checksum is 32 or more lowercase letters or digits, so digests of MD5 length and
         * longer all match.
         */
        private static final String checkSum = "[a-z0-9]{32,}";
        private static final Pattern checkSumPattern = Pattern.compile("^" + checkSum + "$");
        private static final Pattern pkgPattern = Pattern.compile("^(" + checkSum + "\\s+)?([\\w\\-+.]+\\.rpm)");
        private boolean noActualLineYet = true;
        private boolean inPackages = false;

        PackagesState() {
            super();
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) throws ParseException {
            // A repeated arch heading (ArchState is the previous link) is swallowed here.
            // Otherwise it would count as a non-package line and end the state.
            if (getPreviousState().extractData(line)) {
                return false;
            }

            line = line.trim();

            // skip leading dash separator lines and the first empty line
            if (noActualLineYet) {
                // The first blank line only clears the flag. Dash-only lines such as '-----' are
                // skipped while the flag is still set.
                if (line.isEmpty()) {
                    noActualLineYet = false;
                    return false;
                } else {
                    if (line.replaceAll("-", "").isEmpty()) {
                        return false;
                    }
                    noActualLineYet = false;
                }
            }

            if (checkSumPattern.matcher(line).find()) {
                // skip check sum line
                return false;
            } else {
                Matcher matcher = pkgPattern.matcher(line);
                if (matcher.find()) {
                    String match = matcher.group(2);
                    if (!match.endsWith("i386.rpm") && !match.endsWith("i686.rpm")) {
                        // e.g. 'kernel-3.10.0-1062.el7.x86_64.rpm' is split by RpmPackage into
                        // name and full version. The TreeSet keeps packages sorted and drops
                        // duplicates by Package's natural ordering.
                        RpmPackage rpmPackage = new RpmPackage(match);
                        ((Set<AdvisoryDto.Package>) data.computeIfAbsent("packages", k -> new TreeSet<>())).add(new AdvisoryDto.Package()
                                .setName(rpmPackage.getName()).setVersion(rpmPackage.getFullVersion()));
                    }
                    // Marks the list as started. Before this, any non-package text returns false
                    // and is skipped rather than ending the state.
                    inPackages = true;
                    return false;
                }
                return inPackages; // a non-package line after the package list ends this state
            }
        }
    }

    @Override
    protected ParserState getInitialState() {
        return new FromAndDateState();
    }

    /**
     * Returns null when there are no packages, even if the subject named an OS. Otherwise the
     * first package whose version yields a major version, e.g. '7' giving 'CentOS 7.0', wins over
     * the subject's operatingSystem. That subject value is only a fallback and may itself be null.
     */
    @Override
    protected String getOs(Map<String, Object> advisoryData, final Set<AdvisoryDto.Package> packages) {
        if (packages == null || packages.isEmpty()) {
            return null;
        }
        String os = null;
        for (AdvisoryDto.Package pack : packages) {
            String osMajorVersion = advisoryMappingUtil.getOsMajorVersion(pack.getVersion());
            if (osMajorVersion != null) {
                os = "CentOS " + osMajorVersion + ".0";
                break;
            }
        }
        String osFromTitle = (String) advisoryData.get("operatingSystem");
        if (os == null) {
            return osFromTitle;
        }
        return os;
    }

    /**
     * Wires From, Subject, Arch, Packages. Each setter returns the state it was called on, so the
     * nested call links Subject back to From for creationTime and Packages back to Arch for
     * repeated headings, and Packages is last.
     */
    @Override
    protected ParserState createStateLine(final ParserState initialState) {
        final ArchState archState = new ArchState();
        return initialState.setNextState(new SubjectState().setPreviousState(initialState).setNextState(archState.setNextState(new PackagesState().setNextState(null).setPreviousState(archState))));
    }

    @Override
    protected void handleVersionAnnouncementException(final VersionAnnouncementException e) {
        // A date is stored only for a known version with a parseable creation time, under
        // advisory.collect.centos.cr.last-actual-announce.<version>. It is saved only when newer
        // than the stored date, so older mails never move it back.
        // CentOsFromCRMailingListAdvisorySupplier reads this key.
        if (e.getVersion() != null && e.getCreationTime() != null) {
            Date date = dateParser.parseDateObject(e.getCreationTime(), false);
            if (date == null) {
                return;
            }
            String lastAnnouncekey = "advisory.collect.centos.cr.last-actual-announce." + e.getVersion();
            Date existing = collectionHelper.extractDateForKey(lastAnnouncekey);
            if (existing == null || existing.before(date)) {
                collectionHelper.saveOrUpdateConfig(lastAnnouncekey, date);
            }
        }
    }
}
