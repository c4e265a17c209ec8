/*
 * Exercises the patch-governance REST routes for updates, products, CVEs and reports on rows saved
 * through AdvisoryCollectionService, and the cleanup that follows removed updates. Each test saves
 * updates named from a fresh id with save, which tags them with the RouteTest origin. It then
 * reads them back through the routes, with JSON query filters narrowed to its own category or id
 * so that other rows don't match. The second test publishes an UpdatePatchChangeEvent for one
 * update and deletes the statuses of another. It then runs UpdatesEventJob until the update that
 * has no statuses and only an endpoint origin is gone.
 */
package com.branovia.patchgovernance.updates;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.events.UpdatePatchChangeEvent;
import com.branovia.patchgovernance.services.UpdatesEventJob;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.patchgovernance.services.advisories.AdvisoryCollectionService;
import com.branovia.patchgovernance.services.advisories.AdvisorySupplierHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/** The updates and CVE routes, and the handlers of update and update status changes. */
class UpdatesRoutesTest extends UpdatesTestSupport {

    @Autowired
    private AdvisoryCollectionService collectionService;
    @Autowired
    @Qualifier("AdvisorySupplierHelper")
    private AdvisorySupplierHelper supplierHelper;
    @Autowired
    private UpdatesService updatesService;
    @Autowired
    private UpdatesEventJob updatesEventJob;
    @Autowired
    private ApplicationEventPublisher publisher;

    @Test
    void listsReadsAndReportsUpdatesAndTheirCves() throws Exception {
        // The category is derived from the uid, so the $in filter below matches only this test's
        // update.
        String uid = "ROUTE-" + nextId("pg_update"), cve = "CVE-2099-" + nextId("pg_cve"), category = "cat-" + uid;
        save(uid, category, cve);
        long id = jdbc.queryForObject("select id from pg_update where update_uid = ?", Long.class, uid);
        String andQuery = "{\"$and\":[{\"category\":{\"$in\":[\"" + category + "\"]}}]}";

        // url passes the query as a template variable, so RestTemplate expands and encodes
        // andQuery. The list route, the by-id route and the POST form with pageRequest and query
        // must all return the same single uid.
        assertThat(updateUids(rest().getForObject(url("/updates"), Map.class, andQuery))).containsExactly(uid);
        assertThat(updateUids(rest().getForObject("/experimental/patch-governance/updates/" + id, Map.class))).containsExactly(uid);
        Map<String, Object> body = Map.of("pageRequest", Map.of("page", 0, "size", 5), "query", "{\"id\":{\"$eq\":" + id + "}}");
        assertThat(updateUids(rest().postForObject("/experimental/patch-governance/updates", body, Map.class))).containsExactly(uid);
        // Products come from the saved advisory's product list, so "Product <uid>" appears among
        // all products.
        assertThat(rest().getForObject("/experimental/patch-governance/products", List.class)).contains("Product " + uid);
        // The CVE route returns content as plain names, which is why it is compared with a
        // one-element list.
        assertThat(rest().getForObject(url("/cves"), Map.class, "{\"name\":{\"$eq\":\"" + cve + "\"}}").get("content"))
                .isEqualTo(List.of(cve));
        // report unzips the route's byte body. The plain report must contain the quoted uid and
        // its CVE, and the compliance report starts with a quoted CSV header.
        assertThat(report(url("/updates/report"), andQuery)).contains("\"" + uid + "\"", cve);
        assertThat(report(url("/updates/report-compl"), andQuery)).startsWith("\"Name\",\"Advisory\"");

        // a text value filters on the failure reason as stored
        long computerId = jdbc.queryForObject("select id from pg_computer where endpoint_server_id = ?", Long.class,
                computer("fr-" + uid, "LINUX_CENTOS_7_X"));
        // This status links the new computer to the update with failure reason TIMEOUT, so adding
        // the endpointFailureReason condition to the category filter still returns exactly this
        // update.
        jdbc.update("insert into pg_computer_update_status(id, computer_id, update_id, status, source, failure_reason)"
                + " values (?, ?, ?, 'MISSING', 'ENDPOINT', 'TIMEOUT')", nextId("pg_computer_update_status"), computerId, id);
        assertThat(updateUids(rest().getForObject(url("/updates"), Map.class, "{\"$and\":[{\"category\":{\"$in\":[\"" + category
                + "\"]}},{\"endpointFailureReason\":{\"$eq\":\"TIMEOUT\"}}]}"))).containsExactly(uid);
    }

    @Test
    void dropsTheStatusesOfRemovedUpdatesAndUpdatesNoEndpointReportsAnyMore() throws Exception {
        // endpointOnly reuses the unique removed uid as a prefix, so both names are unique;
        // neither update has a CVE.
        String removed = "EVT-" + nextId("pg_update"), endpointOnly = removed + "-ep";
        save(removed, "security", null);
        save(endpointOnly, "security", null);
        long computerId = jdbc.queryForObject("select id from pg_computer where endpoint_server_id = ?", Long.class,
                computer("evt-" + removed, "LINUX_CENTOS_7_X"));
        // Each update gets a MISSING endpoint status on the same computer, so each cleanup path
        // below has statuses to remove.
        for (String uid : new String[] {removed, endpointOnly}) {
            jdbc.update("insert into pg_computer_update_status(id, computer_id, update_id, status, source) select ?, ?, id, 'MISSING', 'ENDPOINT'"
                    + " from pg_update where update_uid = ?", nextId("pg_computer_update_status"), computerId, uid);
        }
        // Reuses the first ENDPOINT origin if one exists and otherwise inserts one.
        Long endpointOrigin = jdbc.queryForList("select id from pg_update_origin where type = 'ENDPOINT'", Long.class).stream()
                .findFirst().orElseGet(() -> {
                    long originId = nextId("pg_update_origin");
                    jdbc.update("insert into pg_update_origin(id, name, type, deleted) values (?, 'Endpoint', 'ENDPOINT', false)", originId);
                    return originId;
                });
        // Repoints every origin link of endpointOnly, which leaves the update tied only to the
        // ENDPOINT origin instead of RouteTest.
        jdbc.update("update pg_update_to_origin set origin_id = ? where update_id = (select id from pg_update where update_uid = ?)",
                endpointOrigin, endpointOnly);

        // The zero count is asserted without waiting, which holds only if the event handler runs
        // in the publishing thread.
        publisher.publishEvent(new UpdatePatchChangeEvent(this).setRemoved(List.of(updatesService.readByUpdateUid(removed))));
        assertThat(statuses(removed)).isZero();

        updatesService.deleteComputerUpdateStatuses(updatesService.getUpdateStatusesByUpdate(updatesService.readByUpdateUid(endpointOnly)),
                false, false);
        // Each poll runs the job again, because the removal of the now status-less update is
        // expected from the job, not from the deletion call.
        await("the update without statuses removed", () -> {
            updatesEventJob.run();
            return !exists(endpointOnly);
        });
        assertThat(exists(endpointOnly)).isFalse();
    }

    /**
     * Stores a CentOS advisory with one package named after the lower-cased uid, under the
     * RouteTest origin. A null cve stores no CVE list.
     */
    private void save(String uid, String category, String cve) {
        collectionService.saveAdvisoryFromDto(new AdvisoryDto().setUpdateId(uid).setTitle(uid + " title").setOperationSystem("CentOS 7.0")
                        .setProduct(new ArrayList<>(List.of("Product " + uid))).setCategory(category).setSeverity("Important")
                        .setCreationTime("2024-03-05 10:00:00").setCveList(cve == null ? null : List.of(cve))
                        .setPackages(Set.of(new AdvisoryDto.Package().setName(uid.toLowerCase()).setVersion("1.0-1.el7"))),
                supplierHelper.getOrigin("RouteTest"), false, true, false);
    }

    private int statuses(String uid) {
        // The join on pg_update means an unknown uid counts zero instead of failing.
        return jdbc.queryForObject("select count(*) from pg_computer_update_status s join pg_update u on u.id = s.update_id"
                + " where u.update_uid = ?", Integer.class, uid);
    }

    private static String url(String path) {
        // Routes take the query as a {query} URI variable with page 0 and size 10, so the JSON
        // braces are filled in and encoded rather than read as template syntax.
        return "/experimental/patch-governance" + path + "?query={query}&page=0&size=10";
    }

    @SuppressWarnings("unchecked")
    private static List<Object> updateUids(Map<String, Object> page) {
        // Returns the updateUid of each item in the page's content list. A page without content
        // throws a NullPointerException.
        return ((List<Map<String, Object>>) page.get("content")).stream().map(u -> u.get("updateUid")).collect(Collectors.toList());
    }

    private String report(String url, String query) throws Exception {
        ResponseEntity<byte[]> response = rest().exchange(url, HttpMethod.GET, HttpEntity.EMPTY, byte[].class, query);
        return unzip(response.getBody());
    }
}
