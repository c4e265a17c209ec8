package com.branovia.patchgovernance.execution.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** Output of the WSUS approval-sync script: one item per group and update it handled. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WsusSyncTaskResponse {

	private List<WsusSyncTaskResponseItem> results = new ArrayList<>();
}
