package com.branovia.management.patch.workflow.management.api.dtos;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An automatic remediation plan rule that uses a workflow. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UsedByAutoRPRuleDto {
    private Long id;
    private String name;
}
