/*
 * Parses the text of a SUSE announcement mail into advisory fields through a chain of ParserState
 * objects. Each state consumes lines and returns true once it is finished, so the next state takes
 * over, as parse in PatchInstructionsState does for its own sub-chain. Starting from DateState,
 * createStateLine links them in this order: Date, Subject, Announcement ID, Rating,
 * Cross-References, Affected Products, Patch Instructions. Each state stores its result in its own
 * data map under keys such as creationTime, title, updateId, category, severity, CVE,
 * operatingSystem, product and packages. Only SUSE Linux Enterprise 11 entries under Affected
 * Products are kept, and getOs reports the operating system string built from them.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SuseAnnounceContentParser extends AbstractAdvisoryParser {
    private static final Logger log = LoggerFactory.getLogger(SuseAnnounceContentParser.class);

    /**
     * Ends on the first header of the form Date: weekday, day, month, four-digit year, hh:mm:ss
     * and a signed four-digit offset. It stores the text after the label, offset included, as
     * creationTime.
     */
    static class DateState extends ParserState {
        private static final Pattern pattern = Pattern.compile("^Date:\\s+([A-Z][a-z]{2},\\s+\\d{1,2}\\s+[A-Z][a-z]{2}\\s+\\d{4}\\s+\\d{2}:\\d{2}:\\d{2}\\s+[+-]\\d{4})");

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
     * Collects a Subject header that may be folded over several lines. Every line after Subject:
     * is trimmed and joined with one space until a Message-ID: line ends the state. For example,
     * "Subject: Security update" followed by "  for openssl" gives the title "Security update for
     * openssl".
     */
    static class SubjectState extends ParserState {
        private static final String patternSubjStart = "Subject:";
        private static final Pattern patternSubj = Pattern.compile("^Subject:\\s*(.+)");
        private static final String patternMsgId = "Message-ID:";

        private boolean inSubject = false;
        private final StringBuilder subjectLine = new StringBuilder();

        SubjectState() {
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) {
            if (line.startsWith(patternMsgId)) {
                processSubject();
                // If Message-ID arrives with no Subject before it, data stays empty and only an
                // error is logged; the state still ends so parsing moves on.
                if (data.isEmpty()) {
                    log.error("Did not find subject information in line: {}", subjectLine.toString());
                }
                return true;
            } else if (inSubject) {
                subjectLine.append(' ').append(line.trim());
            } else if (line.startsWith(patternSubjStart)) {
                inSubject = true;
                subjectLine.append(line);
            }
            return false;
        }

        private void processSubject() {
            String line = subjectLine.toString();
            Matcher matcher = patternSubj.matcher(line);
            if (matcher.find()) {
                data.put("title", matcher.group(1));
                inSubject = true;
            }
        }
    }

    /**
     * Takes the first token without whitespace after "Announcement ID:" as updateId and derives
     * the category from it.
     */
    static class AnnouncementIdState extends ParserState {
        private static final Pattern pattern = Pattern.compile("^Announcement ID:\\s*([^\\s]+)");

        AnnouncementIdState() {
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                data.put("updateId", matcher.group(1));
                data.put("category", getCategory(matcher.group(1)));
                return true;
            }
            return false;
        }

        /**
         * Reads the characters at indexes 5 and 6. For example, SUSE-SU-xxxx gives SU and so
         * security; any pair outside the four listed gives unknown.
         */
        private String getCategory(String updatId) {
            String part = updatId.substring(5, 7);
            switch (part) {
            case "SU":
                return "security";
            case "RU":
                return "recommended";
            case "OU":
                return "optional";
            case "FU":
                return "feature";
            default:
                return "unknown";
            }
        }
    }

    /**
     * Takes the first token without whitespace after "Rating:" as severity.
     */
    static class RatingState extends ParserState {
        private static final Pattern pattern = Pattern.compile("^Rating:\\s*([^\\s]+)");

        RatingState() {
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                data.put("severity", matcher.group(1));
                return true;
            }
            return false;
        }
    }

    /**
     * Starts at an "Affected Products:" line and ends at a line that begins with underscores, "An
     * update that" or an optionally #-prefixed "Description". In between, it keeps supported SUSE
     * versions in sorted, duplicate-free sets.
     */
    static class AffectedProductsState extends ParserState {
        private static final String patternStart = "Affected Products:";
        /**
         * The first pattern needs an SP number later on the line. The second matches the same
         * product without one and serves as the fallback.
         */
        private static final Pattern patternDataSp = Pattern.compile("\\s+SUSE Linux Enterprise (Server|Software Development Kit) (\\d\\d).+(SP\\d+)");
        private static final Pattern patternDataNoSp = Pattern.compile("\\s+SUSE Linux Enterprise (Server|Software Development Kit) (\\d\\d)");
        private static final Pattern patternEnd = Pattern.compile("^(_+|\\s*An\\supdate\\sthat\\s|(##\\s*)*Description)");

        /**
         * Only major version 11 is accepted; lines for any other version are ignored.
         */
        private static final Set<String> SUPPORTED_VERSIONS = new HashSet<>(Collections.singletonList("11"));

        private boolean inDataBlock = false;
        private final Set<String> osList = new TreeSet<>();
        private final Set<String> productList = new TreeSet<>();
        private final StringBuilder productLines = new StringBuilder();

        AffectedProductsState() {
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) {
            Matcher matcherEnd = patternEnd.matcher(line);
            if (matcherEnd.find()) {
                // When no supported product was seen, neither key is written, so getOs later
                // returns null.
                if (!osList.isEmpty()) {
                    data.put("operatingSystem", String.join(",", osList));
                    data.put("product", String.join(",", productList));
                }
                return true;
            }

            if (inDataBlock) {
                Matcher matcher = matchLine(line);
                if (matcher != null) {
                    String osVer = matcher.group(2);
                    osList.add("SUSE " + osVer + ".0");

                    // groupCount is 3 only for patternDataSp, so a service pack is appended only
                    // when that pattern matched. For example, "  SUSE Linux Enterprise Server 11
                    // SP4" adds "SUSE 11.0" to osList and "SUSE Linux Enterprise Server 11 SP4" to
                    // productList. Software Development Kit lines are also recorded under the
                    // Server name.
                    String servicePack = matcher.groupCount() > 2 ? ' ' + matcher.group(3) : "";
                    productList.add("SUSE Linux Enterprise Server " + osVer + servicePack);
                }
                productLines.append(line);
            } else if (line.startsWith(patternStart)) {
                inDataBlock = true;
                productLines.append(line);
            }
            return false;
        }

        /**
         * Tries the service-pack pattern before the plain one, and returns the first matcher whose
         * version is supported, or null.
         */
        private Matcher matchLine(String line) {
            for (Pattern pattern : new Pattern[] { patternDataSp, patternDataNoSp })  {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find() && (SUPPORTED_VERSIONS.contains(matcher.group(2)))) {
                    return matcher;
                }
            }
            return null;
        }
    }

    /**
     * Between a "Patch Instructions:" line and a "Package List:" line, runs a sub-chain for each
     * product block: a line naming SUSE Linux Enterprise Server or Software Development Kit with a
     * two-digit version, then a blank line, then a zypper command. The command's last token is
     * taken as an install id. Unlike AffectedProductsState, any two-digit version is accepted
     * here. The ids are sorted, deduplicated and stored as packages when the state ends.
     */
    static class PatchInstructionsState extends ParserState {
        private static final Pattern patternStart = Pattern.compile("(##\\s*)*Patch Instructions:");
        private static final Pattern patternServer = Pattern.compile(".+SUSE Linux Enterprise (Server|Software Development Kit) (\\d\\d)");
        /**
         * Takes the last token of a line containing zypper; for example, "zypper in -t patch
         * some-patch-id" yields some-patch-id.
         */
        private static final Pattern patternInstallCmd = Pattern.compile("zypper.+\\s([^\\s]+)$");
        private static final Pattern patternEnd = Pattern.compile("(##\\s*)*Package List:");

        private boolean inDataBlock = false;
        private final Set<String> installIdList = new TreeSet<>();
        private final StringBuilder productLines = new StringBuilder();
        ParserState state;

        private static class ServerState extends ParserState {
            @Override
            boolean extractData(String line) {
                Matcher matcher = patternServer.matcher(line);
                return matcher.find();
            }
        }

        private static class BlankLineState extends ParserState {
            @Override
            boolean extractData(String line) {
                return StringUtils.isBlank(line);
            }
        }

        private static class InstallCmdState extends ParserState {
            public InstallCmdState() {
                data = new TreeMap<>();
            }

            @Override
            boolean extractData(String line) {
                Matcher matcher = patternInstallCmd.matcher(line);
                if (matcher.find()) {
                    data.put("iid", matcher.group(1));
                    return true;
                }
                return false;
            }
        }

        PatchInstructionsState() {
            data = new HashMap<>();

            state = createStates();
        }

        @Override
        boolean extractData(String line) throws ParseException {
            Matcher matcherStart = patternStart.matcher(line);
            Matcher matcherEnd = patternEnd.matcher(line);
            // The end marker is checked first, so a "Package List:" line ends this state even if
            // no "Patch Instructions:" line came before it.
            if (matcherEnd.find()) {
                if (!installIdList.isEmpty()) {
                    data.put("packages", installIdList.stream().map(iid -> new AdvisoryDto.Package().setName(iid)).collect(Collectors.toSet()));
                }
                return true;
            }

            if (inDataBlock) {
                parse(line);
            } else if (matcherStart.find()) {
                inDataBlock = true;
                productLines.append(line);
            }

            return false;
        }

        private void parse(String line) throws ParseException {
            if (state.extractData(line)) {
                ParserState nextState = state.getNextState();
                if (nextState == null) {
                    // Only the final InstallCmdState has no next state, so these values are the
                    // iid it captured. A fresh chain is then built to look for the next product
                    // block.
                    for (Object value : state.getData().values()) {
                        installIdList.add((String)value);
                    }

                    state = createStates();
                } else {
                    state = nextState;
                }
            }
        }

        private ParserState createStates() {
            return new ServerState().setNextState(new BlankLineState().setNextState(new InstallCmdState().setNextState(null)));
        }
    }

    /**
     * Collects every whitespace-separated token from the "Cross-References:" line and the lines
     * after it, not only CVE ids, until a line starting "Affected Products:" or "CVSS scores:".
     * Lone "*" bullets are dropped, and the list is stored under CVE.
     */
    static class CrossReferencesState extends ParserState {
        private static final String patternStart = "Cross-References:";
        private static final String patternEndOption1 = "Affected Products:";
        private static final String patternEndOption2 = "CVSS scores:";

        private boolean inDataBlock = false;
        private final List<String> cveList = new LinkedList<>();
        private final StringBuilder cveLines = new StringBuilder();

        CrossReferencesState() {
            data = new HashMap<>();
        }

        @Override
        boolean extractData(String line) {
            if (line.startsWith(patternEndOption1) || line.startsWith(patternEndOption2)) {
                if (!cveList.isEmpty()) {
                    data.put("CVE", cveList);
                }
                return true;
            }
            if (inDataBlock) {
                cveLines.append(line);
                addCve(line);
            } else if (line.startsWith(patternStart)) {
                inDataBlock = true;
                cveLines.append(line);
                // Cuts the label off first, so "Cross-References:" is not itself taken as a token.
                addCve(line.substring(patternStart.length()));
            }

            return false;
        }

        private void addCve(String line) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                // For example, "  * ID-A   ID-B" gives the tokens ID-A and ID-B once the "*" is
                // skipped.
                String[] cveArray = trimmed.split("\\s+");
                for (String cve : cveArray) {
                    if (!"*".equals(cve)) {
                        cveList.add(cve);
                    }
                }
            }
        }
    }

    @Override
    protected ParserState getInitialState() {
        return new DateState();
    }

    @Override
    protected String getOs(Map<String, Object> advisoryData, Set<AdvisoryDto.Package> packages) {
        // Returns the comma-joined operatingSystem value, such as "SUSE 11.0", or null when no
        // supported product was found.
        return (String)advisoryData.get("operatingSystem");
    }

    @Override
    protected ParserState createStateLine(ParserState initialState) {
        return initialState
            .setNextState(new SubjectState()
            .setNextState(new AnnouncementIdState()
            .setNextState(new RatingState()
            .setNextState(new CrossReferencesState()
            .setNextState(new AffectedProductsState()
            .setNextState(new PatchInstructionsState()
            .setNextState(null)))))));
    }
}
