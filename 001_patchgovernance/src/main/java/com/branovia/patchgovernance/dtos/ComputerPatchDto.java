/*
 * One patch of an endpoint in a plan, with the plan's approval status, severity and install status
 * as text.
 */
package com.branovia.patchgovernance.dtos;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ComputerPatchDto {
    private String updateId;
    private String updateName;
    private String approvalStatus;
    private String severity;
    private String status;
    private List<String> product;
}
