/*
 * Declares one calculation over an OS string, lists of group and remediation plan ids, and a time
 * range given as two Long values.
 */
package com.branovia.patchgovernance.services;

import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.dtos.predictivepatching.PredictivePatchingDto;
import java.util.List;

public interface PredictivePatchingService {

    PredictivePatchingDto calculatePredictivePatching(String os, List<Long> groupsIdsParam, List<Long> rpIdsParam, Long startTime, Long endTime) throws PermissionException;
}
