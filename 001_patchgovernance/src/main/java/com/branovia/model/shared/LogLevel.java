package com.branovia.model.shared;

/** Level of an audit log entry. */
public enum LogLevel {
    INFO, WARN, ERROR, AUDIT
}
