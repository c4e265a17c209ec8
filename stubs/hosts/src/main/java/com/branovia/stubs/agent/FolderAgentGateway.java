// Stand-in for the endpoint agents: instead of running a task on an endpoint it answers with
// output prepared in a folder, through the program's real result path.
package com.branovia.stubs.agent;

import com.branovia.automation.agents.AgentGateway;
import com.branovia.automation.agents.AgentTaskRequest;
import com.branovia.automation.tasks.services.AgentTaskResultService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Answers a task item after {@code branovia.agent.stand-in.answer-delay-ms} with the file
 * {@code <branovia.agent.stand-in.folder>/<endpoint>/<task>}: the endpoint folder is named by the
 * endpoint's name or, failing that, its id; the file by the task name (with '/' and '\' as '_') or,
 * failing that, the task's script file. The file's content is the output; the exit code is read
 * from {@code <file>.exitcode} and is 0 without it; an existing {@code <file>.reboot} reports that
 * the endpoint waits for a reboot. Without a file the item fails.
 */
@Component
public class FolderAgentGateway implements AgentGateway {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "agent-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    @Autowired
    private AgentTaskResultService resultService;

    @Value("${branovia.agent.stand-in.folder:}")
    private String folder;

    @Value("${branovia.agent.stand-in.answer-delay-ms:1000}")
    private long answerDelayMs;

    @Override
    public void send(AgentTaskRequest request) {
        scheduler.schedule(() -> answer(request), answerDelayMs, TimeUnit.MILLISECONDS);
    }

    private void answer(AgentTaskRequest request) {
        try {
            final Path output = findOutput(request);
            if (output == null) {
                resultService.onItemFailure(request.getAgentTaskItemId(), String.format(
                        "No output prepared for task '%s' on endpoint '%s' in '%s'",
                        request.getTaskName(), request.getEndpointName(), folder));
                return;
            }
            final String content = new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
            final Path exitCodeFile = output.resolveSibling(output.getFileName() + ".exitcode");
            final long exitCode = Files.isRegularFile(exitCodeFile)
                    ? Long.parseLong(new String(Files.readAllBytes(exitCodeFile), StandardCharsets.UTF_8).trim())
                    : 0L;
            final boolean rebootPending = Files.exists(output.resolveSibling(output.getFileName() + ".reboot"));
            logger.info("Answering {} with {} (exit code {}{})", request, output, exitCode,
                    rebootPending ? ", reboot pending" : "");
            resultService.onItemResult(request.getAgentTaskItemId(), exitCode, content, rebootPending);
        } catch (IOException | RuntimeException e) {
            logger.error("Cannot answer " + request, e);
            resultService.onItemFailure(request.getAgentTaskItemId(), "Agent stand-in error: " + e.getMessage());
        }
    }

    private Path findOutput(AgentTaskRequest request) {
        if (folder == null || folder.trim().isEmpty()) {
            return null;
        }
        final List<String> endpointDirs = new ArrayList<>();
        if (request.getEndpointName() != null) {
            endpointDirs.add(fileName(request.getEndpointName()));
        }
        endpointDirs.add(String.valueOf(request.getEndpointId()));
        final List<String> files = new ArrayList<>();
        if (request.getTaskName() != null) {
            files.add(fileName(request.getTaskName()));
        }
        if (request.getScriptFile() != null) {
            files.add(fileName(request.getScriptFile()));
        }
        for (String dir : endpointDirs) {
            for (String file : files) {
                final Path candidate = Paths.get(folder, dir, file);
                if (Files.isRegularFile(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static String fileName(String name) {
        return name.replace('/', '_').replace('\\', '_');
    }

    @PreDestroy
    public void shutdown() {
        scheduler.shutdownNow();
    }
}
