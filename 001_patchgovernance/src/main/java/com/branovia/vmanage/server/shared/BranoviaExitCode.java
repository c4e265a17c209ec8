package com.branovia.vmanage.server.shared;

/** Exit codes of the scripts the endpoint agents run. */
public enum BranoviaExitCode {
    OK(0),
    SCRIPT_FAILURE(1),
    WRONG_POWERSHELL_VERSION(2),
    EMPTY_UPDATES(3),
    NO_NEW_PATCHING(4);

    private final long value;

    BranoviaExitCode(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
