package com.branovia.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.springframework.stereotype.Component;

// Extracts chosen entries of a zip archive.
@Component
public class ZipUtils {

    /**
     * Extracts the named entries ("dir/file", either separator) of {@code zipFile} below
     * {@code outputDir}, keeping their relative paths. Names not in the archive are skipped; an
     * entry that would land outside {@code outputDir} fails the call.
     */
    public void unzip(File zipFile, File outputDir, List<String> entryNames) throws IOException {
        Set<String> wanted = entryNames.stream().map(ZipUtils::normalize).collect(Collectors.toSet());
        Path root = outputDir.toPath().toAbsolutePath().normalize();
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = normalize(entry.getName());
                if (entry.isDirectory() || !wanted.contains(name)) {
                    continue;
                }
                Path target = root.resolve(name).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Zip entry outside the output directory: " + entry.getName());
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static String normalize(String name) {
        String n = name.replace('\\', '/');
        return n.startsWith("/") ? n.substring(1) : n;
    }
}
