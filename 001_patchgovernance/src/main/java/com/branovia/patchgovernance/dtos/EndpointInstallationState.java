package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

// Output of the endpoint update scan script: {"Updates": [...], "Packages": [...]} (keys in any case).
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
public class EndpointInstallationState {
    private List<EndpointUpdatesDto> updates;
    private List<EndpointPackageDto> packages;
}
