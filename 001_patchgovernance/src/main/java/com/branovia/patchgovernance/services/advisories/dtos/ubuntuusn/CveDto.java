package com.branovia.patchgovernance.services.advisories.dtos.ubuntuusn;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

// A CVE listed in an Ubuntu notice, with the Ubuntu priority.
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CveDto {
    private String priority;
}
