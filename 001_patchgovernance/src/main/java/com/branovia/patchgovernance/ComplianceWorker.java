package com.branovia.patchgovernance;

import com.branovia.core.security.utils.UserLoginTemplate;
import com.branovia.core.users.services.SystemUserService;
import com.branovia.patchgovernance.services.ComputerComplianceCalculatorService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Calculates computer compliance one computer at a time on a background thread, as the system
 * user. A computer already waiting in the queue is not queued twice; a request made inside a
 * transaction is queued once that transaction commits, so the worker reads the committed data.
 */
@Component
public class ComplianceWorker {

    private static final Logger logger = LoggerFactory.getLogger(ComplianceWorker.class);

    private final Set<Long> queued = ConcurrentHashMap.newKeySet();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "compliance-worker");
        t.setDaemon(true);
        return t;
    });

    @Autowired
    @Lazy
    private ComputerComplianceCalculatorService calculatorService;

    @Autowired
    private UserLoginTemplate loginTemplate;

    @Autowired
    private SystemUserService systemUserService;

    @Autowired
    private ConcurrentRpAccess rpAccess;

    public void addAndProcess(Long computerId) {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    enqueue(computerId);
                }
            });
        } else {
            enqueue(computerId);
        }
    }

    private void enqueue(Long computerId) {
        if (queued.add(computerId)) {
            executor.execute(() -> process(computerId));
        }
    }

    private void process(Long computerId) {
        queued.remove(computerId);
        try {
            loginTemplate.invokeSecured(() -> {
                calculatorService.calculateAndPersistComplianceForComputer(computerId);
                return null;
            }, systemUserService.readSystemUser());
        } catch (Exception e) {
            // the calculator releases the computer itself; this covers a failure before it ran
            rpAccess.removeComputer(computerId);
            logger.error("Compliance calculation failed for computer id={}", computerId, e);
        }
    }

    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }
}
