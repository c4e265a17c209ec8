/*
 * Pages through the Ubuntu security notices JSON API ten notices at a time. Each notice goes
 * through the parser, and every non-null AdvisoryDto goes to the caller's consumer. Paging stops
 * at an empty page, or at a page that contains the notice id stored in the configuration entry the
 * caller names. The id of the first notice on the first page is then written back to that entry,
 * so the next run stops there. At startup the injected HTTP client gets the advisory proxy when it
 * is enabled.
 */
package com.branovia.patchgovernance.services.advisories;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.configurations.entities.Configuration;
import com.branovia.core.configurations.services.ConfigurationService;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.services.advisories.dtos.ubuntuusn.NoticeDto;
import com.branovia.patchgovernance.services.advisories.dtos.ubuntuusn.Response;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdvisoryUbuntuUsnFromApiHelper extends AdvisorySupplierHelper {
    private static final Logger log = LoggerFactory.getLogger(AdvisoryUbuntuUsnFromApiHelper.class);
    private static final String UBUNTU_API_URL = "https://ubuntu.com/security/notices.json";

    @Autowired
    private BranoviaHttpClient httpClient;

    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private UbuntuNoticeApiToAdvisoryParser parser;

    /**
     * Runs after injection, so properties and client are available, and configures the client only
     * when getProxyConfigurations returns a proxy.
     */
    @PostConstruct
    private void initHttpClient() {
        HttpProxyConfigurations proxyConfigurations = getProxyConfigurations(branoviaProperties, httpClient);
        if (proxyConfigurations != null) {
            httpClient.setup(new HttpClientConfigurations().setProxyConfigurations(proxyConfigurations));
        }
    }

    /**
     * The value of the configuration entry named by lastSeenAnnounceKey is the notice id where the
     * previous run stopped. The code treats the first notice at offset 0 as the newest.
     */
    public void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer, String lastSeenAnnounceKey) {
        Configuration config = configurationService.readByKey(lastSeenAnnounceKey);
        String lastUsn = config.getValue();
        String lastReadUsn = null;
        int offset = 0;

        while (true) {
            BasicNameValuePair[] params = {new BasicNameValuePair("offset", String.valueOf(offset)),
                    new BasicNameValuePair("limit", String.valueOf(10))};
            log.info("read USNs via API, offset:" + offset);
            Response response;
            try {
                BranoviaHttpResponse<String> branoviaHttpResponse = getWithRetries(params);
                // Null means every retry failed or the thread was interrupted; returning here
                // leaves the stored id unchanged, so the next run starts again from the newest
                // notice.
                if (branoviaHttpResponse == null) {
                    return;
                }

                ObjectMapper objectMapper = new ObjectMapper();
                response = objectMapper.readValue(branoviaHttpResponse.getBody(), Response.class);
            } catch (IOException e) {
                // A request or JSON error ends the run as an unchecked exception, also without
                // updating the stored id.
                throw new RuntimeException(e);
            }
            // An empty page means the end of the list was reached without meeting the stored id.
            // The id is saved only if at least one page was read and the newest id differs.
            if (response.getNotices().isEmpty()) {
                if (lastReadUsn != null && !Objects.equals(lastReadUsn, lastUsn)) {
                    configurationService.update(config.getId(), lastReadUsn);
                }
                return;
            }
            if (offset == 0) {
                lastReadUsn = response.getNotices().get(0).getId();
            }
            response.getNotices().forEach(notice -> {
                AdvisoryDto advisoryDto = parser.parse(notice);
                if (advisoryDto != null) {
                    advisoryDtoConsumer.accept(advisoryDto);
                }
            });


            // The whole page has already been consumed, so the stored notice and any older ones on
            // that page are passed again. For example, if the stored id is third on the second
            // page, all 20 notices of the first two pages reach the consumer.
            if (response.getNotices().stream().map(NoticeDto::getId).anyMatch(lastUsn::equals)) {
                if (!Objects.equals(lastReadUsn, lastUsn)) {
                    configurationService.update(config.getId(), lastReadUsn);
                }
                return;
            }

            // The offset step has to match the limit of 10 sent in each request, or pages would
            // overlap or skip notices.
            offset += 10;
       }
    }

    /**
     * Makes up to five attempts and waits 30 seconds after each non-200 status, including the
     * last, so a failing endpoint costs about 150 seconds before null is returned. Exceptions from
     * the client are not retried; they propagate.
     */
    private BranoviaHttpResponse<String> getWithRetries(BasicNameValuePair[] params) throws IOException {
        int MAX_RETRIES = 5;
        for (int retry = 0; retry < MAX_RETRIES; retry ++) {
            BranoviaHttpResponse<String> branoviaHttpResponse = httpClient.get(String.class, UBUNTU_API_URL, params);
            if (branoviaHttpResponse.getStatusCode() == 200) {
                return branoviaHttpResponse;
            }
            log.error("Failed reading USN from {}, http response status code = {}, retry: {}", UBUNTU_API_URL, branoviaHttpResponse.getStatusCode(), retry);
            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it, and gives up without
                // further attempts.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }
}
