/*
 * Keeps, per Rp id, an atomic counter and a set of computer ids, and lets a caller block until the
 * counter is at or below zero and the set is empty. incrRp and decrRp move the counter, and
 * addComputer and removeComputer edit the sets. waitAndClearRp polls the counter first and then
 * the set, removing each map entry once its condition holds. The maps are ConcurrentHashMaps and
 * each set is wrapped by Collections.synchronizedSet, so the methods can be called from several
 * threads.
 */
package com.branovia.patchgovernance;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConcurrentRpAccess {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private static final String TIMEOUT_MSG = "Timeout occurred while waiting for compliance calculation result";
    private static final long WAIT_SLEEP_mSEC = 100;
    private static final long TIMEOUT_SEC = 300;
    /**
     * With 100 ms sleeps and a 300 s limit this is 1000*300/100 = 3000 polls per wait.
     */
    private static final long TIMEOUT_CYCLES = 1000 * TIMEOUT_SEC / WAIT_SLEEP_mSEC;

    private final ConcurrentHashMap<Long, AtomicInteger> rpCountersMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, Set<Long>> computerCountersMap = new ConcurrentHashMap<>();

    public int incrRp(Long id) {
        // computeIfAbsent creates the counter atomically, so concurrent first calls for one id
        // share a single counter, and the first increment returns 1.
        AtomicInteger counter = rpCountersMap.computeIfAbsent(id, k -> new AtomicInteger(0));
        return counter.incrementAndGet();
    }

    public int decrRp(Long id) {
        // An unknown or already cleared id creates no counter and returns 0.
        AtomicInteger counter = rpCountersMap.get(id);
        if (counter != null) {
            return counter.decrementAndGet();
        }
        return 0;
    }

    public void waitAndClearRp(Long id) {
        // The counter wait must finish before the set is polled. Each wait has its own 3000-poll
        // budget, and if the first wait throws, the set is left in the map.
        waitAndClear(id, rpCountersMap, i -> i.get() <= 0);
        waitAndClear(id, computerCountersMap, Set::isEmpty);
    }

    public void addComputer(Long rpId, Long id) {
        computerCountersMap.computeIfAbsent(rpId, k -> Collections.synchronizedSet(new HashSet<>())).add(id);
    }

    public void removeComputer(Long id) {
        // The caller gives no Rp id, so the computer id is removed from every set. Sets left empty
        // stay in the map until waitAndClearRp removes them.
        computerCountersMap.values().forEach(v -> v.remove(id));
    }

    private <T> void waitAndClear (Long id, ConcurrentHashMap<Long, T> countersMap, Predicate<T> removeCondition) {
        T counter = countersMap.get(id);
        if (counter != null) {
            int i;
            for (i = 0; i < TIMEOUT_CYCLES; i++) {
                if (removeCondition.test(counter)) {
                    countersMap.remove(id);
                    break;
                }
                try {
                    Thread.sleep(WAIT_SLEEP_mSEC);
                } catch (InterruptedException e) {
                    log.warn("The thread was interrupted: " + Thread.currentThread().getName());
                    // The interrupt flag is restored before wrapping, so callers further up can
                    // still see it.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for ID: " + id, e);
                }
            }
            // A break leaves i below TIMEOUT_CYCLES, so this is reached only when the condition
            // never held within the budget.
            if (i >= TIMEOUT_CYCLES) {
                log.error(TIMEOUT_MSG + " for ID: " + id);
                throw new IllegalStateException(TIMEOUT_MSG);
            }
        }
    }
}
