package com.branovia.patchgovernance.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Component;

/**
 * Reads a JSON output file into an object; %20 in the given path is turned back into a blank
 */
@Component
public class PsJsonOutputParser {

    /**
     * Only this exact escape is undone. Any other percent escape stays as it is.
     */
    private static final String WHITESPACE = "%20";

    /**
     * The TypeReference sets the result type. A missing file or malformed JSON ends in
     * IOException.
     */
    public Object parsePsJsonOutputFile(TypeReference psCollection, String filePath) throws IOException {
        // convert %20 in the file path to blanks
        String fixedFileName = filePath.replaceAll(WHITESPACE, " ");
        // read file to object
        return new ObjectMapper().readValue(new File(fixedFileName), psCollection);

    }

}
