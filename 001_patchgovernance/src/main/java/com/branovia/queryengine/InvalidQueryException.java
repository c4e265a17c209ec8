package com.branovia.queryengine;

/** A query the engine cannot run as written: bad JSON, an unknown field, operator or sort key, a bad value. */
public class InvalidQueryException extends IllegalArgumentException {

    public InvalidQueryException(String message) {
        super(message);
    }

    public InvalidQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
