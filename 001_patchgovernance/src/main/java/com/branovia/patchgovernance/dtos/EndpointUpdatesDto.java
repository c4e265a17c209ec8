package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// An update the endpoint scan reports, installed or missing (keys in any case).
@Data
@NoArgsConstructor
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
public class EndpointUpdatesDto {
    private String updateId;
    /** Id the endpoint's package manager installs the update by. */
    private String installId;
    /** Install ids of the duplicates merged into this entry. */
    private Set<String> installIds;
    private String title;
    private String category;
    private String severity;
    /** "yyyy-MM-dd HH:mm:ss" or another DateParser format. */
    private String creationTime;
    private List<String> product;
    private List<String> KBArticles;
    /** Comma-separated CVE names. */
    private String cves;
    private Boolean removalIsSupported;
    private Boolean installed = Boolean.FALSE;
    /** Windows update status as the Windows Update agent names it. */
    private String status;
}
