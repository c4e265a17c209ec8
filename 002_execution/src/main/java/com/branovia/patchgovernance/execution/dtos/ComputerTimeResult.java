/*
 * Read-only projection of one grouped query row, holding a computer id and its latest start time.
 */
package com.branovia.patchgovernance.execution.dtos;

import java.util.Date;

import javax.persistence.Column;

public interface ComputerTimeResult {

    @Column(name = "computer")
    Long getComputer();

    @Column(name = "maxtime")
    Date getMaxtime();

}
