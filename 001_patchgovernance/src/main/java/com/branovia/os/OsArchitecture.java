package com.branovia.os;

// Processor architecture an OS or patch is built for; ALL for any, UNKNOWN when not known.
public enum OsArchitecture {
    x32,
    x64,
    sparc64,
    power,
    ALL,
    UNKNOWN
}
