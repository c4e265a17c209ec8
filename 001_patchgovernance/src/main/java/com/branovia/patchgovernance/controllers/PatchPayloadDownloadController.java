/*
 * Streams a stored patch payload file to the client as a download attachment. The patch uid from
 * the query string is resolved by the updates service to a file name, which is joined to the
 * configured local repository directory. A missing uid gives 400. An unresolved name, an empty
 * directory setting, an absent file or a directory path each give 404. Every error branch returns
 * right after sendError, so nothing further is written.
 */
package com.branovia.patchgovernance.controllers;

import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.properties.BranoviaProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/patchPayloadDownload")
public final class PatchPayloadDownloadController {

    @Autowired
    private UpdatesService updatesService;

    @Autowired
    private BranoviaProperties properties;

    @RequestMapping(method = RequestMethod.GET)
    public void streamPatchPayloadFile(final String patch, final HttpServletResponse response) throws IOException {
        if (patch == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "'patch=<patch-uid> is required");
            return;
        }

        final String payloadFileName = updatesService.getPayloadFileName(patch);
        final String localRepoDir = properties.getLocalRepositoryDir();
        if (payloadFileName == null || StringUtils.isEmpty(localRepoDir)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Patch payload file not found");
            return;
        }

        final Path payloadFile = Paths.get(localRepoDir, payloadFileName);
        if (!Files.exists(payloadFile)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Patch payload file not found");
            return;
        }

        // Files.exists is true for directories, so they must be rejected separately before any
        // attempt to open them.
        if (Files.isDirectory(payloadFile)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "The payload location is a directory, cannot be downloaded");
            return;
        }

        try (final OutputStream out = response.getOutputStream()) {
            // The headers are set before the first write, while the response is still uncommitted,
            // so they take effect.
            response.setContentType("application/x-download");
            response.setHeader("Content-Disposition", "attachment; filename=" + payloadFile.getFileName().toString());

            try (final InputStream input = Files.newInputStream(payloadFile)) {
                // Buffer of 128 KiB, i.e. 131072 bytes. A 300 KiB file would typically take reads
                // of 131072, 131072 and 45056 bytes, then -1.
                final byte[] buffer = new byte[1024 * 128];
                while (true) {
                    final int size = input.read(buffer);
                    // read returns -1 only at end of stream.
                    if (size == -1) {
                        break;
                    }
                    // Writes only the bytes actually read, because the last read usually fills
                    // just part of the buffer.
                    out.write(buffer, 0, size);
                }
            }
            out.flush();
        }
    }
}
