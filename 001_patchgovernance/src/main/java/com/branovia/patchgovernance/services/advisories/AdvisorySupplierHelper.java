/*
 * Finds or creates the stored advisory-source origin record for a supplier, and builds proxy
 * settings for advisory downloads from application properties. getOrigin looks a record up by name
 * with type ADVISORY_SOURCE and saves a new one when none exists. getProxyConfigurations returns
 * null when advisory proxying is off; otherwise it returns host and port with preemptive basic
 * credentials. Subclasses inherit both methods and share the injected repository.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.repositories.UpdateOriginRepository;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.httpclient.BranoviaHttpClient;
import com.branovia.utils.httpclient.entities.AuthenticationScheme;
import com.branovia.utils.httpclient.entities.HttpClientAuthentication;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AdvisorySupplierHelper")
public class AdvisorySupplierHelper {

    @Autowired
    private UpdateOriginRepository originRepository;


    /**
     * Returns the existing row for this name and type, or the row returned by save for a new one,
     * so the first call for a supplier name creates its origin.
     */
    public UpdateOrigin getOrigin(String originName) {
        UpdateOrigin persisted = originRepository.findByNameAndType(originName, OriginType.ADVISORY_SOURCE);
        if (persisted == null) {
            persisted = originRepository.save(new UpdateOrigin().setName(originName).setType(OriginType.ADVISORY_SOURCE));
        }
        return persisted;
    }

    /**
     * A null result means no proxy should be set up, and callers leave the HTTP client as it is.
     */
    HttpProxyConfigurations getProxyConfigurations(BranoviaProperties branoviaProperties, BranoviaHttpClient httpClient) {
        if (!branoviaProperties.getProxyAdvisoriesAnnounceListsEnabled()) {
            return null;
        }
        HttpProxyConfigurations proxyConfigurations = new HttpProxyConfigurations().setHostname(branoviaProperties.getProxyHost()).setPort(branoviaProperties.getProxyPort());
        // Enabling the proxy with an empty host/port configuration fails fast with
        // IllegalArgumentException instead of silently connecting directly.
        if (proxyConfigurations.isEmpty()) {
            throw new IllegalArgumentException("Proxy is enabled for advisories announce lists access, however its configuration is wrong. Host: " +
                    proxyConfigurations.getHostname() + ", port: " + proxyConfigurations.getPort());
        }

        // Username, password and the PREEMPTIVE_BASIC scheme are set on the authentication object
        // the proxy configuration returns, so credentials go with the first request instead of
        // waiting for a challenge.
        HttpClientAuthentication proxyAuthentication = proxyConfigurations.getProxyAuthentication();
        proxyAuthentication.setUserName(branoviaProperties.getProxyUsername());
        proxyAuthentication.setPassword(branoviaProperties.getProxyPassword());
        proxyAuthentication.setScheme(AuthenticationScheme.PREEMPTIVE_BASIC);

        return proxyConfigurations;
    }
}
