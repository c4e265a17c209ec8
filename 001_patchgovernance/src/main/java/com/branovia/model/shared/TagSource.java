package com.branovia.model.shared;

/** Where a tag of an endpoint comes from. */
public enum TagSource {
    USER, DISCOVERY
}
