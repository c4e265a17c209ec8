package com.branovia.model.shared;

/** Reachability of an endpoint by its credentials. */
public enum EndpointServerStatus {
    OK, UNACCESSIBLE, INVALID_CREDENTIALS, BLOCKED_BY_QUESTION, UNKNOWN
}
