/*
 * Checks that the running application answers the init-status route: a signed-in client gets 200
 * with ready set to true, and an anonymous client gets 401.
 */
package com.branovia.patchgovernance.execution;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.patchgovernance.test.IntegrationTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class ApplicationStartTest extends IntegrationTest {

    @Test
    void startsAndReportsInitializationStatus() {
        ResponseEntity<Map> response = rest().getForEntity("/experimental/patch-governance/init-status", Map.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).containsEntry("ready", true);
    }

    @Test
    void refusesCallsWithoutSignIn() {
        // The anonymous client sends no credentials, so the same route must be refused instead of
        // answered.
        ResponseEntity<String> response = anonymous.getForEntity("/experimental/patch-governance/init-status", String.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
