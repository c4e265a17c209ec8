package com.branovia.patchgovernance.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmailUtil {

    private static final Logger logger = LoggerFactory.getLogger(EmailUtil.class);

    /**
     * Use Apache commons validator to validate email IDs.
     * <p>
     * Valid email IDs get returned in the result string.
     * Invalid email IDs are not returned in the result string.
     *
     * @param notifications semi-colon separated email IDs (the string may contain whitespaces before or after any email ID)
     * @return a string that contains semi-colon separated, valid email IDs
     */
    public static String validateEmails(String notifications) {

        // A null, empty or blank input gives null, while an input with no valid addresses gives an
        // empty string.
        if (StringUtils.isEmpty(notifications) || StringUtils.isBlank(notifications)) {

            return null;
        }

        // Empty segments, such as those from ";;" or a trailing ';', fail validation and are only
        // logged.
        String[] emails = notifications.split(";");
        EmailValidator validator = EmailValidator.getInstance();

        List<String> result = new ArrayList<>();

        for (String email : emails) {

            String trimmedEmail = email.trim();

            if (validator.isValid(trimmedEmail)) {

                result.add(trimmedEmail);

            } else {

                // Logs the untrimmed entry, so surrounding whitespace is visible.
                logger.error("User enter invalid email: " + email);
            }
        }

        return String.join(";", result);
    }

    /**
     * This private constructor makes sure that the utility class cannot be instantiated.
     */
    private EmailUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
