/*
 * Holds, for one OsName and its OsFamily, the total server count and the counts of compliant,
 * failed, in-progress, exempted and pending servers.
 */
package com.branovia.patchgovernance.dtos.compliance;

import com.branovia.os.OsFamily;
import com.branovia.os.OsName;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// Server counts of one OS by compliance state.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ServerOsComplianceSummaryDto {
    private OsName os;
    private OsFamily osFamily;
    /**
     * Boxed Long, so an unset count is null, not 0.
     */
    private Long totalServers;
    private Long compliantServers;
    private Long failedServers;
    private Long inProgressServers;
    private Long exemptedServers;
    private Long pendingServers;
}
