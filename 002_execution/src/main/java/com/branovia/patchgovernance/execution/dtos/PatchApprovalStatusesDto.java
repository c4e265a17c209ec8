/*
 * Bundles a set of groups with a list of per-update approval statuses. Both setters return the
 * instance for chaining, and the getters hand back the stored collections themselves.
 */
package com.branovia.patchgovernance.execution.dtos;

import java.util.List;
import java.util.Set;

public class PatchApprovalStatusesDto {

	private Set<GroupDto> groups;

	private List<ApprovalStatusDto> approvalStatuses;

	public PatchApprovalStatusesDto setGroups(Set<GroupDto> groups) {
		this.groups = groups;
		return this;
	}

	public Set<GroupDto> getGroups() {
		return groups;
	}

	public PatchApprovalStatusesDto setApprovalStatuses(List<ApprovalStatusDto> approvalStatuses) {
		this.approvalStatuses = approvalStatuses;
		return this;
	}

	public List<ApprovalStatusDto> getApprovalStatuses() {
		return approvalStatuses;
	}

}
