package com.branovia.bulkrun.services;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * How a bulk run goes: at most maxToRun endpoints run at once; a run with no end after
 * runFailedAfterMins counts as failed, and a failed one runs again runFailedAfterMins after its
 * end, at most maxIterations times in a row; with periodical runs every endpoint runs again
 * periodicalRunDelayHours after its last end.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BulkRunConfiguration {

    private int maxToRun;

    private long runFailedAfterMins;

    private boolean enablePeriodicalRun;

    private double periodicalRunDelayHours;

    private int maxIterations;

    private BulkRunType type;
}
