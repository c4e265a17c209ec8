package com.branovia.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The log the event listeners write the events they receive to (logger "com.branovia.events"). */
public final class EventLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.branovia.events");

    private EventLogger() {
    }

    public static Logger get() {
        return LOGGER;
    }
}
