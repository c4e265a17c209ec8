package com.branovia.patchgovernance;

import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.utils.Pair;

/** How many computer update statuses have the given status (first: status, sec: count). */
public class StatusCounter extends Pair<EndpointUpdateStatus, Long> {

    public StatusCounter(EndpointUpdateStatus status, Long count) {
        super(status, count);
    }
}
