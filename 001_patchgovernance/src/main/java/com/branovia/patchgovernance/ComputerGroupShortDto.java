package com.branovia.patchgovernance;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A computer group by id and name only. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ComputerGroupShortDto {

    private Long id;
    private String name;
}
