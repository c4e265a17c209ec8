/*
 * Maps free-text OS descriptions to OsName constants for subclasses that only name the rule
 * resource. normalizeName first checks for an exact constant name and only then consults the
 * rules. The rules are read from the resource when first needed and then cached in a volatile
 * field for the life of the instance. Double-checked locking makes concurrent first calls read the
 * file once.
 */
package com.branovia.os;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Normalizer driven by a JSON resource on the class path (named by the subclass): a list of
 * {"pattern": regex, "os": OsName constant} rules. A description is trimmed, a constant name is
 * taken as is, otherwise the first rule whose pattern is found in it (case ignored) decides.
 */
public abstract class AbstractOsPropertiesNormalizer implements OsPropertiesNormalizer {

    private volatile List<Rule> rules;

    protected abstract String getResourceName();

    @Override
    public OsName normalizeName(String osDescription) {
        // Null, empty or whitespace-only input gives UNKNOWN without loading the rules.
        if (osDescription == null || osDescription.isBlank()) {
            return OsName.UNKNOWN;
        }
        String text = osDescription.trim();
        // This check is case-sensitive and comes before the rules. "LINUX_DEBIAN_11" returns that
        // constant even when a rule would match, while "linux_debian_11" goes on to the rules.
        for (OsName os : OsName.values()) {
            if (os.name().equals(text)) {
                return os;
            }
        }
        // The order of the resource decides: the first rule found anywhere in the text wins, so
        // broader patterns placed earlier shadow narrower ones.
        for (Rule rule : getRules()) {
            if (rule.pattern.matcher(text).find()) {
                return rule.os;
            }
        }
        return OsName.UNKNOWN;
    }

    private List<Rule> getRules() {
        // The volatile field is read once here, and the lock is taken only while nothing has been
        // loaded.
        List<Rule> loaded = rules;
        if (loaded == null) {
            synchronized (this) {
                if (rules == null) {
                    rules = loadRules();
                }
                loaded = rules;
            }
        }
        return loaded;
    }

    private List<Rule> loadRules() {
        String resource = getResourceName();
        try (InputStream in = AbstractOsPropertiesNormalizer.class.getClassLoader().getResourceAsStream(resource)) {
            // A missing resource, or an entry with no pattern or with an os that is not an OsName
            // constant, throws from the first normalizeName call. rules then stays null, so the
            // next call tries to load again.
            if (in == null) {
                throw new IllegalStateException("OS mapping resource not found: " + resource);
            }
            List<Map<String, String>> entries = new ObjectMapper().readValue(in, new TypeReference<List<Map<String, String>>>() {});
            List<Rule> result = new ArrayList<>(entries.size());
            for (Map<String, String> entry : entries) {
                result.add(new Rule(Pattern.compile(entry.get("pattern"), Pattern.CASE_INSENSITIVE),
                        OsName.valueOf(entry.get("os"))));
            }
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read OS mapping resource " + resource, e);
        }
    }

    private static final class Rule {
        private final Pattern pattern;
        private final OsName os;

        private Rule(Pattern pattern, OsName os) {
            this.pattern = pattern;
            this.os = os;
        }
    }
}
