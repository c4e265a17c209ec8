/*
 * Collects AIX updates by running a built-in shell automation task on the configured connected NIM
 * server and turning its JSON file output into AdvisoryDto records. At startup the task is found
 * or created as the system user. getAdvisories resolves the server and starts the task with
 * callbacks. The file-output callback passes each update to the caller's consumer, records its
 * uid, then gives the origin and all recorded uids to the consumer registered through
 * onCleanObsolete. That registration must come before task output arrives. hasToRun limits the
 * supplier to installations that have AIX computers.
 */
package com.branovia.patchgovernance.services.advisories;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.automation.tasks.entities.AutomationScriptType;
import com.branovia.automation.tasks.entities.AutomationTask;
import com.branovia.automation.tasks.services.TaskResultListener;
import com.branovia.automation.tasks.utils.AutomationTaskHelper;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.event.AsyncContext;
import com.branovia.model.EndpointServer;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.AdvisoryDto;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.services.PgComputerService;
import com.branovia.patchgovernance.services.advisories.dtos.AixAdvisoryListDto;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.Pair;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AixAdvisorySupplier implements AdvisorySupplier {

    private static final String ORIGIN_NAME = "AixLocalDir";
    private final static String FETCH_AIX_PATCHES_TASK_NAME = "Collect AIX NIM updates";
    private final static String FETCH_AIX_PATCHES_TASK_DESCRIPTION = "Collect updates from AIX NIM";
    private final static String FETCH_AIX_PATCHES_FILE_NAME = "fetch-patches-aix-nim.sh";
    private static final String FETCH_AIX_PATCHES_SCRIPT_NAME = "Collect AIX NIM updates";
    private static final String FETCH_AIX_PATCHES_SCRIPT_DESCRIPTION = "Collect updates from AIX NIM";

    org.slf4j.Logger log = LoggerFactory.getLogger(AixAdvisorySupplier.class);

    /**
     * AdvisoryUbuntuUsnFromApiHelper is also an AdvisorySupplierHelper bean, so injection by type
     * alone would be ambiguous; the qualifier selects the base bean by its name.
     */
    @Autowired
    @Qualifier("AdvisorySupplierHelper")
    private AdvisorySupplierHelper helper;

    @Autowired
    private PgComputerService computerService;

    @Autowired
    private AutomationTaskHelper automationTaskHelper;

    @Autowired
    private AsyncContext asyncContext;

    @Autowired
    private EndpointServerService endpointServerService;

    @Autowired
    private BranoviaProperties properties;
    @Autowired
    private AixAdvisoryHelper aixAdvisoryHelper;

    /**
     * Set during startup and reused for every run. The task is created only if no task exists with
     * this name and script file.
     */
    private AutomationTask fetchAixPatchesTask;
    /**
     * Filled by extractAndConsumePatch and cleared after each successful file output, so it holds
     * the uids of one NIM listing.
     */
    private List<String> allUids = new LinkedList<>();
    /**
     * Stays null until onCleanObsolete is called. A file output that arrives before that fails at
     * the accept call and is only logged.
     */
    private Consumer<Pair<UpdateOrigin, List<String>>> cleanConsumer;


    @PostConstruct
    private void createOrInitTasks() {
        asyncContext.runAsSystemUser(() -> {
            fetchAixPatchesTask = automationTaskHelper.getAutomationTaskByNameAndBuiltInScriptFile(FETCH_AIX_PATCHES_TASK_NAME, FETCH_AIX_PATCHES_FILE_NAME);
            if (fetchAixPatchesTask == null) {
                log.info("Create script and task for AIX fetch NIM patches");
                fetchAixPatchesTask = automationTaskHelper.createAutomationTask(FETCH_AIX_PATCHES_TASK_NAME,
                        FETCH_AIX_PATCHES_TASK_DESCRIPTION,
                        FETCH_AIX_PATCHES_SCRIPT_NAME, FETCH_AIX_PATCHES_SCRIPT_DESCRIPTION,
                        FETCH_AIX_PATCHES_FILE_NAME, AutomationScriptType.SH,
                        Collections.emptyList(),
                        Collections.singletonList(OsName.ALL_AIX),
                        false);
            }
        });
    }

    @Override
    public void getAdvisories(Consumer<AdvisoryDto> advisoryDtoConsumer) throws IOException {
        // Throws IllegalStateException before any task runs when no NIM server is configured or
        // none is connected.
        Long nimServerId = getNimServerId();
        TaskResultListener resultConsumer = new TaskResultListener().
                        setOnFileOutput(getTaskResultConsumer(advisoryDtoConsumer, log)).
                        setOnFail(getTaskFailedConsumer(log));
        // Results come back asynchronously through the listener callbacks, not as a return value,
        // and the task targets only the one NIM server.
        automationTaskHelper.runTaskActivityWithCallable(fetchAixPatchesTask, resultConsumer,
                    Collections.singletonList(nimServerId), true);
    }

    @Override
    public void onCleanObsolete(Consumer<Pair<UpdateOrigin, List<String>>> onCleanConsumer) {
        this.cleanConsumer = onCleanConsumer;
    }

    /**
     * A failed task is only logged, so that run produces no advisories and no cleanup call.
     */
    private BiConsumer<Long, String> getTaskFailedConsumer(Logger log) {
        return (taskItemId, message) -> {
            log.error("AIX NIM advisories task failed with message: " + message);
        };
    }

    /**
     * Each file output is parsed as an advisory list. For each entry, the update id carries the
     * category prefix and the payload is the patch directory. Any exception is logged, and in that
     * case allUids is not cleared, so its uids carry over into the next output.
     */
    private BiConsumer<Long, String> getTaskResultConsumer(final Consumer<AdvisoryDto> advisoryDtoConsumer, Logger log) {
        return (taskItemId, content) -> {
            try {
                AixAdvisoryListDto advisoryList = new ObjectMapper().readValue(content, AixAdvisoryListDto.class);
                advisoryList.getAdvisories().forEach(advDto -> extractAndConsumePatch(advisoryDtoConsumer, advDto.getUpdateId(), advDto.getPayload()));
                // The same list instance is handed over and then cleared, so a consumer that keeps
                // the reference later finds it empty.
                cleanConsumer.accept(new Pair<>(getOrigin(), allUids));
                allUids.clear();
            } catch (Exception e) {
                log.error("Failed to extract advisories data", e);
            }
        };
    }

    /**
     * When several connected endpoints match the name or IP, the first one returned is used.
     */
    private Long getNimServerId() {
        String nimServerNameOrIp = properties.getAixNimNameOrIp();
        if (StringUtils.isBlank(nimServerNameOrIp)) {
            throw new IllegalStateException("NIM server name/IP is not configured");
        }
        List<EndpointServer> nimServer = endpointServerService.readConnectedEndpointByNameOrDnsnameOrHostnameOrIp( nimServerNameOrIp);
        if (nimServer.isEmpty()) {
            throw new IllegalStateException("Not found a connected NIM server with name/IP: " + nimServerNameOrIp);
        }
        return nimServer.get(0).getId();
    }

    private void extractAndConsumePatch(Consumer<AdvisoryDto> advisoryDtoConsumer,
                                        String categoryAndUid, String patchDir) {
        // The stored update id drops the category prefix. allUids gets the same prefix-free id, so
        // cleanup compares ids in the same form as the advisories.
        String pureUid = aixAdvisoryHelper.extractPureUid(categoryAndUid);
        allUids.add(pureUid);
        String os = aixAdvisoryHelper.extractReadableOs(categoryAndUid);

         // Severity is fixed at UNSPECIFIED, and the creation time can be null for identifiers too
         // short to carry a year-week suffix.
         advisoryDtoConsumer.accept(new AdvisoryDto()
                        .setPayloadPath(patchDir)
                        .setUpdateId(pureUid)
                        .setTitle(aixAdvisoryHelper.buildTitle(os, categoryAndUid))
                        .setOperationSystem(os + " ")
                        .setProduct(List.of(os))
                        .setCategory(aixAdvisoryHelper.extractCategory(categoryAndUid))
                        .setSeverity("UNSPECIFIED")
                        .setCreationTime(aixAdvisoryHelper.extractTime(categoryAndUid, log)));
    }

    @Override
    public UpdateOrigin getOrigin() {
        return helper.getOrigin(ORIGIN_NAME);
    }

    @Override
    public String getSupplierName() {
        return "AIX NIM patches list";
    }

    @Override
    public boolean hasToRun() {
        // Skips the NIM task entirely unless at least one computer runs AIX, counting every OS in
        // the ALL_AIX hierarchy.
        return computerService.countComputersByOsList(OsName.ALL_AIX.getHierarchyToChildren()) > 0;
    }
}
