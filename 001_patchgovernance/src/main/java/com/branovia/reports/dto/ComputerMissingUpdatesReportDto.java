/*
 * Holds one endpoint and the updates it misses; ReportUtil writes one CSV row per update,
 * repeating the endpoint's fields, so an endpoint without updates produces no row.
 */
package com.branovia.reports.dto;

import java.util.Date;
import java.util.List;

import lombok.Data;

/** An endpoint with the updates it misses. */
@Data
public class ComputerMissingUpdatesReportDto {

    @Data
    public static class MissingUpdateReportDto {
        private String updateUid;
        private String title;
        private String category;
        private String severity;
        private List<String> os;
        private Date creationTime;
    }

    private String epName;
    private String ips;
    private String fullDomainName;
    private String groupName;
    private List<MissingUpdateReportDto> updates;
}
