package com.branovia.utils.httpclient.entities;

// How credentials are sent to a server or proxy.
public enum AuthenticationScheme {
    /** HTTP Basic credentials sent with the first request, without waiting for a challenge. */
    PREEMPTIVE_BASIC
}
