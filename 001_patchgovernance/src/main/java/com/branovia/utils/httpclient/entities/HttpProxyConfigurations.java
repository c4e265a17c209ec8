package com.branovia.utils.httpclient.entities;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.experimental.Accessors;

// Proxy that the HTTP client sends its requests through.
@Data
@Accessors(chain = true)
public class HttpProxyConfigurations {
    private String hostname;
    private Integer port;
    private HttpClientAuthentication proxyAuthentication = new HttpClientAuthentication();

    /** True when there is no usable host and port. */
    public boolean isEmpty() {
        return StringUtils.isBlank(hostname) || port == null || port <= 0 || port > 65535;
    }
}
