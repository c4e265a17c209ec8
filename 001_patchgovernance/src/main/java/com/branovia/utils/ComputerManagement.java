package com.branovia.utils;

// How far the program manages a computer.
public enum ComputerManagement {
    /** Endpoint on a fully supported OS: scanned and patched. */
    MANAGED,
    /** Endpoint whose OS is supported only in part. */
    PARTIAL,
    /** Known only from a vulnerability scanner's report, with no endpoint behind it. */
    VULNERABILITY_PARSER
}
