package com.branovia.utils.httpclient.entities;

import lombok.AllArgsConstructor;
import lombok.Getter;

// Status and body of an HTTP response, the body as the type the caller asked for.
@Getter
@AllArgsConstructor
public class BranoviaHttpResponse<T> {
    private final int statusCode;
    private final T body;
}
