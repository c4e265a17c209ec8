package com.branovia.utils;

import java.util.Arrays;

import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

// Turns a list of e-mail addresses typed by users into valid recipients.
@Component
public class EmailValidatorUtils {

    private static final Logger logger = LoggerFactory.getLogger(EmailValidatorUtils.class);

    /**
     * Splits on ';', ',' and white space, drops blanks, duplicates and invalid addresses (logged);
     * null gives an empty array.
     */
    public String[] convertEmailsToArray(String emails) {
        if (emails == null) {
            return new String[0];
        }
        EmailValidator validator = EmailValidator.getInstance(true); // local hosts allowed (user@localhost)
        return Arrays.stream(emails.split("[;,\\s]+"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .filter(s -> {
                    boolean valid = validator.isValid(s);
                    if (!valid) {
                        logger.warn("Skipping invalid e-mail address '{}'", s);
                    }
                    return valid;
                })
                .distinct()
                .toArray(String[]::new);
    }
}
