/*
 * Holds one item of a sync task response as plain strings. Lombok generates the accessors, equals,
 * hashCode and toString, and Jackson skips unknown JSON fields.
 */
package com.branovia.patchgovernance.execution.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WsusSyncTaskResponseItem {

	private String group;
	private String groupUid;
	private String updateUid;
	private String updateLegacyName;
	private String approvalStatus;
	private String errorMessage;
	private String changeStatus;
	private String statusBefore;

}
