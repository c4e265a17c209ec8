/*
 * Publishes platform events about endpoints and discovery sources, then checks how patch
 * governance tables follow them: the PowerShell flag on pg_computer, the PENDING_REBOOT suspension
 * in pg_computer_suspension, and pg_wsus_server rows. The reboot handling is waited for with
 * await, while PowerShell and discovery-source changes are checked right after publishEvent
 * returns.
 */
package com.branovia.patchgovernance.endpoints;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.automation.tasks.entities.AutomationTaskType;
import com.branovia.event.DiscoverySourceChangeEvent;
import com.branovia.event.EndpointRebootEvent;
import com.branovia.event.EventType;
import com.branovia.event.PowerShellSupportEvent;
import com.branovia.model.DiscoverySource;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.SuspensionAction;
import com.branovia.patchgovernance.entities.SuspensionReason;
import com.branovia.patchgovernance.entities.SuspensionType;
import com.branovia.patchgovernance.execution.services.EndpointRebootEventListener;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.util.AopTestUtils;

/** Platform events about endpoints and discovery sources that patch governance follows. */
class EndpointEventListenersTest extends EndpointsTestBase {

    @Autowired private ApplicationEventPublisher publisher;
    /**
     * The injected bean is a Spring proxy; rebootEventsLeaveAUserSuspensionAlone unwraps it to
     * call the listener directly.
     */
    @Autowired private EndpointRebootEventListener rebootListener;
    @Autowired private EntityManager em;

    /**
     * Returns the first suspension reason of the computer, or null when it has no suspension row;
     * null is what "no suspension" means in these tests.
     */
    private String suspensionReason(long computer) {
        List<String> reasons = jdbc.queryForList("select reason from pg_computer_suspension where computer_id = ?", String.class, computer);
        return reasons.isEmpty() ? null : reasons.get(0);
    }

    @Test
    void powerShellSupportFollowsTheEndpointsEvents() {
        long endpoint = endpoint(unique("ps"), "WINDOWS", "ALL_WINDOWS", false, null);
        long computer = computerOf(endpoint);

        // ADD marks the computer as supporting the PowerShell version; the DELETE below clears the
        // mark.
        publisher.publishEvent(new PowerShellSupportEvent(this).setObject(endpointServerService.readNotSecured(endpoint)).setType(EventType.ADD));
        assertThat(count("pg_computer where id = ? and power_shell_version_supported", computer)).isOne();

        publisher.publishEvent(new PowerShellSupportEvent(this).setObject(endpointServerService.readNotSecured(endpoint)).setType(EventType.DELETE));
        assertThat(count("pg_computer where id = ? and not power_shell_version_supported", computer)).isOne();
    }

    @Test
    void pendingRebootSuspendsTheComputerUntilTheRebootIsDone() {
        long endpoint = endpoint(unique("rb"), "WINDOWS", "ALL_WINDOWS", false, null);
        long computer = computerOf(endpoint);

        // A reboot ADD with a CMD task type suspends the computer with the PENDING_REBOOT reason.
        publisher.publishEvent(new EndpointRebootEvent(this).setTaskType(AutomationTaskType.CMD)
                .setObject(endpointServerService.readNotSecured(endpoint)).setType(EventType.ADD));
        await("the reboot suspension", () -> "PENDING_REBOOT".equals(suspensionReason(computer)));
        Timestamp[] span = jdbc.queryForObject("select from_date, to_date from pg_computer_suspension where computer_id = ?",
                (rs, i) -> new Timestamp[] {rs.getTimestamp(1), rs.getTimestamp(2)}, computer);
        // The suspension spans 4320 minutes, that is 72 hours: 4320 × 60,000 = 259,200,000 ms
        // between from_date and to_date.
        assertThat(span[1].getTime() - span[0].getTime()).isEqualTo(4320L * 60_000);

        // The DELETE event marks the reboot as done and removes the suspension row.
        publisher.publishEvent(new EndpointRebootEvent(this).setObject(endpointServerService.readNotSecured(endpoint)).setType(EventType.DELETE));
        await("the lifted suspension", () -> suspensionReason(computer) == null);
    }

    @Test
    void rebootEventsLeaveAUserSuspensionAlone() {
        long endpoint = endpoint(unique("rb"), "WINDOWS", "ALL_WINDOWS", false, null);
        long computer = computerOf(endpoint);
        // A user suspension running from now for one hour (3,600,000 ms).
        computerService.updateSuspensionWindowToComputers(new ComputerSuspension().setAction(SuspensionAction.SUSPEND)
                .setReason(SuspensionReason.USER_SUSPENSION).setType(SuspensionType.BETWEEN_DATES)
                .setFromDate(new Date()).setToDate(new Date(System.currentTimeMillis() + 3_600_000)), computerService.readById(List.of(computer)));
        // Calling the object behind the proxy handles each event on this thread, so the check at
        // the end needs no waiting.
        EndpointRebootEventListener listener = AopTestUtils.getTargetObject(rebootListener);

        // Both an ADD and a DELETE are sent, so neither adding a reboot suspension nor lifting one
        // may touch the user's suspension.
        listener.onRebootEvent((EndpointRebootEvent) new EndpointRebootEvent(this).setObject(endpointServerService.readNotSecured(endpoint)).setType(EventType.ADD));
        listener.onRebootEvent((EndpointRebootEvent) new EndpointRebootEvent(this).setObject(endpointServerService.readNotSecured(endpoint)).setType(EventType.DELETE));

        // The user's reason is still the only one; no PENDING_REBOOT suspension replaced it.
        assertThat(suspensionReason(computer)).isEqualTo("USER_SUSPENSION");
    }

    @Test
    void wsusDiscoverySourceGetsAWsusServerWhileItExists() {
        long wsusMachine = endpoint(unique("wsus"), "WINDOWS", "ALL_WINDOWS", false, null);
        // A WSUS discovery source whose endpoint_server_id points at the WSUS machine's endpoint.
        long source = discoverySource("WSUS", wsusMachine);
        DiscoverySource discoverySource = em.find(DiscoverySource.class, source);

        // ADD creates a pg_wsus_server row linking the source to that endpoint.
        publisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(discoverySource).setType(EventType.ADD));
        assertThat(count("pg_wsus_server where discovery_source_id = ? and endpoint_server_id = ?", source, wsusMachine)).isOne();

        // DELETE removes every pg_wsus_server row of the source.
        publisher.publishEvent(new DiscoverySourceChangeEvent(this).setObject(discoverySource).setType(EventType.DELETE));
        assertThat(count("pg_wsus_server where discovery_source_id = ?", source)).isZero();
    }
}
