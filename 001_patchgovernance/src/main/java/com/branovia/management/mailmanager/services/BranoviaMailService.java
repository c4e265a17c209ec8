/*
 * Builds and sends MIME e-mails through Spring's JavaMailSender. The sender is fetched lazily from
 * an ObjectProvider, so the service starts even when no sender bean exists. Only createMimeMessage
 * and sending then fail, with IllegalStateException. A message without a From address gets the
 * configured sender before it is sent.
 */
package com.branovia.management.mailmanager.services;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

/** Sends the server's e-mails through the SMTP server configured by spring.mail.*. */
@Service
public class BranoviaMailService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ObjectProvider<JavaMailSender> mailSenderProvider;

    /**
     * This is parsed as an InternetAddress only at send time, so a malformed value fails there
     * with an AddressException, which is a MessagingException.
     */
    @Value("${mail.from:patch-governance@localhost}")
    private String from;

    public MimeMessage createMimeMessage() {
        return mailSender().createMimeMessage();
    }

    /** Sends the message, from the configured sender when it names none. */
    public void sendMailWithAttachment(MimeMessage message) throws MessagingException {
        if (message.getFrom() == null || message.getFrom().length == 0) {
            message.setFrom(new InternetAddress(from));
        }
        mailSender().send(message);
        // The count covers all recipient types. getAllRecipients returns null when the message has
        // none, and that case is logged as 0.
        logger.info("Mail '{}' sent to {} recipient(s)", message.getSubject(),
                message.getAllRecipients() == null ? 0 : message.getAllRecipients().length);
    }

    private JavaMailSender mailSender() {
        // This is looked up on every call, so a sender bean is picked up whenever one exists, and
        // its absence surfaces only when mail is actually used.
        JavaMailSender sender = mailSenderProvider.getIfAvailable();
        if (sender == null) {
            throw new IllegalStateException("No mail server configured (spring.mail.host)");
        }
        return sender;
    }
}
