package com.branovia.properties;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

import lombok.Getter;
import lombok.Setter;

/**
 * Content of the ITSM tickets opened for plans, bound from "itsm.*":
 * itsm.variables (comma-separated names of computed ticket fields), itsm.text[field] (fixed field
 * values), itsm.time-offset[field] (minutes from now, sent as a date) and itsm.timezone (zone of
 * the dates sent, UTC by default). The brackets keep field names such as "assignment_group" whole.
 */
@Getter
@Setter
@Component
@ConfigurationProperties(prefix = "itsm")
public class ItsmProperties {
    private String variables;
    private Map<String, String> text = new LinkedHashMap<>();
    private Map<String, Long> timeOffset = new LinkedHashMap<>();
    private String timezone = "UTC";
}
