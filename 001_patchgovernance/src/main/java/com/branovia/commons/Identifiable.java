package com.branovia.commons;

/**
 * Something that has a database id.
 */
public interface Identifiable {
    Long getId();
}
