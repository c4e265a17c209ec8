package com.branovia.patchgovernance.execution.dtos;

import lombok.Data;

/** A WSUS computer group in the approval-sync data file, by name and WSUS uid. */
@Data
public class GroupDto {

	private String name;
	private String uid;
}
