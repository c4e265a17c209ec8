package com.branovia.patchgovernance.dtos;

import lombok.Data;
import lombok.NoArgsConstructor;

// Request body holding a JSON query over pg computers.
@Data
@NoArgsConstructor
public class PgComputerFilterDto {
    private String filter;
}
