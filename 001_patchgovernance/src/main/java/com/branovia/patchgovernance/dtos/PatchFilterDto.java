package com.branovia.patchgovernance.dtos;

import com.branovia.core.users.dtos.SimpleUserDto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// A saved update filter, with the names of the rules using it and its validation errors.
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class PatchFilterDto {
    private Long id;
    private String name;
    private String description;
    /** The filter as JSON query text. */
    private String filters;
    private SimpleUserDto createdBy;
    private SimpleUserDto modifiedBy;
    private List<String> autoRPRules;
    private List<String> patchLimitationRules;
    private List<PatchFilterErrorDto> errors;
}
