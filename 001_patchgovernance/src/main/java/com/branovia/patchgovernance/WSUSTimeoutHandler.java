package com.branovia.patchgovernance;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.model.shared.LogLevel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Looks for a WSUS server time-out in a script's output and records it in the audit log. */
@Component
public class WSUSTimeoutHandler {

    private static final Logger logger = LoggerFactory.getLogger(WSUSTimeoutHandler.class);

    /** The WSUS API reports a time-out as a WebException "The operation has timed out" or as a timeout error text. */
    private static final Pattern TIMEOUT = Pattern.compile("[^\\r\\n]*(operation has timed out|timed out|timeout expired|request timeout)[^\\r\\n]*",
            Pattern.CASE_INSENSITIVE);

    @Autowired
    private LogService logService;

    @Autowired
    private SystemUserService systemUserService;

    /** Returns whether the output shows a WSUS time-out. */
    public boolean checkAndLogWSUSTimeout(String content, String taskName) {
        if (content == null || content.isEmpty()) {
            return false;
        }
        Matcher m = TIMEOUT.matcher(content);
        if (!m.find()) {
            return false;
        }
        String line = m.group().trim();
        logger.warn("WSUS server timed out during '{}': {}", taskName, line);
        logService.log(LogLevel.WARN, "WSUS server timed out during task '" + taskName + "'",
                "Consider raising the WSUS server's timeout settings. Output: " + line, systemUserService.readSystemUser());
        return true;
    }
}
