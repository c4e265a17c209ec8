/*
 * Runs at patching-component startup and hands computer initialization to PgComputerInitExecutor,
 * ignoring the jetInitialized flag. Because executeComputersInit is marked @Async, init can return
 * before the work finishes when the call goes through the Spring proxy.
 */
package com.branovia.patchgovernance.services;

import com.branovia.event.PatchingComponentInitialization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PgComputerInit implements PatchingComponentInitialization {

    private static final Logger log = LoggerFactory.getLogger(PgComputerInit.class);

    private final PgComputerInitExecutor computerInitExecutor;

    @Autowired
    public PgComputerInit(PgComputerInitExecutor computerInitExecutor) {
        this.computerInitExecutor = computerInitExecutor;
    }

    public void init(boolean jetInitialized) {
        computerInitExecutor.executeComputersInit();
    }

    public String name() {
        return "PgComputerInit";
    }
}
