package com.branovia.event;

/** Kind of change an event reports. */
public enum EventType {
    ADD, CHANGE, DELETE
}
