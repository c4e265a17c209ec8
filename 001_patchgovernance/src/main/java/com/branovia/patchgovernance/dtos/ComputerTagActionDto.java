package com.branovia.patchgovernance.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;

// Request (and echoed response) to add or remove tags on the endpoints a compliance query selects.
@Data
@NoArgsConstructor
public class ComputerTagActionDto {
    private String query;
    private Long[] tags;
}
