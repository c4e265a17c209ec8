package com.branovia.utils.httpclient.entities;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

// Setup of a BranoviaHttpClient: optional proxy and headers sent with every request.
@Data
@Accessors(chain = true)
public class HttpClientConfigurations {
    private HttpProxyConfigurations proxyConfigurations;
    private Map<String, String> requestHeaders;
}
