package com.branovia.patchgovernance.dtos.wsus;

import lombok.Data;
import lombok.NoArgsConstructor;

// An update's status on one Windows computer.
@Data
@NoArgsConstructor
public class WindowsComputerUpdateItem {
    private String updateId;
    private String status;
}
