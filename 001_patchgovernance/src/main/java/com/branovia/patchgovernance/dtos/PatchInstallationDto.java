package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// The outcome of installing one update on an endpoint, as the patch install script reports it.
@Data
@NoArgsConstructor
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatchInstallationDto {
    /** The update id as the endpoint names it. */
    private String updateTargetId;
    /** "installed", "install_fail", "download_fail", ... */
    private String status;
    /** "yyyy-MM-dd HH:mm:ss" GMT. */
    private String endTime;
    private String transactionId;
    /** Packages the installation left on the endpoint. */
    private List<EndpointPackageDto> endpointPackages = new ArrayList<>();
}
