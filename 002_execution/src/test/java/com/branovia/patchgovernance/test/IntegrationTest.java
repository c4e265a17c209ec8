package com.branovia.patchgovernance.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

import com.branovia.patchgovernance.execution.PatchGovernanceApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/**
 * Base of the tests that run the real application on the test database (patchgov_test). All
 * subclasses share one application context; each test class starts on tables emptied of what
 * other classes made (the rows the program makes at start stay), since the jobs work on all rows.
 */
@SpringBootTest(classes = PatchGovernanceApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class IntegrationTest {

    // before the context: the program reads the stand-in's port and trusts its certificate at start
    static {
        AdvisoryProxyStandIn.start();
    }

    @Autowired
    protected TestRestTemplate anonymous;

    private static final String KEPT_TABLES = "'app_user', 'configuration', 'automation_script', 'automation_task',"
            + " 'automation_task_os', 'automation_task_parameter'";

    private static Class<?> tablesEmptiedFor;

    @Autowired
    protected JdbcTemplate jdbc;

    @BeforeEach
    void emptyTablesForThisClass() {
        if (tablesEmptiedFor != getClass()) {
            tablesEmptiedFor = getClass();
            List<String> tables = jdbc.queryForList("select tablename from pg_tables where schemaname = 'public'"
                    + " and tablename not in (" + KEPT_TABLES + ")", String.class);
            truncate("truncate table " + String.join(", ", tables) + " cascade");
        }
    }

    // work the program still does for the previous class may deadlock with the truncation, or wait
    // behind it while the truncation waits for that work: try again, letting that work go on between tries
    private void truncate(String sql) {
        await("the tables emptied", () -> {
            try {
                jdbc.execute("set local lock_timeout = '1s'; " + sql);
                return true;
            } catch (org.springframework.dao.DataAccessException e) {
                return false;
            }
        });
    }

    /** Signed in as the administrator of application.properties. */
    protected TestRestTemplate rest() {
        return anonymous.withBasicAuth("admin", "admin");
    }

    /** Next id of a table's sequence, for rows the tests insert with SQL. */
    protected long nextId(String table) {
        return jdbc.queryForObject("select nextval('" + table + "_seq')", Long.class);
    }

    /** Waits for work that runs after the transaction (event handlers, async jobs, agents); fails after 30 s. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("Interrupted waiting for " + what);
            }
        }
    }

    /** The text of the one file in a zipped report. */
    protected static String unzip(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            assertThat(in.getNextEntry()).isNotNull();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
