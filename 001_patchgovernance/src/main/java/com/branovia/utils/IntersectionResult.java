package com.branovia.utils;

// How a checked set relates to a base set (see CollectionUtil.getIntersectionResult).
public enum IntersectionResult {
    /** Both sets hold the same elements. */
    EQUAL,
    /** The checked set holds every element of the base set and more. */
    INCLUDING,
    /** The checked set holds only elements of the base set, but not all of them. */
    INCLUDED,
    /** The sets share some elements, and each has elements the other lacks. */
    INTERSECT,
    /** The sets share no element (an empty set shares nothing). */
    NOT_INTERSECT
}
