/*
 * Implements the mapper by hand as a Spring component, copying only the update id and the status
 * from the dto into a new item.
 */
package com.branovia.patchgovernance.services.updates;

import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.dtos.wsus.WindowsComputerUpdateItem;

import org.springframework.stereotype.Component;

@Component
public class ComputerUpdateItemMapperImpl implements ComputerUpdateItemMapper{

    @Override
    public WindowsComputerUpdateItem mapFrom(EndpointUpdatesDto dto) {
        // A null dto yields null rather than an empty item.
        if ( dto == null ) {
            return null;
        }

        WindowsComputerUpdateItem windowsComputerUpdateItem = new WindowsComputerUpdateItem();

        windowsComputerUpdateItem.setUpdateId( dto.getUpdateId() );
        windowsComputerUpdateItem.setStatus( dto.getStatus() );

        return windowsComputerUpdateItem;
    }
}
