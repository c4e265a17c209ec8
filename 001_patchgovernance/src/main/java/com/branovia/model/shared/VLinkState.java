package com.branovia.model.shared;

/** Connection state of the endpoint agent. */
public enum VLinkState {
    CONNECTED, NOT_CONNECTED, CONNECTOR_DOWN
}
