/*
 * Declares a MapStruct mapping, exposed as a Spring bean, that turns an EndpointUpdatesDto into a
 * WindowsComputerUpdateItem.
 */
package com.branovia.patchgovernance.services.updates;

import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.dtos.wsus.WindowsComputerUpdateItem;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface ComputerUpdateItemMapper {

    WindowsComputerUpdateItem mapFrom(EndpointUpdatesDto dto);
}
