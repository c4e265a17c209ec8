package com.branovia.os;

// Maps free-text OS descriptions ("CentOS 7.0", "Ubuntu 20.04 LTS", "SunOS 5.10") to OsName.
public interface OsPropertiesNormalizer {

    /** The matching OsName; UNKNOWN when nothing matches or the text is blank. */
    OsName normalizeName(String osDescription);
}
