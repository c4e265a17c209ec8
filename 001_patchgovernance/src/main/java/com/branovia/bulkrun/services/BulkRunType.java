package com.branovia.bulkrun.services;

/** The kinds of runs made on many endpoints in bounded batches. */
public enum BulkRunType {
    EP_UPDATE_SCAN
}
