package com.branovia.patchgovernance.updates;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.patchgovernance.entities.KbArticle;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.advisories.KbToCveApiFetcher;
import com.branovia.patchgovernance.services.cvefetch.SuseCveFetcher;
import com.branovia.patchgovernance.services.cvefetch.WindowsCveFetcher;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

/** KB-to-CVE pairs from the MSRC CVRF API and the CVE fetchers. */
class KbToCveTest extends UpdatesTestSupport {

    private static final String LAST_RELEASED = "cve.collect.windows.last-released-date";

    @Autowired
    private KbToCveApiFetcher fetcher;
    @Autowired
    private WindowsCveFetcher windowsCveFetcher;
    @Autowired
    private SuseCveFetcher suseCveFetcher;
    @Autowired
    private ObjectProvider<BranoviaHttpClient> httpClients;

    @Test
    void storesTheKbArticlesOfEachCveReleasedSinceTheLastFetch() throws Exception {
        jdbc.update("delete from pg_kb_to_cve where cve in ('CVE-2024-20674', 'ADV990001')");
        config(LAST_RELEASED, "2016-01-01T00:00:00Z");

        fetcher.processCvrfUpdatesFiles();

        assertThat(jdbc.queryForList("select kb_article from pg_kb_to_cve where cve = 'CVE-2024-20674'", String.class))
                .containsExactlyInAnyOrder("5034122", "5034127");
        assertThat(jdbc.queryForObject("select count(*) from pg_kb_to_cve where cve = 'ADV990001'", Integer.class)).isZero();
        assertThat(config(LAST_RELEASED)).isEqualTo("2024-02-14T07:00Z");

        jdbc.update("delete from pg_kb_to_cve where cve = 'CVE-2024-20674' and kb_article = '5034122'");
        fetcher.processCvrfUpdatesFiles(); // nothing released since
        assertThat(jdbc.queryForList("select kb_article from pg_kb_to_cve where cve = 'CVE-2024-20674'", String.class))
                .containsExactly("5034127");

        UpdatePatch patch = new UpdatePatch().setUpdateUid("win-" + nextId("pg_update"));
        patch.setKbArticles(List.of(new KbArticle().setKbArticle("5034127"), new KbArticle().setKbArticle("1")));
        assertThat(windowsCveFetcher.getCves(patch, null)).containsExactly("CVE-2024-20674");
    }

    @Test
    void readsTheCvesLinkedFromTheSuseAnnouncementPage() throws Exception {
        BranoviaHttpClient client = httpClients.getObject();
        client.setup(new HttpClientConfigurations().setProxyConfigurations(new HttpProxyConfigurations()
                .setHostname("127.0.0.1").setPort(Integer.getInteger("proxy.port"))));

        assertThat(suseCveFetcher.getCves(new UpdatePatch().setUpdateUid("SUSE-SU-2019:0001-1"), client))
                .containsExactlyInAnyOrder("CVE-2018-0734", "CVE-2018-5407");
        assertThatThrownBy(() -> suseCveFetcher.getCves(new UpdatePatch().setUpdateUid("SUSE-SU-2019:0002-1"), client))
                .isInstanceOf(BranoviaException.class).hasMessageContaining("404");
        assertThatThrownBy(() -> suseCveFetcher.getCves(new UpdatePatch().setUpdateUid("SUSE-SU-2019-0001"), client))
                .isInstanceOf(BranoviaException.class);
    }
}
