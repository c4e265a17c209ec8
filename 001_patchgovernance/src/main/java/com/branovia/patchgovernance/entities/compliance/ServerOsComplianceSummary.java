/*
 * Plain data holder filled per OS for the dashboard; the counts are boxed Longs, so any of them is
 * null when nothing set it.
 */
package com.branovia.patchgovernance.entities.compliance;

import com.branovia.os.OsFamily;
import com.branovia.os.OsName;

import lombok.Getter;
import lombok.Setter;

/** Patching state counts of the servers of one OS. */
@Getter
@Setter
public class ServerOsComplianceSummary {

    private OsName os;

    private OsFamily osFamily;

    private Long totalServers;

    private Long failedServers;

    private Long inProgress;

    private Long exemptedServers;

    private Long pendingServers;

    private Long compliantServers;
}
