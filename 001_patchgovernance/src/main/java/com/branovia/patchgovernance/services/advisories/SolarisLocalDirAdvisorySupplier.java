/*
 * Turns Solaris 10 patch payloads found in the solaris folder of the local repository into
 * advisories, and deletes stored Solaris 10 patches whose payload is gone. getAdvisories scans the
 * folder. It reads unpacked directories when NFS mode is on and .zip files when it is off, and
 * hands each new payload's patchset.conf to extractAndConsumePatch, which builds and publishes the
 * advisory. The visitedPatchFiles map lasts across runs and ties each payload key (file name plus
 * modification time) to its patch uid, so unchanged payloads are skipped. Each getAdvisories call
 * rebuilds patchesWithoutPayload, and extractAndConsumePatch depends on it, so that method only
 * works during a scan.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.UpdatesService;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SolarisLocalDirAdvisorySupplier implements AdvisorySupplier {

    private static final String RECPATCHSET = "recpatchset=";
    private static final String TITLE = "title=";
    /**
     * Captures a yyyy-MM-ddTHH:mm:ss date-time only when it ends the string; extractTime applies
     * it to the patch uid.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile(".*(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})$");
    private static final String SOLARIS_DIR = "solaris";

    Logger log = LoggerFactory.getLogger(SolarisLocalDirAdvisorySupplier.class);

    private static final String ORIGIN_NAME = "SolarisLocalDir";

    private static final String PATCHSET_CONF = "patchset.conf";

    @Autowired
    @Qualifier("AdvisorySupplierHelper")
    private AdvisorySupplierHelper helper;

    @Autowired
    private PgComputerService computerService;

    @Autowired
    private BranoviaProperties properties;

    @Autowired
    private ZipUtils zipUtils;

    @Autowired
    private UpdatesService updatesService;

    /**
     * Kept between runs: payload key to patch uid for every payload already published. Entries are
     * dropped when their payload vanishes or their patch is deleted.
     */
    private Map<String,String> visitedPatchFiles = new HashMap<>();

    /**
     * Stored Solaris 10 uids for which no payload has been seen yet. Whatever is still here after
     * the scan is deleted from storage.
     */
    private List<String> patchesWithoutPayload;

    @Override
    public void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {
        String repositoryDir = properties.getLocalRepositoryDir();
        // With no repository configured, nothing is scanned and nothing is deleted.
        if (StringUtils.isEmpty(repositoryDir)) {
            return;
        }

        // Starts from every stored Solaris 10 uid. Uids already tied to a remembered payload are
        // taken out just below, and each uid parsed during the scan takes itself out.
        patchesWithoutPayload = updatesService.readByOsName(OsName.SOLARIS_10).stream().map(UpdatePatch::getUpdateUid).collect(Collectors.toList());

        // remove present advisories from list, all not removed from the visited patches
        patchesWithoutPayload.removeAll(visitedPatchFiles.values());

        // filter out the not seen payloads
        Map<String,String> notVisitedPatchFiles = new HashMap<>(visitedPatchFiles);

        // Chooses the payload form: with NFS on, only directories are read; with it off, only .zip
        // files are read.
        boolean nfsEnabled = properties.isLocalRepositoryNfsEnabled();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(Paths.get(repositoryDir, SOLARIS_DIR))) {
            for (Path patchFile : stream) {
                try {
                    if (Files.isDirectory(patchFile)) {
                        if (nfsEnabled) {
                            // The key changes when the directory's modification time changes, so
                            // an edited payload is read again under a new key.
                            String patchKey = createPatchId(patchFile);
                            notVisitedPatchFiles.remove(patchKey);

                            // A payload already published under this exact key is skipped; its uid
                            // was already removed from the delete list above.
                            if (visitedPatchFiles.containsKey(patchKey)) {
                                continue;
                            }

                            Path patchsetConfig = Paths.get(patchFile.toString(), PATCHSET_CONF);
                            // A new directory without patchset.conf publishes nothing and is not
                            // remembered.
                            if (Files.exists(patchsetConfig)) {
                                extractAndConsumePatch(patchsetConfig, advisoryDtoConsumer, patchKey, patchFile);
                            }
                        }
                    } else {
                        if (!nfsEnabled && patchFile.toString().endsWith(".zip")) {
                            // Same keying as for directories: file name plus the zip's
                            // modification time.
                            String patchKey = createPatchId(patchFile);
                            notVisitedPatchFiles.remove(patchKey);

                            if (visitedPatchFiles.containsKey(patchKey)) {
                                continue;
                            }

                            processPatchFile(patchFile, advisoryDtoConsumer, patchKey);
                        }
                    }
                } catch (Exception e) {
                     //catch any exception so that if one patch is corrupted, process can still use the other patches.
                    log.error("Failed to process solaris patch payload: " + patchFile.toAbsolutePath().toString(), e);
                }
            }
        }

        // filter out the payloads not present on the solarisLocal dir anymore, the visitedPatchFiles will be updated at the end of the flow.
        visitedPatchFiles.keySet().removeAll(notVisitedPatchFiles.keySet());
        // Uids still held under a current key survive. For example, if A.zip was touched, its old
        // key lands here, but the same uid sits in visitedPatchFiles under the new key, so the
        // patch is not deleted.
        notVisitedPatchFiles.values().removeAll(visitedPatchFiles.values());
        // The uids left belong to payloads that disappeared from the folder, and they join the
        // delete list.
        patchesWithoutPayload.addAll(notVisitedPatchFiles.values());

        if (!patchesWithoutPayload.isEmpty()) {
            // Removes stored patches that have no payload in the folder and no remembered one.
            updatesService.deletePatchesUpdateUidIn(patchesWithoutPayload);
            // clean also the hashmap, to not add again this updates to the patchesWithoutPayload at the beginning of next flows.
            visitedPatchFiles.entrySet().removeIf(entry -> patchesWithoutPayload.contains(entry.getValue()));
        }
    }

    /**
     * Expects a zip named X.zip to hold X/patchset.conf. It unpacks only that entry into a fresh
     * temporary directory and parses it there. The directory is removed afterwards even when
     * parsing throws, and errors while removing it are swallowed.
     */
    private void processPatchFile(Path patchFile, Consumer<AdvisoryDto> advisoryDtoConsumer, String patchKey) throws IOException {
        File outputDir = null;
        try {
            String patchFileName = patchFile.getFileName().toString();
            // Drops the four characters of ".zip"; for example, p1.zip gives the folder name p1.
            String mainFolder = patchFileName.substring(0, patchFileName.length() - 4);
            String patchConfig = mainFolder + File.separator + PATCHSET_CONF;

            outputDir = Files.createTempDirectory("solaris_patch_").toFile();
            zipUtils.unzip(patchFile.toAbsolutePath().toFile(), outputDir, Collections.singletonList(patchConfig));
            // Passes the original zip path, so the advisory's payload path names the zip and not
            // the temporary copy.
            extractAndConsumePatch(Paths.get(outputDir.getAbsolutePath(), patchConfig), advisoryDtoConsumer, patchKey, patchFile);
        } finally {
            if (outputDir != null) {
                try {
                    FileUtils.deleteDirectory(outputDir);
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Reads lines up to the first title= line and keeps the last recpatchset= value seen before
     * it; lines after the title are never read. It then drops the uid from the delete list,
     * publishes an advisory with fixed Solaris 10 OS, product, CPU category and CRITICAL severity,
     * and remembers the payload key.
     */
    private void extractAndConsumePatch(Path file, Consumer<AdvisoryDto> advisoryDtoConsumer, String patchKey, Path patchFile) throws IOException {
        BufferedReader reader = null;
        String uid = null;
        String title = null;

        try {
            reader = Files.newBufferedReader(file);
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith(RECPATCHSET)) {
                    uid = line.substring(RECPATCHSET.length());
                } else if ((line.startsWith(TITLE))) {
                    title = line.substring(TITLE.length());
                    // Strips at most one double quote at each end; for example, title="Patch set"
                    // yields Patch set.
                    if (title.charAt(0) == '"') {
                        title = title.substring(1);
                    }
                    if (title.charAt(title.length() - 1) == '"') {
                        title = title.substring(0, title.length() - 1);
                    }
                    break;
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        patchesWithoutPayload.remove(uid);

        advisoryDtoConsumer.accept(
            new AdvisoryDto()
                .setPayloadPath(SOLARIS_DIR + File.separator + patchFile.getFileName().toString())
                .setUpdateId(uid)
                .setTitle(title == null ? uid : title)
                .setOperationSystem("SunOS 5.10 ")
                .setProduct(List.of("Solaris 10"))
                .setCategory("CPU")
                .setSeverity("CRITICAL")
                .setCreationTime(extractTime(uid))
        );
        // Recorded only after the consumer accepted the advisory. If parsing or publishing throws,
        // the payload stays unvisited and is tried again on the next run.
        visitedPatchFiles.put(patchKey, uid);
    }

    /**
     * Turns a uid ending in date, T and time into date, space and time. If the uid has no such
     * ending, it logs a warning and returns the current time in the same yyyy-MM-dd HH:mm:ss
     * layout.
     */
    private String extractTime(String uid) {
        Matcher matcher = TIME_PATTERN.matcher(uid);
        if (matcher.find()) {
            return matcher.group(1).replace('T', ' ');
        }
        log.warn("Cannot extract Solaris 10 patchset date, falling back to the current date");
        return DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Concatenates the file name with the string form of its last-modified FileTime, so the same
     * name with a new timestamp gives a different key.
     */
    private String createPatchId(Path patchFile) throws IOException {
        BasicFileAttributes attr = Files.readAttributes(patchFile, BasicFileAttributes.class);
        return patchFile.getFileName().toString() + attr.lastModifiedTime();
    }

    @Override
    public UpdateOrigin getOrigin() {
        return helper.getOrigin(ORIGIN_NAME);
    }

    @Override
    public String getSupplierName() {
        return "Solaris local directory";
    }

    @Override
    public boolean hasToRun() {
        // Runs only if at least one computer has Solaris 10 or an OS below it in the hierarchy.
        return computerService.countComputersByOsList(OsName.SOLARIS_10.getHierarchyToChildren()) > 0;
    }

}
