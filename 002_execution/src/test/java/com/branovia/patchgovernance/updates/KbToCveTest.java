/*
 * Checks the Windows KB-to-CVE import from the MSRC CVRF API, as answered by the advisory proxy.
 * It also checks the CVE fetch job, which attaches CVEs to updates through those pairs or through
 * a SUSE announcement page. Updates are inserted with SQL; fetchState reads an update's fetched
 * flag, its try count and its CVE names joined in name order.
 */
package com.branovia.patchgovernance.updates;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.patchgovernance.services.advisories.CveFetchJob;
import com.branovia.patchgovernance.services.advisories.KbToCveApiFetcher;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** KB-to-CVE pairs from the MSRC CVRF API and the CVE fetch job. */
class KbToCveTest extends UpdatesTestSupport {

    /**
     * Release date of the newest document already read; each import moves it forward.
     */
    private static final String LAST_RELEASED = "cve.collect.windows.last-released-date";

    @Autowired
    private KbToCveApiFetcher fetcher;
    @Autowired
    private CveFetchJob cveFetchJob;

    @Test
    void storesTheKbArticlesOfEachCveReleasedSinceTheLastFetch() throws Exception {
        // Removed first, so the rows checked come only from this import.
        jdbc.update("delete from pg_kb_to_cve where cve in ('CVE-2024-20674', 'ADV990001')");
        // A date far enough back that every document in the proxy data counts as new.
        config(LAST_RELEASED, "2016-01-01T00:00:00Z");

        fetcher.processCvrfUpdatesFiles();

        assertThat(jdbc.queryForList("select kb_article from pg_kb_to_cve where cve = 'CVE-2024-20674'", String.class))
                .containsExactlyInAnyOrder("5034122", "5034127");
        // ADV990001 leaves no rows in pg_kb_to_cve.
        assertThat(jdbc.queryForObject("select count(*) from pg_kb_to_cve where cve = 'ADV990001'", Integer.class)).isZero();
        // Advanced to the newest release date found.
        assertThat(config(LAST_RELEASED)).isEqualTo("2024-02-14T07:00Z");

        // The deleted pair stays gone: nothing is newer than the marker, so no document is read
        // again.
        jdbc.update("delete from pg_kb_to_cve where cve = 'CVE-2024-20674' and kb_article = '5034122'");
        fetcher.processCvrfUpdatesFiles(); // nothing released since
        assertThat(jdbc.queryForList("select kb_article from pg_kb_to_cve where cve = 'CVE-2024-20674'", String.class))
                .containsExactly("5034127");

        // KB articles 5034127 and 1; only 5034127 maps to a CVE in pg_kb_to_cve, so exactly one
        // name is expected.
        long windows = securityUpdate("win-" + nextId("pg_update"), "ALL_WINDOWS", "5034127", "1");
        cveFetchJob.run();
        assertThat(fetchState(windows)).containsEntry("cve_fetched", true).containsEntry("cves", "CVE-2024-20674");
    }

    /** An unfetched security update of the OS, with its KB articles, as the update sources store it. */
    private long securityUpdate(String uid, String os, String... kbArticles) {
        // Removes any update left with the same uid.
        deleteUpdates(uid);
        long id = nextId("pg_update");
        // cve_fetched false and zero tries let the job pick the update up; the counters are filled
        // with zeros.
        jdbc.update("insert into pg_update(id, update_uid, title, category, approval_status, managed, visible, creation_time,"
                + " cve_fetch_tries, cve_fetched, downloaded_count, installed_count, installed_pending_reboot_count,"
                + " not_applicable_count, not_installed_count, unknown_count)"
                + " values (?, ?, ?, 'Security Updates', 'UNAPPROVED', true, true, now(), 0, false, 0, 0, 0, 0, 0, 0)", id, uid, uid);
        jdbc.update("insert into pg_os(id, name, update_id) values (nextval('pg_os_seq'), ?, ?)", os, id);
        for (String kb : kbArticles) {
            jdbc.update("insert into pg_kb_article(id, kb_article, update_id) values (nextval('pg_kb_article_seq'), ?, ?)", kb, id);
        }
        return id;
    }

    private Map<String, Object> fetchState(long updateId) {
        // The left join keeps updates without CVEs, and string_agg then yields null.
        return jdbc.queryForMap("select u.cve_fetched, u.cve_fetch_tries, string_agg(c.name, ',' order by c.name) cves from pg_update u"
                + " left join pg_cve c on c.update_id = u.id where u.id = ? group by u.id", updateId);
    }

    @Test
    void cveFetchJobReadsTheCvesLinkedFromTheSuseAnnouncementPageAndCountsAFailedTry() {
        // Neither update has KB articles, so the CVEs must come from the SUSE announcement page;
        // the proxy serves no page for the second, which stays unfetched with one try counted.
        long suse = securityUpdate("SUSE-SU-2019:0001-1", "LINUX_SUSE_15");
        long missingPage = securityUpdate("SUSE-SU-2019:0002-1", "LINUX_SUSE_15");

        cveFetchJob.run();

        assertThat(fetchState(suse)).containsEntry("cve_fetched", true).containsEntry("cves", "CVE-2018-0734,CVE-2018-5407");
        assertThat(fetchState(missingPage)).containsEntry("cve_fetched", false).containsEntry("cve_fetch_tries", 1).containsEntry("cves", null);
    }
}
