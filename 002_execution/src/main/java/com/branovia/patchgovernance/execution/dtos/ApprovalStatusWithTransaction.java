/*
 * Pairs a per-computer update status record with an approval status. The transaction id, patch and
 * operation id are read straight through the wrapped record rather than being stored here, so they
 * always reflect that record's current values.
 */
package com.branovia.patchgovernance.execution.dtos;

import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.UpdatePatch;

public class ApprovalStatusWithTransaction {

	private ComputerUpdateStatus computerUpdateStatus;
	private ApprovalStatus status;

	/**
	 * Each delegating getter throws NullPointerException until setComputerUpdateStatus has been
	 * called with a non-null value.
	 */
	public String getTransactionId() {
		return computerUpdateStatus.getTransactionId();
	}

	public UpdatePatch getPatch() {
		return computerUpdateStatus.getUpdate();
	}

	public ApprovalStatus getStatus() {
		return status;
	}

	public ApprovalStatusWithTransaction setStatus(ApprovalStatus status) {
		this.status = status;
		return this;
	}

	public String getIdForOperation() {
		return computerUpdateStatus.getIdForOperation();
	}

	public ComputerUpdateStatus getComputerUpdateStatus() {
		return computerUpdateStatus;
	}

	public ApprovalStatusWithTransaction setComputerUpdateStatus(ComputerUpdateStatus computerUpdateStatus) {
		this.computerUpdateStatus = computerUpdateStatus;
		return this;
	}

}
