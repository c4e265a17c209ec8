/*
 * Caches two repository reads per entity id in Spring caches: the workflow execution states of a
 * plan execution, newest start first, and the open execution state of a plan. Both reads go
 * through getCachedItem, which returns the stored value on a hit and loads and stores it on a
 * miss. When the property turns caching off, every call goes to the repository. Apart from the two
 * clear methods, which writers call after changing rows, this class never evicts entries.
 */
package com.branovia.patchgovernance.execution.services;

import com.branovia.commons.Identifiable;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.execution.entities.RemediationPlanExecutionState;
import com.branovia.patchgovernance.execution.entities.WorkFlowExecutionState;
import com.branovia.patchgovernance.execution.repositories.RemediationPlanExecutionStateRepository;
import com.branovia.patchgovernance.execution.repositories.WorkFlowExecutionStateRepository;
import com.branovia.properties.BranoviaProperties;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Component;

/**
 * A simple and limited caching implementation for execution states.
 */
@Component
public class RemediationPlanExecutionCache {
	private static final Logger log = LoggerFactory.getLogger(RemediationPlanExecutionCache.class);

	/**
	 * These names must match caches known to the CacheManager, since getCache can return null for
	 * an unknown name.
	 */
	private static final String WF_STATES_CACHE = "wfStatesCache";
	private static final String RP_STATES_CACHE = "rpStatesCache";

	private final CacheManager cacheManager;
	private final WorkFlowExecutionStateRepository workFlowExecutionStateRepository;
	private final RemediationPlanExecutionStateRepository remediationPlanExecutionStateRepository;
	private final BranoviaProperties branoviaProperties;
	private final TransactionalExecutor txExecutor;

	/**
	 * Holds true only until init replaces it with the configured value.
	 */
	private boolean active = true;
	private Cache wfStatesCache;
	private Cache rpStatesCache;


	@PostConstruct
	private void init() {
		// Runs once after constructor injection; the caches and the active flag are not set before
		// this.
		active = branoviaProperties.useCacheForRpExecution();
		wfStatesCache = cacheManager.getCache(WF_STATES_CACHE);
		rpStatesCache = cacheManager.getCache(RP_STATES_CACHE);
	}


	/**
	 * Keyed by the id of the plan execution state, the same id that clearWfStatesCache evicts.
	 */
	public List<WorkFlowExecutionState> getWorkflowExecutionStates(RemediationPlanExecutionState executionState) {
		return getCachedItem(active, executionState, wfStatesCache,
				() -> txExecutor.invokeReadOnly(() -> {
					List<WorkFlowExecutionState> states = this.workFlowExecutionStateRepository
							.findByRemediationPlanExecutionStateOrderByStartTimeDesc(executionState);
					// pre-load embedded objects which are used during processing
					for (WorkFlowExecutionState state : states) {
						// size() is called only to load the post-patching task collection while
						// still inside invokeReadOnly, so cached states already carry it when read
						// later.
						state.getWorkFlow().getPostPatchingTasks().size();
					}
					return states;
				}));
	}


	/**
	 *
	 * @param plan the plan
	 * @return null if not found
	 */
	public RemediationPlanExecutionState getByRemediationPlanAndEndTimeIsNull(RemediationPlan plan) {
		// Keyed by the plan's id, so clearRpStatesCache must be given a plan id to evict this
		// entry.
		return getCachedItem(active, plan, rpStatesCache, () -> getOneRemediationPlanExecutionState(plan));
	}

	
	/**
	 * The key comes from Identifiable.getId.
	 */
	private static <T> T getCachedItem(boolean active, Identifiable state, Cache cache, Supplier<T> source) {
		T cachedItem;
		if (active) {
			Cache.ValueWrapper cachedItemWrapper = cache.get(state.getId());
			if (cachedItemWrapper == null) {
				cachedItem = source.get();
				cache.put(state.getId(), cachedItem);
			} else {
				// This cast is unchecked; it holds because each public method uses its own cache
				// for a single value type.
				cachedItem = (T) cachedItemWrapper.get();
			}
		} else {
			// When caching is off, the cache object is never touched and each call reads afresh.
			cachedItem = source.get();
		}
		return cachedItem;
	}


	/**
	 *
	 * @param plan the plan
	 * @return null if not found
	 */
	private RemediationPlanExecutionState getOneRemediationPlanExecutionState(RemediationPlan plan) {
		RemediationPlanExecutionState planExecutionState = null;
		List<RemediationPlanExecutionState> rpesList = this.remediationPlanExecutionStateRepository.findByRemediationPlanAndEndTimeIsNull(plan);

		// Without rows the method returns null; otherwise the first row in repository order.
		if (!rpesList.isEmpty()) {
			planExecutionState = rpesList.get(0);
		}

		// For example, with three open rows the first is returned and the other two are deleted by
		// id, leaving one open execution for the plan. The stack trace in the warning shows which
		// caller hit the duplicates.
		if (rpesList.size() > 1) {
			log.warn("There are several records of RemediationPlanExecutionState for RemediationPlan with ID={} and null end date. Current stack trace: {}",
					rpesList.get(0).getRemediationPlan().getId(), Arrays.asList(Thread.currentThread().getStackTrace()));
			rpesList.stream().skip(1).forEach(rpes -> this.remediationPlanExecutionStateRepository.deleteById(rpes.getId()));
		}
		return planExecutionState;
	}


	/**
	 * Does nothing when caching is off, since nothing was stored.
	 */
	public void clearWfStatesCache(Long id) {
		if (active) {
			wfStatesCache.evict(id);
		}
	}


	public void clearRpStatesCache(Long id) {
		if (active) {
			rpStatesCache.evict(id);
		}
	}


	/**
	 * Dependencies come in through the constructor, but the caches and the active flag are set
	 * later in init.
	 */
	public RemediationPlanExecutionCache(
			final CacheManager cacheManager,
			final WorkFlowExecutionStateRepository workFlowExecutionStateRepository,
			final RemediationPlanExecutionStateRepository remediationPlanExecutionStateRepository,
			final BranoviaProperties branoviaProperties,
			final TransactionalExecutor txExecutor) {
		this.cacheManager = cacheManager;
		this.workFlowExecutionStateRepository = workFlowExecutionStateRepository;
		this.remediationPlanExecutionStateRepository = remediationPlanExecutionStateRepository;
		this.branoviaProperties = branoviaProperties;
		this.txExecutor = txExecutor;
	}
}
