/*
 * Parses advisory text line by line through a linked chain of ParserState objects that subclasses
 * build with createStateLine. parse offers each line to the current state, and a state that
 * accepts a line hands control to the next one. When the chain runs out, the data maps of all its
 * states are merged and turned into an AdvisoryDto for the consumer. A fresh chain is built for
 * each advisory. A separate initial state checks rejected lines, so an advisory that starts before
 * the previous one finished resets the chain.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.dtos.AdvisoryDto;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractAdvisoryParser implements AdvisoryParser {
    private static final Logger log = LoggerFactory.getLogger(AbstractAdvisoryParser.class);

    /**
     * Keys into the per-state data maps; populateAdvisoryData reads them from the merged map, so
     * subclass states must store values under these keys with matching types, such as a Set of
     * packages and a List of CVE ids.
     */
    protected static final String UPDATE_ID_KEY = "updateId";
    protected static final String OS_KEY = "operatingSystem";
    protected static final String PRODUCT_KEY = "product";
    protected static final String CATEGORY_KEY = "category";
    protected static final String SEVERITY_KEY = "severity";
    protected static final String CREATION_TIME_KEY = "creationTime";
    protected static final String TITLE_KEY = "title";
    protected static final String PACKAGE_LIST_KEY = "packages";
    protected static final String SINGLE_PACKAGE_NAME = "singlePackageName";
    protected static final String CVE_KEY = "CVE";
    protected static final String UNSPECIFIED = "Unspecified";

    /**
     * One step of the parsing chain: extractData returns true when the step is done, letting parse
     * move to nextState, and false to stay on this step; data holds what the step collected and
     * stays null if it collected nothing.
     */
    static class ParserState {
        private ParserState nextState;
        private ParserState previousState;

        protected Map<String, Object> data = null;

        /**
         * The default accepts any line and stores nothing, so a plain ParserState passes control
         * on after a single line.
         */
        boolean extractData(String line) throws ParseException, VersionAnnouncementException, SkipException {
            return true;
        }

        ParserState setNextState(ParserState nextState) {
            this.nextState = nextState;
            return this;
        }

        ParserState getNextState() {
            return nextState;
        }

        public ParserState setPreviousState(ParserState previousState) {
            this.previousState = previousState;
            return this;
        }

        public ParserState getPreviousState() {
            return previousState;
        }

        Map<String, Object> getData() {
            return data;
        }
    }

    /**
     * Thrown from extractData to abort the current item; parse rebuilds the chain and passes the
     * exception, with its possibly null version and creation time, to
     * handleVersionAnnouncementException.
     */
    static class VersionAnnouncementException extends RuntimeException {
        private final String version;
        private final String creationTime;

        VersionAnnouncementException(@Nullable String version, @Nullable String creationTime) {
            this.version = version;
            this.creationTime = creationTime;
        }
        public String getCreationTime() {
            return creationTime;
        }

        public String getVersion() {
            return version;
        }
    }

    /**
     * Thrown from extractData to drop the current item without logging; parse just starts a fresh
     * chain.
     */
    static class SkipException extends RuntimeException {
    }

    @Override
    public void parse(List<String> content, Consumer<AdvisoryDto> consumer) {
        // stateLine stays at the head of the chain so its data can be merged, while state walks
        // along it; nextInitialState is a separate instance that only checks whether a rejected
        // line opens a new advisory.
        ParserState stateLine = createStateLine(getInitialState());
        ParserState state = stateLine;
        ParserState nextInitialState = getInitialState();
        String prevLine = null;
        for (String line : content) {
            try {
                // the current state also gets a look at the line the previous state accepted
                if (prevLine != null) {
                    if (state.extractData(prevLine)) {
                        state = state.getNextState();
                    }
                    // The chain can also finish on the replayed line; the advisory is then emitted
                    // before the current line is offered to the new chain.
                    if (state == null) {
                        AdvisoryDto advisoryDto = populateAdvisoryData(stateLine);
                        if (advisoryDto != null) {
                            consumer.accept(advisoryDto);
                        }
                        stateLine = createStateLine(getInitialState());
                        state = stateLine;
                    }
                }
                if (state != null) {
                    if (state.extractData(line)) {
                        prevLine = line;
                        state = state.getNextState();
                    } else {
                        prevLine = null;
                        // The current state rejected the line but it matches an initial state, so
                        // the unfinished item is logged and abandoned; the matched instance heads
                        // the new chain and parsing resumes at its next state, because the initial
                        // step already consumed this line.
                        if (nextInitialState.extractData(line)) {
                            log.error("Next item found while the previous not finished: {}. Failed state: {}",
                                    unifyStateData(stateLine), state.getClass().getSimpleName());
                            stateLine = createStateLine(nextInitialState);
                            state = stateLine.getNextState();
                            nextInitialState = getInitialState();
                        }
                    }
                }
                // Chain exhausted: emit the advisory unless populateAdvisoryData returned null,
                // then start over; prevLine is cleared so the finished item's last line is not
                // replayed into the new chain.
                if (state == null) {
                    prevLine = null;
                    AdvisoryDto advisoryDto = populateAdvisoryData(stateLine);
                    if (advisoryDto != null) {
                        consumer.accept(advisoryDto);
                    }
                    stateLine = createStateLine(getInitialState());
                    state = stateLine;
                }
            } catch (ParseException e) {
                log.error("Advisory content exception occurred, skipping the item. ", e);
                prevLine = null;
                stateLine = createStateLine(getInitialState());
                state = stateLine;
            } catch (VersionAnnouncementException e) {
                prevLine = null;
                stateLine = createStateLine(getInitialState());
                state = stateLine;
                handleVersionAnnouncementException(e);
            } catch (SkipException e) {
                prevLine = null;
                stateLine = createStateLine(getInitialState());
                state = stateLine;
            }
        }
    }

    protected abstract ParserState getInitialState();

    /**
     * By default the announcement is ignored once parse has reset the chain.
     */
    protected void handleVersionAnnouncementException(VersionAnnouncementException e) {}

    /**
     * Returns null, so the advisory is dropped, when getOs yields no operating system for the
     * merged data.
     */
    private AdvisoryDto populateAdvisoryData(ParserState state) {
        Map<String, Object> advisoryData = unifyStateData(state);
        Set<AdvisoryDto.Package> packages = (Set<AdvisoryDto.Package>) advisoryData.get("packages");
        String os = getOs(advisoryData, packages);
        if (os == null) {
            return null;
        }
        // A single package name, when present, overwrites the name of every package in the set.
        if (advisoryData.get(SINGLE_PACKAGE_NAME) != null) {
            packages.forEach(pack -> pack.setName((String) advisoryData.get(SINGLE_PACKAGE_NAME)));
        }
        String product = (String) advisoryData.get(PRODUCT_KEY);
        String title = (String) advisoryData.get(TITLE_KEY);
        // Trims the title and collapses runs of whitespace; for example, the title "  Kernel
        // update " becomes "Kernel update".
        if (title != null && !title.isEmpty()) {
            title = title.trim().replaceAll("\\s+", " ");
        }
        // Without a product entry, the product list falls back to the operating system alone.
        return new AdvisoryDto()
                .setPackages(packages)
                .setCveList((List<String>) advisoryData.get(CVE_KEY))
                .setUpdateId((String) advisoryData.get(UPDATE_ID_KEY))
                .setTitle(title)
                .setOperationSystem(os)
                .setProduct(product == null ? List.of(os) : List.of(product))
                .setCategory((String) advisoryData.get(CATEGORY_KEY))
                .setSeverity((String) advisoryData.get(SEVERITY_KEY))
                .setCreationTime((String) advisoryData.get(CREATION_TIME_KEY));
    }

    protected abstract String getOs(Map<String, Object> advisoryData, Set<AdvisoryDto.Package> packages);

    /**
     * Walks from the given state to the end of the chain, so a later state overwrites an earlier
     * one on a duplicate key; states with null data add nothing.
     */
    private Map<String, Object> unifyStateData(ParserState state) {
        Map<String, Object> stateDataMap = new HashMap<>();
        while (state != null) {
            if (state.getData() != null) {
                stateDataMap.putAll(state.getData());
            }
            state = state.getNextState();
        }
        return stateDataMap;
    }

    /**
     * Must return a chain headed by the given state; parse relies on this when, after a mid-item
     * restart, it resumes at the head's next state.
     */
    abstract ParserState createStateLine(ParserState initialState);

    /**
     * Classifies by the third and fourth characters of the id: for example, "ABSA-1" gives "SA"
     * and so "security"; any other pair gives "unknown", and an id shorter than four characters
     * throws StringIndexOutOfBoundsException.
     */
    protected static String getCentOSCategory(String updateId) {
        switch (updateId.substring(2, 4)) {
            case "SA":
                return "security";
            case "BA":
                return "bugfix";
            case "EA":
                return "enhancement";
        }
        return "unknown";
    }

}
