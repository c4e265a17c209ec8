/*
 * Integration tests cover plan sequences, automatic plan rules, patch filters and the mails sent
 * when plans are activated or cancelled. setUp builds one group with one Linux computer and a
 * CRITICAL update recorded against it. Tests reach the program through REST calls made by
 * PlansTestData; where a job would act, they call services directly as the system user inside a
 * transaction. Mail tests point the shared JavaMailSenderImpl at a fresh SmtpStandIn for the
 * length of the work, then read the raw messages it captured, and put the previous port back
 * afterwards.
 */
package com.branovia.patchgovernance.plans;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.event.AsyncContext;
import com.branovia.patchgovernance.services.ComplianceReportService;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.patchgovernance.services.SequencePlanService;
import com.branovia.patchgovernance.test.IntegrationTest;
import com.branovia.stubs.itsm.StandInTicketingProvider;

import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.support.TransactionTemplate;

class SequencesAndRulesTest extends IntegrationTest {

    @Autowired
    private SequencePlanService sequencePlanService;

    @Autowired
    private RemediationService remediationService;

    @Autowired
    private ComplianceReportService complianceReportService;

    @Autowired
    private TransactionTemplate tx;

    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    private JavaMailSenderImpl mailSender;

    @Autowired
    private StandInTicketingProvider ticketing;

    private PlansTestData data;
    private long[] group;
    private long computer;
    private long update;

    @BeforeEach
    void setUp() {
        data = new PlansTestData(jdbc, rest(), this::nextId);
        group = data.group("g");
        computer = data.computer(group[1], "c1", "LINUX_UBUNTU_22_04", "LINUX");
        update = data.update("USN-9", "CRITICAL", "LINUX_UBUNTU_22_04", computer);
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so service calls can be passed as
     * lambdas.
     */
    private interface Work {
        void run() throws Exception;
    }

    /** Runs the work as the system user in a transaction, as the program's jobs do. */
    private void asSystemUser(Work work) {
        // The transaction callback can't throw checked exceptions, so they are wrapped in
        // IllegalStateException. As a runtime exception it makes TransactionTemplate roll back and
        // the test fail.
        asyncContext.runAsSystemUser(() -> tx.executeWithoutResult(s -> {
            try {
                work.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    /**
     * Builds a two-step sequence and returns its id. The first plan is approved automatically and
     * the second needs manual approval. Both steps use ACTIONS criteria with zero thresholds.
     */
    private long sequence(long first, long second) {
        return ((Number) data.send(HttpMethod.POST, "sequences", Map.of("name", data.tag + "seq", "sequence", List.of(
                Map.of("rpId", first, "order", 0, "approval", "AUTOMATIC", "criteriaType", "ACTIONS", "actionsOrDevices", 0, "compliance", 0),
                Map.of("rpId", second, "order", 1, "approval", "MANUAL", "criteriaType", "ACTIONS", "actionsOrDevices", 0, "compliance", 0))))
                .getBody().get("id")).longValue();
    }

    @Test
    void activatesSequenceAndCancelsItWithItsCurrentPlan() {
        long first = data.newPlan("a", new long[]{update}, group[0]);
        long seq = sequence(first, data.newPlan("b", new long[]{update}, group[0]));

        // Activating the sequence activates its first step, which the read-back shows as the
        // current plan in PENDING.
        data.send(HttpMethod.PATCH, "sequences/" + seq + "/activate", null);
        Map<?, ?> active = rest().getForObject(PlansTestData.BASE + "sequences/" + seq, Map.class);
        assertThat(active.get("sequenceStatus")).isEqualTo("ACTIVE");
        assertThat(active.get("currentRpStatus")).isEqualTo("PENDING");

        // With onCompletion=false, the test expects the cancellation to take effect at once and
        // reach the current plan too.
        data.send(HttpMethod.PATCH, "sequences/" + seq + "/cancel?onCompletion=false", null);
        assertThat(rest().getForObject(PlansTestData.BASE + "sequences/" + seq, Map.class).get("sequenceStatus")).isEqualTo("CANCELLED");
        assertThat(data.status(first)).isEqualTo("CANCELLED");
    }

    @Test
    void completedPlanHandsTheSequenceOverToTheNextOneForManualApproval() {
        long first = data.newPlan("a", new long[]{update}, group[0]);
        long second = data.newPlan("b", new long[]{update}, group[0]);
        long seq = sequence(first, second);
        data.send(HttpMethod.PATCH, "sequences/" + seq + "/activate", null);
        // What the execution of the first plan leaves behind: the plan completed, its update installed.
        jdbc.update("update pg_remediation_plan set status = 'COMPLETED' where id = ?", first);
        jdbc.update("update pg_computer_update_status set status = 'INSTALLED' where computer_id = ?", computer);

        // As the execution job does when a plan completes.
        asSystemUser(() -> sequencePlanService.checkAndActivateNextPlanIfNeeded(remediationService.read(first)));
        // The second step was set to MANUAL approval, so handing over stops at
        // PENDING_MANUAL_APPROVAL.
        assertThat(data.status(second)).isEqualTo("PENDING_MANUAL_APPROVAL");

        // Approving the current step moves the waiting plan on to PENDING.
        assertThat(data.send(HttpMethod.PATCH, "sequences/" + seq + "/approve-current", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(data.status(second)).isEqualTo("PENDING");
    }

    /**
     * Saves a patch filter under the tagged name and returns the id from the response.
     */
    private long patchFilter(String filters) {
        return ((Number) data.send(HttpMethod.POST, "patch-filters", Map.of("name", data.tag + "pf", "filters", filters))
                .getBody().get("id")).longValue();
    }

    /**
     * Builds an enabled, auto-activating rule over the filter, using the default ALL_LINUX
     * workflow, with a one-off 60-minute UTC slot at startTime (epoch millis). It is copied into a
     * HashMap because Map.of results can't be changed, and this method and its callers add
     * entries.
     */
    private Map<String, Object> rule(long filterId, long startTime) {
        Map<String, Object> rule = new HashMap<>(Map.of("name", data.tag + "rule", "patchFilter", Map.of("id", filterId),
                "enabled", true, "autoActivate", true, "workflowIds", List.of(data.defaultWorkflow("ALL_LINUX")),
                "scheduleEntry", Map.of("type", "RP_RULE", "repeatType", "once", "startTime", startTime, "duration", 60, "timeZone", "UTC")));
        rule.put("sendActivationNotifications", true);
        rule.put("activationNotificationsRecipients", "ops@example.com");
        return rule;
    }

    private interface MailWork {
        void run(SmtpStandIn smtp) throws Exception;
    }

    /** Runs the work with the program's mail going to a fresh SMTP stand-in. */
    private void withSmtp(MailWork work) throws Exception {
        // The sender is shared by the whole context, so its port is kept and restored in finally
        // even when the work fails.
        int port = mailSender.getPort();
        try (SmtpStandIn smtp = new SmtpStandIn()) {
            mailSender.setPort(smtp.port());
            work.run(smtp);
        } finally {
            mailSender.setPort(port);
        }
    }

    /** The page text of the report.pdf attached to a raw mail (its content streams, inflated). */
    private static String attachedPdfText(String mail) {
        // Jumps to the attachment part named report.pdf; its base64 body starts after the blank
        // line that ends the part headers.
        String part = mail.substring(mail.indexOf("filename=report.pdf"));
        part = part.substring(part.indexOf("\n\n") + 2);
        // The base64 runs up to the next boundary line; the MIME decoder skips the line breaks
        // inside it.
        byte[] pdf = Base64.getMimeDecoder().decode(part.substring(0, part.indexOf("\n--")));
        // ISO-8859-1 maps every byte to one char, so offsets found in raw are also offsets into
        // pdf.
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder();
        // Each '>>stream\n' marks a content stream, whose deflated data starts 9 bytes later, the
        // marker's length.
        for (int at = raw.indexOf(">>stream\n"); at >= 0; at = raw.indexOf(">>stream\n", at + 1)) {
            Inflater inflater = new Inflater();
            inflater.setInput(pdf, at + 9, pdf.length - at - 9);
            // One inflate call fills at most 65536 bytes, so at most that much of each stream
            // reaches the text.
            byte[] out = new byte[1 << 16];
            try {
                text.append(new String(out, 0, inflater.inflate(out), StandardCharsets.ISO_8859_1));
            } catch (DataFormatException e) {
                throw new IllegalStateException(e);
            }
        }
        return text.toString();
    }

    @Test
    void cancellingAPendingPlanMailsItsRecipientsOnce() throws Exception {
        long id = data.newPlan("c", new long[]{update}, group[0]);
        // The body turns on cancellation mails to one recipient; the PUT saves that before
        // activation.
        Map<String, Object> body = data.planBody("c", "PENDING_CONFIGURATION", group[0]);
        body.putAll(Map.of("sendCancellationNotification", true, "cancellationNotificationEmails", "ops@example.com"));
        data.send(HttpMethod.PUT, "remediation-plans/" + id, body);
        data.send(HttpMethod.PATCH, "remediation-plans/" + id + "/activate", null);
        // The execution job stores the compliance report of an active plan, which the mails read.
        asSystemUser(() -> complianceReportService.calculateRemediationPlanCompliance(remediationService.read(id)));
        withSmtp(smtp -> {
            // Sending the saved body back with a CANCELLED kanban status cancels the pending plan.
            body.put("kanbanStatus", "CANCELLED");
            data.send(HttpMethod.PUT, "remediation-plans/" + id, body);

            await("the cancellation mail", () -> !smtp.messages.isEmpty());
            // The pause gives a second mail time to arrive, so the single-message check can catch
            // duplicates.
            Thread.sleep(2000);
            assertThat(smtp.messages).hasSize(1);
            // Folded header lines are joined first, so the subject can be matched as one string.
            assertThat(smtp.messages.get(0).replaceAll("\n(?=[ \t])", "")).contains("Cancellation summary Report");
        });
    }

    @Test
    void plansActivatedTogetherEachMailTheirOwnReport() throws Exception {
        // Plan id to tagged name, used to match each captured mail to its plan.
        Map<Long, String> names = new HashMap<>();
        for (String name : List.of("p1", "p2")) {
            long id = data.newPlan(name, new long[]{update}, group[0]);
            Map<String, Object> body = data.planBody(name, "PENDING_CONFIGURATION", group[0]);
            body.putAll(Map.of("sendActivationNotifications", true, "activationNotificationsRecipients", "ops@example.com"));
            data.send(HttpMethod.PUT, "remediation-plans/" + id, body);
            names.put(id, data.tag + name);
        }
        withSmtp(smtp -> {
            // Both activations run concurrently; each mail must still carry its own plan's report.
            names.keySet().parallelStream().forEach(id -> data.send(HttpMethod.PATCH, "remediation-plans/" + id + "/activate", null));

            await("the activation mails", () -> smtp.messages.size() == 2);
            for (String mail : smtp.messages) {
                String subject = mail.replaceAll("\n(?=[ \t])", "");
                // The mail's unfolded text must name one of the plans, or orElseThrow fails the
                // test.
                String name = names.values().stream().filter(subject::contains).findFirst().orElseThrow();
                // In a PDF string literal, a parenthesis is escaped with a backslash. A title
                // "name (#…" therefore shows as "(name \(#" in the inflated page text.
                assertThat(attachedPdfText(mail)).contains("(" + name + " \\(#");
            }
        });
    }

    @Test
    void ruleJobCreatesActivatesAndMailsAPlanFromItsPatchFilter() throws Exception {
        // Filter matching CRITICAL updates in the fixture group, which the setUp update satisfies.
        long filterId = patchFilter("{\"$and\":[{\"severity\":{\"$in\":[\"CRITICAL\"]}},{\"groupId\":{\"$in\":[" + group[1] + "]}}]}");
        withSmtp(smtp -> {
            // The slot must fall before the next full minute, the job's cut-off.
            while (LocalTime.now().getSecond() > 50) {
                Thread.sleep(500);
            }
            // Saving a rule with a new schedule runs the job, which takes the rule as its slot is due.
            long ruleId = ((Number) data.send(HttpMethod.POST, "auto-rp-rules", rule(filterId, System.currentTimeMillis() + 2000))
                    .getBody().get("id")).longValue();

            // Only a plan the rule created and activated counts; PENDING is the status activation
            // leaves.
            String plans = "select id from pg_remediation_plan where auto_rp_rule_id = ? and status = 'PENDING'";
            // Both the plan and the mail arrive after the request returns, so both are polled.
            await("the rule's plan and its mail", () -> !jdbc.queryForList(plans, Long.class, ruleId).isEmpty() && !smtp.messages.isEmpty());
            long planId = jdbc.queryForObject(plans, Long.class, ruleId);
            assertThat(jdbc.queryForList("select update_id from pg_update_rp_status where remediation_plan_id = ?", Long.class, planId))
                    .containsExactly(update);
            // A single activation must send exactly one mail.
            assertThat(smtp.messages).hasSize(1);
            // Long header lines come folded.
            assertThat(smtp.messages.get(0).replaceAll("\n(?=[ \t])", "")).contains(data.tag + "rule Auto Generated - " + planId + " - Activation summary Report")
                    .contains("application/pdf");
        });
    }

    @Test
    void ruleOnASeverityOnlyFilterPlansEveryGroupThatMissesItsUpdates() {
        // A second group with its own computer and a CRITICAL update, so a severity-only filter
        // matches in two groups.
        long[] other = data.group("g2");
        data.update("USN-10", "CRITICAL", "LINUX_UBUNTU_22_04", data.computer(other[1], "c2", "LINUX_UBUNTU_22_04", "LINUX"));
        // The slot is a day ahead (86,400,000 ms), so the schedule itself does not fire during the
        // test.
        Map<String, Object> rule = rule(patchFilter("{\"$and\":[{\"severity\":{\"$in\":[\"CRITICAL\"]}}]}"), System.currentTimeMillis() + 86_400_000L);
        // createNow asks for a plan right away, and with autoActivate off it is left unactivated;
        // the response carries its id as planId.
        rule.put("createNow", true);
        rule.put("autoActivate", false);

        Object planId = data.send(HttpMethod.POST, "auto-rp-rules", rule).getBody().get("planId");

        assertThat(planId).isNotNull();
        List<?> steps = (List<?>) ((Map<?, ?>) data.plan(((Number) planId).longValue()).get("remediationCycle")).get("cycleSteps");
        // The steps hold group ids from index 0 of each pair: one step for each group with a
        // missing matching update.
        assertThat(steps).extracting(step -> ((Number) ((Map<?, ?>) step).get("computerGroupId")).longValue()).contains(group[0], other[0]);
    }

    @Test
    void aTakenPatchFilterOrRuleNameIsRefusedAndNotStored() {
        long filterId = patchFilter("{\"$and\":[{\"groupId\":{\"$in\":[" + group[1] + "]}}]}");
        // The second filter reuses the tagged name; the request must fail and the stored count
        // stays at one.
        assertThat(data.send(HttpMethod.POST, "patch-filters", Map.of("name", data.tag + "pf", "filters", "{}")).getStatusCode().isError()).isTrue();
        assertThat(jdbc.queryForObject("select count(*) from pg_patch_filter where name = ?", Integer.class, data.tag + "pf")).isOne();

        data.send(HttpMethod.POST, "auto-rp-rules", rule(filterId, System.currentTimeMillis() + 86_400_000L));
        // The same rule posted twice: the repeat is refused and only the first row is kept.
        assertThat(data.send(HttpMethod.POST, "auto-rp-rules", rule(filterId, System.currentTimeMillis() + 86_400_000L)).getStatusCode().isError()).isTrue();
        assertThat(jdbc.queryForObject("select count(*) from pg_auto_rp_rule where name = ?", Integer.class, data.tag + "rule")).isOne();
    }

    @Test
    void brokenPatchFilterIsReportedAndDisablesItsRules() {
        // A filter with an unknown severity and an unknown field is rejected with a server error.
        assertThat(data.send(HttpMethod.POST, "patch-filters", Map.of("name", data.tag + "bad",
                "filters", "{\"$and\":[{\"severity\":{\"$in\":[\"SEVERE\"]}},{\"colour\":{\"$eq\":1}}]}")).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

        long filterId = patchFilter("{\"$and\":[{\"groupId\":{\"$in\":[" + group[1] + "]}}]}");
        long ruleId = ((Number) data.send(HttpMethod.POST, "auto-rp-rules", rule(filterId, System.currentTimeMillis() + 86_400_000L))
                .getBody().get("id")).longValue();
        // The platform removes the smart group the filter names.
        jdbc.update("delete from pg_computer_to_group where group_id = ?", group[1]);
        jdbc.update("delete from pg_computer_group where id = ?", group[1]);

        // Validation reports errors for the filter, and the rule that uses it is left disabled.
        Map<?, ?> filter = rest().getForObject(PlansTestData.BASE + "patch-filters/validation/" + filterId, Map.class);

        assertThat(filter.get("errors").toString()).contains("Computer groups with the following IDs do not exist: " + group[1]);
        assertThat(jdbc.queryForObject("select enabled from pg_auto_rp_rule where id = ?", Boolean.class, ruleId)).isFalse();
    }

    @Test
    void aRuleOrPlanSentBackAsReadKeepsItsItsmTemplate() {
        // The ticketing provider is given a template mapping from a display name to a tagged id,
        // which saving resolves into the stored id.
        ReflectionTestUtils.setField(ticketing, "templates", "Standard change=" + data.tag + "sys");
        try {
            Map<String, Object> rule = rule(patchFilter("{}"), System.currentTimeMillis() + 86_400_000L);
            rule.put("itsmTemplate", "Standard change");
            long ruleId = ((Number) data.send(HttpMethod.POST, "auto-rp-rules", rule).getBody().get("id")).longValue();
            long planId = ((Number) data.send(HttpMethod.POST, "remediation-plans", Map.of("name", data.tag + "p", "itsmTemplate", "Standard change"))
                    .getBody().get("id")).longValue();

            Map<?, ?> readRule = rest().getForObject(PlansTestData.BASE + "auto-rp-rules/" + ruleId, Map.class);
            // The rule read back is sent unchanged; its template name must survive the round trip.
            assertThat(data.send(HttpMethod.PUT, "auto-rp-rules/" + ruleId, readRule).getBody().get("itsmTemplate")).isEqualTo("Standard change");
            assertThat(data.send(HttpMethod.PUT, "remediation-plans/" + planId, data.plan(planId)).getBody().get("itsmTemplate")).isEqualTo("Standard change");
            // Both rows must store the id the mapping resolves to, not the display name.
            assertThat(jdbc.queryForList("select itsm_template_sys_id from pg_auto_rp_rule where id = ? union all"
                    + " select itsm_template_sys_id from pg_remediation_plan where id = ?", String.class, ruleId, planId))
                    .containsExactly(data.tag + "sys", data.tag + "sys");
        } finally {
            // Set back in finally, so a failing assertion does not leave this test's mapping in
            // place for later tests.
            ReflectionTestUtils.setField(ticketing, "templates", "");
        }
    }
}
