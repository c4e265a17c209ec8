package com.branovia.core.localization.services;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.helpers.MessageFormatter;

/**
 * Texts for the audit log and for users, from the bundle "messages" (messages.properties) with
 * {0}, {1}... filled from the arguments. A key missing from the bundle is used as the text itself;
 * such a text may mark its arguments with {}.
 */
public final class Messages {

    private static final String BUNDLE = "messages";

    private Messages() {
    }

    public static String message(String key, Object... args) {
        String pattern = lookup(key);
        if (pattern == null) {
            return MessageFormatter.arrayFormat(key, args).getMessage();
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, Locale.ENGLISH).format(args);
    }

    private static String lookup(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE, Locale.ENGLISH).getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
