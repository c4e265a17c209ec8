/*
 * Creates the ComputerUpdateStatus of one computer and one update patch from an endpoint updates
 * DTO, for the Windows wsusless case.
 */
package com.branovia.patchgovernance.services.updates;

import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;

public interface ComputerUpdateStatusService {

    ComputerUpdateStatus createWindowsWsuslessUpdateStatus(EndpointUpdatesDto dto, PgComputer pgComputer, UpdatePatch updatePatch);
}
