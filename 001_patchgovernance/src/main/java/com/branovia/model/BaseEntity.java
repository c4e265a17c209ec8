package com.branovia.model;

import com.branovia.commons.Identifiable;

import java.util.Objects;

/**
 * Base of the persisted entities: each entity declares its own id (with the sequence of its
 * table), this class compares entities by that id.
 */
public abstract class BaseEntity implements Identifiable {

    /**
     * True when both are null or both have the same id.
     */
    public static boolean isSameById(Identifiable first, Identifiable second) {
        if (first == null || second == null) {
            return first == second;
        }
        return Objects.equals(first.getId(), second.getId());
    }

    public boolean isSameIdentifiable(Identifiable first, Identifiable second) {
        return isSameById(first, second);
    }
}
