package com.branovia.patchgovernance.entities.compliance;

import lombok.Getter;
import lombok.Setter;

/** Numbers of plans per board column. */
@Getter
@Setter
public class RemediationPlansStateCount {

    private long newRp;

    private long pendingRp;

    private long inProgressRp;

    private long completedRp;
}
