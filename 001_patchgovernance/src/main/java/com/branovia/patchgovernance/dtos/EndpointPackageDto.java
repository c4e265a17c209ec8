/*
 * JSON keys match in any case and unknown keys are skipped. installed stays true when a report
 * omits it.
 */
package com.branovia.patchgovernance.dtos;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

// A package an endpoint reports, with its version ("[epoch:]version-release") and build time.
@Data
@NoArgsConstructor
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
public class EndpointPackageDto {
    /**
     * FastDateFormat is thread-safe, so one static instance serves every object. The fixed UTC
     * zone keeps the reading independent of the server's zone.
     */
    private static final FastDateFormat BUILD_TIME_FORMAT =
            FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));

    private String name;
    private String version;
    private Date buildTime;
    private Boolean installed = Boolean.TRUE;

    /** The build time as "yyyy-MM-dd HH:mm:ss" in UTC; blank clears it. */
    public EndpointPackageDto setBuildTime(String buildTime) {
        // Lombok generates no setBuildTime of its own because this method has that name, so build
        // time is only ever set from text. Leading and trailing spaces are trimmed before parsing.
        try {
            this.buildTime = StringUtils.isBlank(buildTime) ? null : BUILD_TIME_FORMAT.parse(buildTime.trim());
        } catch (ParseException e) {
            // Wrapping the checked ParseException keeps this chained setter free of a throws
            // clause. A malformed time fails the whole deserialisation.
            throw new IllegalArgumentException("Package build time not as yyyy-MM-dd HH:mm:ss: " + buildTime, e);
        }
        return this;
    }
}
