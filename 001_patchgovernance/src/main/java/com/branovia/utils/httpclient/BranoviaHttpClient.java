/*
 * setup stores the proxy and the fixed headers and builds the Apache client. get, getXml and
 * getAllHeaders turn the URL and any parameters into a URI, copy the fixed headers onto the
 * request, and run it with a fresh context that may carry preemptive proxy credentials. A String
 * body is read whole and its response closed at once. An InputStream body keeps its response in
 * openStreamResponse until the next stream request, closeInputStreamResponse or close. Without
 * setup the client is built on first use, and setup and close release it.
 */
package com.branovia.utils.httpclient;

import com.branovia.utils.httpclient.entities.AuthenticationScheme;
import com.branovia.utils.httpclient.entities.BranoviaHttpHeaderResponse;
import com.branovia.utils.httpclient.entities.BranoviaHttpResponse;
import com.branovia.utils.httpclient.entities.HttpClientAuthentication;
import com.branovia.utils.httpclient.entities.HttpClientConfigurations;
import com.branovia.utils.httpclient.entities.HttpProxyConfigurations;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.ChallengeState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * HTTP client over Apache HttpClient 4.5 with optional proxy (and proxy credentials) and fixed
 * request headers. Each user gets its own instance (prototype scope), since setup and the open
 * stream response are per instance. Without setup it connects directly.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BranoviaHttpClient {

    /**
     * The connect timeout also bounds the wait for a free pooled connection. The socket timeout is
     * the longest silence allowed between packets while reading, not a limit on the whole
     * response.
     */
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int SOCKET_TIMEOUT_MS = 120_000;

    /**
     * Null until setup or the first request. closeClient sets it back to null, so the next request
     * builds a new one.
     */
    private CloseableHttpClient client;
    private HttpProxyConfigurations proxy;
    /**
     * Never null: an empty map without setup, otherwise a copy of the configured headers in their
     * order, so later changes to the caller's map are not seen.
     */
    private Map<String, String> requestHeaders = Collections.emptyMap();
    /**
     * Only one response is held, so a second stream request closes the first one and with it its
     * stream.
     */
    private CloseableHttpResponse openStreamResponse;

    /**
     * Replaces the current setup; the previous connections are closed.
     */
    public synchronized void setup(HttpClientConfigurations configurations) {
        // The old client is closed before its proxy and headers are replaced.
        closeClient();
        proxy = configurations.getProxyConfigurations();
        requestHeaders = configurations.getRequestHeaders() == null
                ? Collections.emptyMap() : new LinkedHashMap<>(configurations.getRequestHeaders());
        // Built here at once, so the next request already uses the new proxy.
        client = build();
    }

    public BranoviaHttpResponse<String> get(String url, NameValuePair... params) throws IOException {
        return get(String.class, url, params);
    }

    /**
     * GET with the query parameters added to the URL. The body comes as String (decoded with the
     * response charset, UTF-8 by default) or as InputStream; a stream stays open until
     * closeInputStreamResponse() or the next stream request.
     */
    public <T> BranoviaHttpResponse<T> get(Class<T> bodyType, String url, NameValuePair... params) throws IOException {
        // toUri turns a malformed URL into an IOException, so callers handle a single exception
        // type.
        return execute(bodyType, new HttpGet(toUri(url, params)));
    }

    /**
     * GET asking for XML (Accept: application/xml), for APIs that answer JSON by default.
     */
    public <T> BranoviaHttpResponse<T> getXml(Class<T> bodyType, String url) throws IOException {
        HttpGet request = new HttpGet(toUri(url));
        // This header is set before execute calls applyHeaders, so a configured Accept header
        // replaces it.
        request.setHeader("Accept", "application/xml");
        return execute(bodyType, request);
    }

    /**
     * HEAD request: the status and all response headers.
     */
    public BranoviaHttpHeaderResponse getAllHeaders(String url) throws IOException {
        HttpHead request = new HttpHead(toUri(url));
        applyHeaders(request);
        // The response is closed on return, since a HEAD response has no body to keep.
        try (CloseableHttpResponse response = client().execute(request, newContext())) {
            return new BranoviaHttpHeaderResponse(response.getStatusLine().getStatusCode(), response.getAllHeaders());
        }
    }

    /**
     * Releases the response of the last InputStream request, if still open.
     */
    public synchronized void closeInputStreamResponse() {
        if (openStreamResponse != null) {
            try {
                openStreamResponse.close();
            } catch (IOException ignored) {
                // the connection is discarded anyway
            }
            // Cleared even when close fails, so the next stream request does not try to close it
            // again.
            openStreamResponse = null;
        }
    }

    @PreDestroy
    public synchronized void close() {
        // The stream response goes first, then the client that owns its connection.
        closeInputStreamResponse();
        closeClient();
    }

    private <T> BranoviaHttpResponse<T> execute(Class<T> bodyType, HttpRequestBase request) throws IOException {
        // Checked before sending, so an unsupported type never opens a connection.
        if (bodyType != String.class && bodyType != InputStream.class) {
            throw new IllegalArgumentException("Unsupported body type " + bodyType.getName());
        }
        applyHeaders(request);
        // Not in try-with-resources: for a stream body the response must outlive this method.
        CloseableHttpResponse response = client().execute(request, newContext());
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        if (bodyType == InputStream.class) {
            // The lock makes replacing the held response one step when several threads ask for
            // streams.
            synchronized (this) {
                closeInputStreamResponse();
                openStreamResponse = response;
            }
            // A response with no entity gives an empty stream rather than null.
            InputStream body = entity == null ? InputStream.nullInputStream() : entity.getContent();
            return new BranoviaHttpResponse<>(status, bodyType.cast(body));
        }
        try {
            // A response with no entity gives a null body. Reading the whole entity here lets the
            // finally block close the response.
            String body = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            return new BranoviaHttpResponse<>(status, bodyType.cast(body));
        } finally {
            response.close();
        }
    }

    /**
     * setHeader replaces any header of the same name already on the request, so the fixed headers
     * override ones set earlier.
     */
    private void applyHeaders(HttpRequestBase request) {
        requestHeaders.forEach(request::setHeader);
    }

    /**
     * The lazy build covers use without setup: a direct connection with no fixed headers.
     */
    private synchronized CloseableHttpClient client() {
        if (client == null) {
            client = build();
        }
        return client;
    }

    private CloseableHttpClient build() {
        RequestConfig.Builder requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(SOCKET_TIMEOUT_MS);
        HttpClientBuilder builder = HttpClients.custom();
        if (hasProxy()) {
            HttpHost proxyHost = new HttpHost(proxy.getHostname(), proxy.getPort());
            requestConfig.setProxy(proxyHost);
            HttpClientAuthentication auth = proxy.getProxyAuthentication();
            if (auth != null && auth.hasCredentials()) {
                CredentialsProvider credentials = new BasicCredentialsProvider();
                // The scope of the proxy's host and port limits these credentials to the proxy.
                // They answer its challenges and are not offered to target servers.
                credentials.setCredentials(new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(auth.getUserName(), auth.getPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        // The request config carries the timeouts and the proxy route into every request of this
        // client.
        return builder.setDefaultRequestConfig(requestConfig.build()).build();
    }

    /**
     * A fresh context per request; with preemptive proxy authentication its auth cache holds a
     * Basic scheme for the proxy, so the first request (or CONNECT) carries the credentials.
     */
    @SuppressWarnings("deprecation") // the proxy challenge state is what makes it Proxy-Authorization
    private HttpClientContext newContext() {
        HttpClientContext context = HttpClientContext.create();
        if (hasProxy()) {
            HttpClientAuthentication auth = proxy.getProxyAuthentication();
            // Only PREEMPTIVE_BASIC primes the cache. With another scheme or none, the client
            // waits for the proxy's challenge and uses the credentials provider set in build.
            if (auth != null && auth.hasCredentials() && auth.getScheme() == AuthenticationScheme.PREEMPTIVE_BASIC) {
                AuthCache authCache = new BasicAuthCache();
                // Keyed by the same host and port as in build, so the cached scheme matches the
                // proxy route.
                authCache.put(new HttpHost(proxy.getHostname(), proxy.getPort()), new BasicScheme(ChallengeState.PROXY));
                context.setAuthCache(authCache);
            }
        }
        return context;
    }

    private boolean hasProxy() {
        // A proxy configuration that reports itself empty counts as no proxy, in build and
        // newContext alike.
        return proxy != null && !proxy.isEmpty();
    }

    private static URI toUri(String url, NameValuePair... params) throws IOException {
        try {
            // Without parameters the URL is parsed as it is, and new URI rejects illegal
            // characters such as unencoded spaces.
            if (params == null || params.length == 0) {
                return new URI(url);
            }
            // URIBuilder appends the parameters after any query already in the URL, so url?a=1
            // with b=2 gives url?a=1&b=2.
            return new URIBuilder(url).addParameters(Arrays.asList(params)).build();
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URL: " + url, e);
        }
    }

    /**
     * Synchronized because setup and close may run while another thread builds the client in
     * client().
     */
    private synchronized void closeClient() {
        if (client != null) {
            try {
                client.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
            // Reset so that client() builds a new client on the next request instead of using the
            // closed one.
            client = null;
        }
    }
}
