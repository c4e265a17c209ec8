package com.branovia.model.shared;

/** Kind of the source an endpoint was discovered from. */
public enum DiscoverySourceType {
    AD, WSUS
}
