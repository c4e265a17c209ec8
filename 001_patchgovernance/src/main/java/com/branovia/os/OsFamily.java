package com.branovia.os;

// Broad kind of an endpoint's operating system.
public enum OsFamily {
    WINDOWS,
    LINUX,
    SOLARIS,
    AIX,
    UNKNOWN
}
