package com.branovia.patchgovernance.execution;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ApplicationStartTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    void startsAndReportsInitializationStatus() {
        ResponseEntity<Map> response = restTemplate.withBasicAuth("admin", "admin")
                .getForEntity("/experimental/patch-governance/init-status", Map.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody()).containsEntry("ready", true);
    }

    @Test
    void refusesCallsWithoutSignIn() {
        ResponseEntity<String> response = restTemplate.getForEntity("/experimental/patch-governance/init-status", String.class);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
