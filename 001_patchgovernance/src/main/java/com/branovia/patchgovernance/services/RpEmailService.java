/*
 * Emails a remediation plan's compliance report as a PDF when the plan is activated, completed or
 * canceled. Each public method runs asynchronously as the system user. It builds the recipients
 * from the plan's notification settings, plus the global list from settings when flagged, and
 * hands them to sendRp. sendRp fills the report data and parameters, renders them through the
 * RP-compliance layout into an in-memory PDF, and mails it with an HTML body and a subject built
 * from the plan's name and id.
 */
package com.branovia.patchgovernance.services;

import com.branovia.event.AsyncContext;
import com.branovia.management.mailmanager.services.BranoviaMailService;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.reports.pdf.ReportPdfBuilder;
import com.branovia.utils.EmailValidatorUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RpEmailService {
  private Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private ReportPdfBuilder reportPdfBuilder;

  @Autowired
  private BranoviaMailService branoviaMailService;

  @Autowired
  @Lazy
  private RpFullComplianceReportService rpFullComplianceReportService;

  @Autowired
  private EmailValidatorUtils emailValidatorUtils;

  @Autowired
  private SettingsService settingsService;

  @Autowired
  private AsyncContext asyncContext;


  @Async
  @Transactional
  public void sendCompletedRp(RemediationPlan remediationPlan) {
    asyncContext.runAsSystemUser(() -> {
      sendRp(remediationPlan, "Completed summary Report", getRecipients(remediationPlan.getNotification().getCompletionNotificationFromSetup(),
          remediationPlan.getNotification().getCompletionNotificationEmails()));
    });
  }

  @Async
  @Transactional
  public void sendActivatedRp(RemediationPlan remediationPlan) {
    asyncContext.runAsSystemUser(() -> {
      sendRp(remediationPlan, "Activation summary Report", getRecipients(remediationPlan.getNotification().getActivationNotificationFromSetup(),
          remediationPlan.getNotification().getActivationNotificationEmails()));
    });
  }

  @Async
  @Transactional
  public void sendCanceledRp(RemediationPlan remediationPlan) {
    asyncContext.runAsSystemUser(() -> {
      sendRp(remediationPlan, "Cancellation summary Report", getRecipients(remediationPlan.getNotification().getCancellationNotificationFromSetup(),
          remediationPlan.getNotification().getCancellationNotificationEmails()));
    });
  }

  private String[] getRecipients(boolean shouldTakeFromSetup, String emailRecipients) {
    String resultList = emailRecipients != null ? emailRecipients : "";
    if(shouldTakeFromSetup) {
      String emailsListFromSetup = settingsService.getSProperties().getRawLogEmailsList();
      if (emailsListFromSetup != null && !emailsListFromSetup.isEmpty()) {
        resultList = resultList.isEmpty() ?
                emailsListFromSetup : String.format("%s;%s", emailsListFromSetup, resultList);
      }
    }
    String[] recipients = emailValidatorUtils.convertEmailsToArray(resultList);
    return recipients;
  }

  private void sendRp(RemediationPlan remediationPlan, String title, String[] recipients) {
    try {
      Map<String,Object> parameters = new HashMap<>();
      // This call fills parameters, so it must run before the PDF is built from them.
      Collection<RpComplianceBeanCollectionDs.RpCompliance> comp = rpFullComplianceReportService.populateComplianceReport(remediationPlan, parameters);
      // Loaded from the classpath; ClassLoader.getResourceAsStream returns null when the resource
      // is absent.
      InputStream layoutFile = getClass().getClassLoader().getResourceAsStream("jrxml/RP-compliance.jrxml");
      // Each send builds its own PDF in memory and attaches it under the name report.pdf.
      ByteArrayOutputStream pdf = new ByteArrayOutputStream();
      reportPdfBuilder.buildToOutputStream(comp, parameters, layoutFile, pdf);
      String body = rpFullComplianceReportService.getRpInfoEmailBody(remediationPlan);
      MimeMessage message = branoviaMailService.createMimeMessage();
      // The true flag makes the message multipart, which the attachment below needs.
      MimeMessageHelper helper = new MimeMessageHelper(message, true);
      helper.addAttachment("report.pdf", new ByteArrayResource(pdf.toByteArray()));

      helper.setTo(recipients);
      // For a plan named Weekly with id 42 that has completed, the subject ends "Remediation Plan
      // Weekly - 42 - Completed summary Report".
      helper.setSubject(String.format("JetPatch - Remediation Plan %s - %s - %s",
          remediationPlan.getName(), remediationPlan.getId().toString(), title));
      // The true flag sends the body as HTML.
      helper.setText(body, true);

      branoviaMailService.sendMailWithAttachment(message);
    } catch (Exception e) {
      logger.error("Error while creating and sending RP by email: ", e);
    }
  }

}
