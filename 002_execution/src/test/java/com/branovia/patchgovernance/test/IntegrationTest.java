package com.branovia.patchgovernance.test;

import com.branovia.patchgovernance.execution.PatchGovernanceApplication;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Base of the tests that run the real application on the test database (patchgov_test). All
 * subclasses share one application context; each test makes its own rows.
 */
@SpringBootTest(classes = PatchGovernanceApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class IntegrationTest {

    @Autowired
    protected TestRestTemplate anonymous;

    @Autowired
    protected JdbcTemplate jdbc;

    /** Signed in as the administrator of application.properties. */
    protected TestRestTemplate rest() {
        return anonymous.withBasicAuth("admin", "admin");
    }

    /** Next id of a table's sequence, for rows the tests insert with SQL. */
    protected long nextId(String table) {
        return jdbc.queryForObject("select nextval('" + table + "_seq')", Long.class);
    }
}
