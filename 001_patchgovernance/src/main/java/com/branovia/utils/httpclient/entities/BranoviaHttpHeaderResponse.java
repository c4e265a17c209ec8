package com.branovia.utils.httpclient.entities;

import org.apache.http.Header;

import lombok.AllArgsConstructor;
import lombok.Getter;

// Status and headers of a HEAD request.
@Getter
@AllArgsConstructor
public class BranoviaHttpHeaderResponse {
    private final int statusCode;
    private final Header[] headers;
}
