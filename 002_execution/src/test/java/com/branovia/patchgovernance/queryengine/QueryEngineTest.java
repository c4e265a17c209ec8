/*
 * Checks the query engine's filter operators, sorting, paging and error reporting on PgComputer,
 * both through QueryEngineService and through the HTTP list route. Before each test, rows()
 * inserts two groups and three computers with SQL. mine() then narrows every query to those three
 * ids, so rows from other classes never appear. The names carry a random lowercase-hex prefix, so
 * letters such as q and B occur only where the tests put them.
 */
package com.branovia.patchgovernance.queryengine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.test.IntegrationTest;
import com.branovia.queryengine.InvalidQueryException;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.entities.SortDirection;
import com.branovia.queryengine.entities.SortField;
import com.branovia.queryengine.services.QueryEngineService;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** The query engine's rules on PostgreSQL, through PgComputerSearchDefinition. */
class QueryEngineTest extends IntegrationTest {

    /**
     * Four URI variables, filled in order by getForEntity's trailing arguments: query, page, size,
     * sort.
     */
    private static final String PG_COMPUTERS = "/experimental/patch-governance/pg-computer?query={q}&page={p}&size={s}&sort={o}";

    @Autowired
    private QueryEngineService engine;

    private final String uid = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Rows are inserted in order from rising sequences, so a < b < c; the range tests and the
     * ordered containsExactly checks rely on this.
     */
    private long alpha, beta, a, b, c;

    /**
     * Runs before every test, so each test has fresh rows and fresh ids.
     */
    @BeforeEach
    void rows() {
        alpha = group("Alpha " + uid);
        beta = group("Beta " + uid);
        a = computer("qa-" + uid, "z-host", "ALL_WINDOWS", LocalDateTime.of(2024, 1, 1, 0, 0), alpha);
        b = computer("QB-" + uid, "y-host", "LINUX_UBUNTU_22_04", LocalDateTime.of(2024, 2, 1, 0, 0), alpha, beta);
        c = computer("qc-" + uid + "-%50", "x-host", null, null, beta);
    }

    @Test
    void logicalAndEqualityOperators() {
        // The lowercase value still finds a, so $eq on os is expected to ignore case.
        assertThat(ids("{\"os\":{\"$eq\":\"all_windows\"}}")).containsExactly(a);
        assertThat(ids("{\"os\":{\"$eq\":null}}")).containsExactly(c);
        // c, whose OS is null, is included; a plain SQL <> would drop it.
        assertThat(ids("{\"os\":{\"$ne\":\"ALL_WINDOWS\"}}")).containsExactly(b, c);
        // Trace: a matches the first branch; b has an OS and its name QB-… contains B-; c fails
        // both branches, since its OS is null.
        assertThat(ids("{\"$or\":[{\"os\":\"ALL_WINDOWS\"},{\"$and\":[{\"os\":{\"$ne\":null}},{\"name\":{\"$like\":\"B-\"}}]}]}"))
                .containsExactly(a, b);
        // an empty item of an $or matches every row
        assertThat(ids("{\"$or\":[{},{\"os\":\"ALL_WINDOWS\"}]}")).containsExactly(a, b, c);
    }

    @Test
    void setAndRangeOperators() {
        // A null inside the $in list also matches c's null OS.
        assertThat(ids("{\"os\":{\"$in\":[\"ALL_WINDOWS\",null]}}")).containsExactly(a, c);
        assertThat(ids("{\"os\":{\"$nin\":[\"ALL_WINDOWS\"]}}")).containsExactly(b, c);
        // Trace: a < id <= c leaves b and c.
        assertThat(ids("{\"id\":{\"$gt\":" + a + ",\"$lte\":" + c + "}}")).containsExactly(b, c);
        // Trace: a <= id < b leaves only a.
        assertThat(ids("{\"id\":{\"$gte\":" + a + ",\"$lt\":" + b + "}}")).containsExactly(a);
        // Epoch millis in the JVM's zone, matching how Timestamp.valueOf stored the local dates.
        long midJanuary = LocalDateTime.of(2024, 1, 15, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Only b (1 February) is on or after 15 January; c has no date and never matches.
        assertThat(ids("{\"lastStatusCollected\":{\"$gte\":\"2024-01-15\"}}")).containsExactly(b);
        // The same bound given as epoch millis: only a (1 January) is earlier.
        assertThat(ids("{\"lastStatusCollected\":{\"$lt\":" + midJanuary + "}}")).containsExactly(a);
    }

    @Test
    void likeOperators() {
        // Case-sensitive substring: q matches qa- and qc- but not QB-.
        assertThat(ids("{\"name\":{\"$like\":\"q\"}}")).containsExactly(a, c);
        // Ignoring case, qb- finds QB-.
        assertThat(ids("{\"name\":{\"$like_nocase\":\"qb-\"}}")).containsExactly(b);
        assertThat(ids("{\"name\":{\"$not_like\":\"qa-\"}}")).containsExactly(b, c);
        assertThat(ids("{\"name\":{\"$not_like_nocase\":\"QA-\"}}")).containsExactly(b, c);
        // The value's own % is no wildcard.
        assertThat(ids("{\"name\":{\"$like\":\"-%\"}}")).containsExactly(c);
    }

    @Test
    void collectionPathMatchesEachEntityOnceAndOneElementPerCondition() {
        // b belongs to both groups yet appears once.
        SearchResult<PgComputer> result = search("{\"groupName\":{\"$like\":\"" + uid + "\"}}");
        assertThat(result.getResults()).extracting(PgComputer::getId).containsExactly(a, b, c);
        // The total counts distinct computers (3), not joined group rows (4).
        assertThat(result.getTotal()).isEqualTo(3);
        assertThat(ids("{\"groupName\":\"Beta " + uid + "\"}")).containsExactly(b, c);
        // Both conditions go through the same joined group: none is Alpha and Beta at once.
        assertThat(ids("{\"$and\":[{\"groupName\":\"Alpha " + uid + "\"},{\"groupId\":" + beta + "}]}")).isEmpty();
    }

    @Test
    void sortsThroughAnAssociationAndPagesWithTotal() {
        // hostname is reached through the endpoint server; ascending order is x-host c, y-host b,
        // z-host a, and the limit of 2 keeps c and b.
        JsonQuery first = mine("{}").setLimit(2).setOffset(0)
                .setSortFields(List.of(new SortField("hostname", SortDirection.ASCENDING)));
        SearchResult<PgComputer> page = engine.executeQuery(PgComputer.class, first);
        assertThat(page.getResults()).extracting(PgComputer::getId).containsExactly(c, b);
        assertThat(page.getTotal()).isEqualTo(3);

        // Descending order is a, b, c; offset 2 leaves only c, while the total still counts all
        // three.
        JsonQuery last = mine("{}").setLimit(2).setOffset(2)
                .setSortFields(List.of(new SortField("hostname", SortDirection.DESCENDING)));
        page = engine.executeQuery(PgComputer.class, last);
        assertThat(page.getResults()).extracting(PgComputer::getId).containsExactly(c);
        assertThat(page.getTotal()).isEqualTo(3);
    }

    @Test
    void rejectsUnknownFieldOperatorAndSortKey() {
        // Over HTTP, an unknown field becomes a 400 whose body carries the message.
        ResponseEntity<Map> response = rest().getForEntity(PG_COMPUTERS, Map.class, "{\"nope\":1}", 0, 10, "name:asc");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(response.getBody().get("message")).isEqualTo("Unknown search field 'nope' for PgComputer");

        // Called directly, the engine throws InvalidQueryException naming the unsupported
        // operator.
        assertThatThrownBy(() -> ids("{\"name\":{\"$regex\":\"q\"}}"))
                .isInstanceOf(InvalidQueryException.class).hasMessageContaining("$regex");
        JsonQuery badSort = mine("{}").setSortFields(List.of(new SortField("nope", SortDirection.ASCENDING)));
        assertThatThrownBy(() -> engine.executeQuery(PgComputer.class, badSort))
                .isInstanceOf(InvalidQueryException.class).hasMessageContaining("'nope'");
    }

    @Test
    void listRouteFiltersByGroupNameAndPages() {
        // Beta's members sorted by host are c (x-host) then b (y-host); page 1 with size 1 returns
        // b, so pages count from 0.
        ResponseEntity<Map> response = rest().getForEntity(PG_COMPUTERS, Map.class, "{\"groupName\":\"Beta " + uid + "\"}", 1, 1, "hostname:asc");

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody().get("total")).isEqualTo(2);
        List<Map<String, Object>> content = (List<Map<String, Object>>) response.getBody().get("content");
        assertThat(content).extracting(row -> ((Number) row.get("id")).longValue()).containsExactly(b);
        assertThat(content).extracting(row -> row.get("name")).containsExactly("QB-" + uid);
    }

    /**
     * Ids in the order the engine returned them.
     */
    private List<Long> ids(String query) {
        return search(query).getResults().stream().map(PgComputer::getId).collect(Collectors.toList());
    }

    private SearchResult<PgComputer> search(String query) {
        return engine.executeQuery(PgComputer.class, mine(query));
    }

    /** The query, narrowed to this test's rows. */
    private JsonQuery mine(String query) {
        // Adds an $in sub-query on the current three ids to the given filter.
        return new JsonQuery(new Filter(query).addSubQueries(String.format("{\"id\":{\"$in\":[%d,%d,%d]}}", a, b, c)));
    }

    private long group(String name) {
        long id = nextId("pg_computer_group");
        // The group's name is also used as its uid.
        jdbc.update("insert into pg_computer_group(id, name, uid, source, status) values (?, ?, ?, 'INTERNAL', 'READY')", id, name, name);
        return id;
    }

    /**
     * Each computer gets its own endpoint server row holding the host name and collection time,
     * which hostname and lastStatusCollected read; a null date is stored as SQL null.
     */
    private long computer(String name, String host, String os, LocalDateTime collected, long... groups) {
        long server = nextId("endpoint_server");
        jdbc.update("insert into endpoint_server(id, name, host_name, last_status_collected) values (?, ?, ?, ?)",
                server, name, host, collected == null ? null : Timestamp.valueOf(collected));
        long id = nextId("pg_computer");
        // Every cached maintenance and disk flag is false and the row is managed and not deleted,
        // so only the given columns differ between rows.
        jdbc.update("insert into pg_computer(id, ep_name, endpoint_server_id, os_name, deleted, managed_by,"
                + " maintenance_window_required_cached, awaiting_maintenance_window_cached, maintenance_window_expired_cached, maintenance_window_no_entry, maintenance_window_timeout, low_disk_space_cached)"
                + " values (?, ?, ?, ?, false, 'MANAGED', false, false, false, false, false, false)",
                id, name, server, os);
        // One link row per group; b gets two.
        for (long group : groups)
            jdbc.update("insert into pg_computer_to_group(id, computer_id, group_id, status) values (?, ?, ?, 'READY')",
                    nextId("pg_computer_to_group"), id, group);
        return id;
    }
}
