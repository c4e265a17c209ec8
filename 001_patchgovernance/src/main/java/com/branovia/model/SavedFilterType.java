package com.branovia.model;

/** Visibility of a saved filter: everyone's or its owner's only. */
public enum SavedFilterType {
    GLOBAL, PRIVATE
}
