/*
 * One validation error of a saved patch filter, with the filter's name and the message.
 */
package com.branovia.patchgovernance.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PatchFilterErrorDto {
    private String filterName;
    private String error;
}
