/*
 * Carries one update's approval status as two strings, with setters that return the instance so
 * calls can be chained.
 */
package com.branovia.patchgovernance.execution.dtos;

public class ApprovalStatusDto {

	private String updateUid;
	private String status;

	public ApprovalStatusDto setUpdateUid(String updateUid) {
		this.updateUid = updateUid;
		return this;
	}

	public String getUpdateUid() {
		return updateUid;
	}

	public ApprovalStatusDto setStatus(String status) {
		this.status = status;
		return this;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public String toString() {
		// Wraps both fields in quotes, so a null field prints as 'null'.
		return "ApprovalStatusDto{" + "updateUid='" + updateUid + '\'' + ", status='" + status + '\'' + '}';
	}
}
