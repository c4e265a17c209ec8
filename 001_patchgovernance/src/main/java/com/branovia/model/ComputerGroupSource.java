package com.branovia.model;

// Who manages a computer group: this server or a WSUS server.
public enum ComputerGroupSource {
    INTERNAL, WSUS
}
