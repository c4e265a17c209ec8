package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.dtos.PatchExecutionResultDto;
import com.branovia.patchgovernance.dtos.PatchInstallationDto;
import com.branovia.patchgovernance.entities.PgComputer;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads the JSON report that the agent's patch-install and update-scan scripts print. Scripts may
 * print log lines before and after the JSON, so the text around it is cut off first.
 */
@Component
public class PatchExecutionResultParser {

    private static final Logger logger = LoggerFactory.getLogger(PatchExecutionResultParser.class);

    private static final String[] RESULT_SECTIONS = {"Installations", "installations", "InstallationDtos", "installationDtos"};

    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
            .build();

    /**
     * The install results of one computer. Empty output gives a result without installations; a
     * bare JSON array is read as the list of installations.
     */
    public PatchExecutionResultDto parse(String output, PgComputer computer) throws IOException {
        PatchExecutionResultDto result = new PatchExecutionResultDto();
        result.setInstallationDtos(new ArrayList<>());
        if (output == null || output.trim().isEmpty()) {
            logger.warn("Empty patch execution output for computer {}", computer == null ? null : computer.getEndpointName());
            return result;
        }
        String json = trimUnparsable(output, RESULT_SECTIONS);
        JsonNode node = MAPPER.readTree(json);
        if (node == null || node.isNull() || node.isMissingNode()) {
            return result;
        }
        if (node.isArray()) {
            result.setInstallationDtos(new ArrayList<>(
                    Arrays.asList(MAPPER.treeToValue(node, PatchInstallationDto[].class))));
            return result;
        }
        PatchExecutionResultDto parsed = MAPPER.treeToValue(node, PatchExecutionResultDto.class);
        if (parsed.getInstallationDtos() == null) {
            parsed.setInstallationDtos(new ArrayList<>());
        }
        return parsed;
    }

    /**
     * Cuts the text down to the JSON document that holds the first of the named sections (a key
     * such as "Updates"): from the opening brace before that key to the last closing brace. With
     * none of the sections present, the first JSON object or array in the text is kept. Text
     * without any JSON is returned as it is.
     */
    public String trimUnparsable(String content, String[] sections) {
        if (content == null) {
            return null;
        }
        int keyIdx = -1;
        if (sections != null) {
            for (String section : sections) {
                int i = content.indexOf('"' + section + '"');
                if (i >= 0 && (keyIdx < 0 || i < keyIdx)) {
                    keyIdx = i;
                }
            }
        }
        int start;
        char close;
        if (keyIdx >= 0) {
            start = content.lastIndexOf('{', keyIdx);
            close = '}';
        } else {
            int obj = content.indexOf('{');
            int arr = content.indexOf('[');
            if (obj < 0 && arr < 0) {
                return content;
            }
            start = obj < 0 ? arr : (arr < 0 ? obj : Math.min(obj, arr));
            close = content.charAt(start) == '{' ? '}' : ']';
        }
        int end = content.lastIndexOf(close);
        if (start < 0 || end < start) {
            return content;
        }
        return content.substring(start, end + 1);
    }
}
