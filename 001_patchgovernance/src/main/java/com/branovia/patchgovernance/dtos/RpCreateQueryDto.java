package com.branovia.patchgovernance.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;

// Request to create a plan from a computers query and an updates query.
@Data
@NoArgsConstructor
public class RpCreateQueryDto {
    private String rpName;
    private String description;
    private String computersQry;
    private String updatesQry;
}
