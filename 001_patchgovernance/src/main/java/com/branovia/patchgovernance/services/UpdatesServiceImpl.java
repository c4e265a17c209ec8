/*
 * Keeps the patch catalogue and each computer's patch statuses in step with what WSUS servers and
 * endpoints report. Patches come in through the WSUS methods (updatePatchFromWsus, then
 * setReferencesBetweenPatches for supersession and dependency links) and through
 * updatePatchFromEndpoint, and they leave through deletes by origin, age or UID. Computer statuses
 * are reconciled by updateComputerUpdateStatus and linkComputerToPatchesForVulnerability, and both
 * paths publish ComputerUpdateStatusesChangeEvent. processComputerUpdateStatusesChangeEvent turns
 * those events into a patch-to-computers map for the remediation plan job, and it deletes patches
 * left with no statuses and no origins. Two sets of striped locks, keyed by computer id and by
 * update id, make callers in this process that work on the same key run one at a time.
 */
package com.branovia.patchgovernance.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.util.concurrent.Striped;
import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.commons.jpa.JpaUtil;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.model.ComputerGroup;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.EndpointUpdatesDto;
import com.branovia.patchgovernance.dtos.PgUpdateIntermediateDto;
import com.branovia.patchgovernance.dtos.WsusUpdateDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.CVE;
import com.branovia.patchgovernance.entities.ComputerGroupUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.EndpointUpdateFailureReason;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.Impact;
import com.branovia.patchgovernance.entities.KbArticle;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.Product;
import com.branovia.patchgovernance.entities.ProductFamily;
import com.branovia.patchgovernance.entities.RebootBehavior;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.patchgovernance.events.ComputerUpdateStatusesChangeEvent;
import com.branovia.patchgovernance.events.RemediationPlanUpdateStatusChangeEvent;
import com.branovia.patchgovernance.events.UpdatePatchChangeEvent;
import com.branovia.patchgovernance.repositories.ComputerGroupUpdateStatusRepository;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusPgComputerProjection;
import com.branovia.patchgovernance.repositories.ComputerUpdateStatusRepository;
import com.branovia.patchgovernance.repositories.ProductRepository;
import com.branovia.patchgovernance.repositories.UpdateOriginRepository;
import com.branovia.patchgovernance.repositories.UpdatePatchRepository;
import com.branovia.patchgovernance.services.advisories.AixAdvisoryHelper;
import com.branovia.patchgovernance.utils.DateParser;
import com.branovia.patchgovernance.utils.PgComputerOsPropertiesNormalizer;
import com.branovia.patchgovernance.utils.UniqueConstraintViolationHelper;
import com.branovia.pg.patchlimit.ComputerUpdateStatusPgComputerUpdatePatchProjection;
import com.branovia.pg.patchlimit.services.ComputerIgnoredPatchesCache;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.QueryEngineService;
import com.branovia.utils.MaxDbQueryHandler;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.security.PermitAll;
import javax.persistence.Cache;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Service
public class UpdatesServiceImpl implements UpdatesService {

	private static final Logger logger = LoggerFactory.getLogger(UpdatesServiceImpl.class);

	/**
	 * Warning text logged when a status in a change event carries no patch reference, so that
	 * status is left out of the remediation map.
	 */
	private static final String PATCH_DELETED_MSG = "UpdatePatch was deleted while updating from status: {} ";

	/**
	 * Case-insensitive: a non-word character, an optional "x" or "win", then "64", then a non-word
	 * character or the end. " x64" in "Windows 10 x64" matches, and so does " 64-" in "a 64-bit
	 * build". A string that begins with "x64" has no preceding non-word character and does not
	 * match.
	 */
	private static final Pattern x64archPattern = Pattern.compile("(?i)[^\\w](x|win)?64([^\\w]|$)");
	/**
	 * Same shape as the 64-bit pattern but ends in "32" or "86". "(x86)" matches through "(", "x",
	 * "86", ")", and so does " Win32 ". findArchitecture tries the 64-bit pattern first, so a
	 * title that contains both forms counts as x64.
	 */
	private static final Pattern x32archPattern = Pattern.compile("(?i)[^\\w](x|win)?(32|86)([^\\w]|$)");

	/**
	 * Number of patch ids that cleanPatchesWithNoOrigin deletes per separate transaction. With
	 * 2500 ids the chunks are 1000, 1000 and 500.
	 */
	private static final int PATCHES_UPDATE_DELETE_CHUNK_SIZE = 1000;

	/**
	 * Guava lazy weak striped locks, four stripes per available processor. The same computer id
	 * always maps to the same lock, but two different ids can share a stripe and wait on each
	 * other. These locks only order threads within this JVM.
	 */
	private final Striped<Lock> stripedLocksByComps = Striped.lazyWeakLock(
			Runtime.getRuntime().availableProcessors()
					* 4);
	/**
	 * Stripes keyed by update id. changeOrCreateUpdateStatusPerGroup uses them so that group
	 * approval writes for one patch do not interleave.
	 */
	private final Striped<Lock> stripedLocksByUpdates = Striped.lazyWeakLock(
			Runtime.getRuntime().availableProcessors()
					* 4);

	@Autowired
	private ApplicationEventPublisher eventPublisher;

	@Autowired
	private UpdatePatchRepository patchRepository;

	@Autowired
	private UpdateOriginRepository originRepository;

	@Autowired
	private ProductRepository productRepository;

	@Autowired
	private ComputerGroupUpdateStatusRepository updateStatusRepository;

	@Autowired
	private PgComputerOsPropertiesNormalizer osPropertiesNormalizer;

	@Autowired
	private TimeService timeService;

	@Autowired
	private QueryEngineService queryService;

	@Autowired
	private ComputerUpdateStatusRepository computerUpdateStatusRepository;

	@Autowired
	private BranoviaProperties branoviaProperties;

	@Autowired
	private UniqueConstraintViolationHelper uniqueConstraintViolationHelper;

	@Autowired
	private MaxDbQueryHandler maxDbQueryHandler;

	@Autowired
	private ComputerIgnoredPatchesCache computerPatchIdsCache;

	/**
	 * Injected as a lazy proxy, so the job bean is only resolved when
	 * processComputerUpdateStatusesChangeEvent first hands it an event.
	 */
	@Autowired
	@Lazy
	private RemediationPlanUpdateStatusEventJob rpUpdateStatusEventJob;

	@Autowired
	private AixAdvisoryHelper aixAdvisoryHelper;

	@Autowired
	private DateParser dateParser;

	@Autowired
	private ScopeByServersUtil scopeByServersUtil;

	/**
	 * Used to open and commit the programmatic REQUIRES_NEW transaction for each delete chunk in
	 * cleanUpPatchesAndStatuses.
	 */
	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private ComputerComplianceService complianceService;

	@Autowired
	private PgComputerReadService pgComputerReadService;

	/**
	 * Gives access to the JPA second-level cache, which deleteUpdatesForOriginOlderThan evicts
	 * after its bulk delete.
	 */
	@PersistenceUnit
	private EntityManagerFactory emf;

	/**
	 * Timeout in seconds for each chunk transaction opened in cleanUpPatchesAndStatuses. It
	 * defaults to 3600 when the property is absent.
	 */
	@Value("${spring.transaction.timeout.sec:3600}")
	private int transactionTimeout;

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public List<String> getProductNames() {
		return productRepository.readUniqueProductNames();
	}

	/**
	 * Looks up the single origin of type ENDPOINT and saves a new one named "Endpoint" on first
	 * use. Endpoint-created patches and endpoint updates attach this origin.
	 */
	private UpdateOrigin getEndpointOrigin() {
		UpdateOrigin persisted = originRepository.findByType(OriginType.ENDPOINT);
		if (persisted == null) {
			persisted = originRepository.save(
					new UpdateOrigin().setName("Endpoint").setType(OriginType.ENDPOINT));
		}

		return persisted;
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public Date getLastArrivalTimeFromOriginSinceLastUpdate(UpdateOrigin origin, Date lastUpdate) {
		return patchRepository.getLastArrivalDateFromOriginSinceLastUpdate(origin,
				lastUpdate);
	}

	@Override
	@Measure
	@Transactional(readOnly = true)
	@PermitAll
	public SearchResult<UpdatePatch> search(JsonQuery jsonQuery, FetchPatchComponentsCfg fetch) {
		Validate.notNull(jsonQuery, "Query object cannot be empty");

		// A forbidden scope returns a result with null rows and a count of 0 without running the
		// query.
		UserEndpointsScope scope = scopeByServersUtil.getAllUserEndpointsScope();
		if (scope.isForbidden()) {
			return new SearchResult<>(null, 0L);
		}

		// When the user manages no smart groups, a subquery on endpointId is appended to the
		// caller's filter. Endpoint ids 3 and 7 give {"endpointId":{"$in":[3,7]}}, and no ids give
		// an empty $in list.
		if (!scope.managesSmartGroups()) {
			// if the subjectUser is not assigned to any SG, then it cannot view any patch, not even "Unassigned"
			jsonQuery.getFilter().addSubQueries(
					"{\"endpointId\":{\"$in\":[" +
							scope.getEpIds().stream().map(i -> Long.toString(i)).collect(Collectors.joining(","))
							+ "]}}");
		}

		SearchResult<UpdatePatch> updates = queryService.executeQuery(UpdatePatch.class, jsonQuery, false, true);
		// The listed lazy associations are loaded while the read-only transaction is still open,
		// so callers can read them afterwards.
		bringData(updates.getResults(), fetch);

		return updates;
	}

	@Override
	@Measure
	@Transactional(readOnly = true)
	@PermitAll
	public SearchResult<PgUpdateIntermediateDto> searchGetDto(JsonQuery jsonQuery)
			throws BranoviaException, JsonProcessingException {
		Validate.notNull(jsonQuery, "Query object cannot be empty");

		UserEndpointsScope scope = scopeByServersUtil.getAllUserEndpointsScope();

		if (scope.isForbidden()) {
			return new SearchResult<>(null, 0L);
		}

		// Without smart groups and with no endpoint ids there is nothing the user may see, so an
		// empty result is returned before the query is transformed.
		if (!scope.managesSmartGroups() && CollectionUtils.isEmpty(scope.getEpIds())) {

			return new SearchResult<>(null, 0L);
		}
		// The JSON query is rewritten for UpdatePatch before the repository runs it, together with
		// the scope's endpoint ids.
		queryService.transformQuery(UpdatePatch.class, jsonQuery);

		return patchRepository.search(jsonQuery, scope.getEpIds());
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public List<Long> searchForIds(JsonQuery jsonQuery) throws BranoviaException, JsonProcessingException {
		Validate.notNull(jsonQuery, "Query object cannot be empty");

		UserEndpointsScope scope = scopeByServersUtil.getAllUserEndpointsScope();

		if (scope.isForbidden()) {
			return Collections.emptyList();
		}

		// Unlike searchGetDto, this does not stop early on an empty endpoint list. The scope's ids
		// are passed straight to the repository.
		queryService.transformQuery(UpdatePatch.class, jsonQuery);

		return patchRepository.searchForIds(jsonQuery, scope.getEpIds());
	}

	/**
	 * Null-safe batch form: it does nothing when either the list or the fetch config is null.
	 * Otherwise it initializes each patch in turn.
	 */
	private void bringData(Collection<UpdatePatch> patches, FetchPatchComponentsCfg fetch) {
		if (fetch == null || patches == null) {
			return;
		}

		patches.forEach(p -> bringData(p, fetch));
	}

	/**
	 * Each enabled flag touches one lazy association, mostly through size(), which makes JPA load
	 * that collection now rather than on a later access. The flags are independent, so a config
	 * with only cve and product loads just those two.
	 */
	private void bringData(UpdatePatch update, FetchPatchComponentsCfg fetch) {
		if (fetch == null || update == null) {
			return;
		}

		if (fetch.os) {
			update.getOsList().size();
        }
        
		if (fetch.score) {
			update.getScore();
        }
        
		if (fetch.cve) {
			update.getCves().size();
        }
        
		if (fetch.kbArticle) {
			update.getKbArticles().size();
        }
        
		if (fetch.product) {
			update.getProducts().size();
        }
        
		if (fetch.productFamily) {
			update.getProductFamilies().size();
        }
        
		if (fetch.dependency) {
			update.getDependsOn().size();
        }
        
		if (fetch.supersession) {
			update.getSupersededBy().size();
        }
        
		if (fetch.origin) {
			update.getOrigins().size();

        }
        
		if (fetch.remediationPlanStatus) {
			update.getRemediationPlanStatuses().size();
        }
        
		if (fetch.computerStatuses) {
			update.getComputerStatuses().size();
		}
	}

	@Transactional(readOnly = true)
	@PermitAll
	public UpdatePatch readById(Long updateId) {
		// A missing id raises EntityNotFoundException with the id in the message instead of
		// returning null. updateComputerUpdateStatus depends on this when it re-reads a patch.
		UpdatePatch updatePatch = patchRepository.findById(updateId).orElse(null);
		if (updatePatch == null) {
			throw new EntityNotFoundException(Messages.message("Update patch with {} ID is NOT found",
					updateId.toString()));
		}

		return updatePatch;
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public List<UpdatePatch> readByIds(Collection<Long> updateIds, FetchPatchComponentsCfg fetch) {
		// Ids with no row are simply missing from the result. The fetch config is then applied to
		// every patch that was found.
		List<UpdatePatch> allById = patchRepository.findAllById(updateIds);
		bringData(allById, fetch);

		return allById;
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public UpdatePatch readByUpdateUid(String updateUid) {
		return readByUpdateUid(updateUid, null);
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public List<UpdatePatch> readByUpdateUidIn(Collection<String> uidList) {
		// A null or empty UID list returns an empty list without a query.
		if (uidList == null || uidList.isEmpty()) {
			return Collections.emptyList();
		}
		return patchRepository.findByUpdateUidIn(uidList);
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public UpdatePatch readByUpdateUid(String updateUid, FetchPatchComponentsCfg fetch) {
		Validate.notNull(updateUid, "updateUid cannot be null");

		UpdatePatch updatePatch = patchRepository.findByUpdateUid(updateUid);
		bringData(updatePatch, fetch);

		return updatePatch;
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public List<UpdatePatch> readByOsName(OsName osName) {
		Validate.notNull(osName, "osName cannot be null");
		return patchRepository.findByOsNameIn(Collections.singletonList(osName));
	}

    @Transactional(readOnly = true)
    @PermitAll
    public List<UpdatePatch> readByOsNameIn(Collection<OsName> osName) {
		Validate.notNull(osName, "osName cannot be null");
		return patchRepository.findByOsNameIn(osName);
    }

    @Override
	public List<UpdatePatch> readByOsNameInForCveFetch(final List<OsName> osNames,
			final int fetchCveMaxRetries,
			final int patchesNumber) {
		Validate.notNull(osNames, "osName cannot be null");
		// Returns only the first page of patchesNumber matches, so each call handles a bounded
		// batch. PageRequest.of rejects a size below 1 with IllegalArgumentException.
		final Pageable pageable = PageRequest.of(0, patchesNumber);
		return patchRepository.findByOsNameInAndCveNotFetchedAndMaxRetriesIsLessThan(osNames, fetchCveMaxRetries,
				pageable);
	}

	@Override
	@Transactional
	@PermitAll
	public UpdatePatch updatePatchFromWsus(UpdateOrigin origin, WsusUpdateDto updateDto,
			HashMap<String, Pair<String, UpdatePatch>> patchCache) {
		Validate.notNull(origin, "Origin cannot be null");

		// patchCache maps an update UID to a Pair whose right side is the patch. On a miss it
		// loads by UID and caches the pair even when no patch exists, so each UID reaches the
		// database at most once per cache.
		UpdatePatch patch = patchCache.computeIfAbsent(updateDto.getUpdateId(), this::fetchUpdateByUid).getValue();
		if (patch == null) {
			// createPatch returns null for a DTO with a blank title. In that case nothing is saved
			// and null is returned.
			patch = createPatch(updateDto, origin);
			if (patch != null) {
				patch = patchRepository.save(patch);
			}
		} else {
			// The existing patch is managed, so the changes made in updatePatch are written when
			// the transaction commits.
			updatePatch(patch, updateDto, origin);
		}

		return patch;
	}

	// Searches for updates by the given installId
	@Override
	@Transactional
	@PermitAll
	public List<UpdatePatch> findByInstallId(String installId) {
		return patchRepository.findByInstallId(installId);
	}

	/**
	 * Returns the patches which were found or created; null if the patch was
	 * skipped.
	 */
	@Override
	@Transactional
	@PermitAll
	public List<UpdatePatch> updatePatchFromEndpoint(EndpointUpdatesDto updateDto, OsName osName,
			Map<String, UpdatePatch> patchMap) {
		List<UpdatePatch> patches = null;

		// SUSE 11 patches are looked up by every install id in the DTO, so one report can match
		// several patches.
		boolean isSuse11 = OsName.LINUX_SUSE_11.equals(osName);
		// SUSE 11 is excluded first so that the AIX branch never handles it.
		boolean isAix = !isSuse11 && osName.isOfOsType(OsName.ALL_AIX);

		if (isSuse11) {
			patches = patchRepository.findByMultipleInstallIds(updateDto.getInstallIds());
		} else if (isAix) {
			UpdatePatch patch = getPatchFromCacheOrDb(updateDto.getUpdateId(), patchMap);
			if (patch == null) {
				// When neither the map nor the database has the reported UID, the AIX lookup falls
				// back to the UID that aixAdvisoryHelper derives from it. The creation time is
				// filled from the reported id only if the patch has none.
				patch = patchRepository.findByUpdateUid(aixAdvisoryHelper.getOsTlSp(updateDto.getUpdateId()));
				if (patch != null && patch.getCreationTime() == null) {
					patch.setCreationTime(dateParser.parseDateObject(aixAdvisoryHelper.extractTime(updateDto
							.getUpdateId(), logger)));
				}
			}
			if (patch != null) {
				patches = Collections.singletonList(patch);
			}
		} else if (!StringUtils.isEmpty(updateDto.getUpdateId())) {
			UpdatePatch patchByUpdateUid = getPatchFromCacheOrDb(updateDto.getUpdateId(), patchMap);
			if (patchByUpdateUid != null) {
				patches = Collections.singletonList(patchByUpdateUid);
			}
		}

		// For SUSE 11, Solaris 10 and AIX, only existing patches are returned, or null when none
		// match. These systems never create or update patches here.
		if (isSuse11 || OsName.SOLARIS_10 == osName || isAix) {
			return patches;
		}

		if (patches == null) {
			// The new patch is added to the batch map under its UID, so later DTOs in the same
			// batch find it without querying.
			UpdatePatch created = patchRepository.save(createPatch(updateDto, osName));
			if (patchMap != null) {
				patchMap.put(created.getUpdateUid(), created);
			}
			patches = Collections.singletonList(created);
		} else {
			// Each matched patch is merged with the DTO. For non-SUSE systems this is at most one
			// patch.
			patches.forEach(patch -> updatePatch(patch, updateDto, osName));
		}

		return patches;
	}

	/**
	 * When a map is supplied, it is the only source: a UID missing from the map gives null and
	 * there is no database fallback.
	 */
	private UpdatePatch getPatchFromCacheOrDb(String updateId, Map<String, UpdatePatch> patchMap) {
		return patchMap == null ? patchRepository.findByUpdateUid(updateId) : patchMap.get(updateId);
	}

	@Override
	@Transactional
	@PermitAll
	public UpdateOrigin createOriginForWsusEndpoint(EndpointServer wsusServer) {
		Validate.notNull(wsusServer, "Origin source cannot be null");

		// The WSUS origin takes the server's name and keeps the server as its source.
		// markDeletedOriginsSourceNotIn and getOriginBySource later match on that source.
		UpdateOrigin origin = new UpdateOrigin()
				.setName(wsusServer.getName())
				.setSource(wsusServer)
				.setType(OriginType.WSUS);

		return originRepository.save(origin);
	}

	@Override
	@Transactional
	@PermitAll
	public int cleanPatchesWithNoOrigin() {
		// The deletion itself runs in separate transactions, one per chunk of
		// PATCHES_UPDATE_DELETE_CHUNK_SIZE patches
		List<Long> patchesToDelete = patchRepository.findPatchesIdsWithNoOrigin();
		// CollectionUtils.size treats null as 0. processed counts only ids whose chunk transaction
		// committed.
		int size = CollectionUtils.size(patchesToDelete);
		AtomicInteger processed = new AtomicInteger();
		logger.info("Start clean patches [{}] without origin", size);
		if (size > 0) {
			final int chunkSize = PATCHES_UPDATE_DELETE_CHUNK_SIZE;
			AtomicInteger index = new AtomicInteger();
			patchesToDelete
					.stream()
					.collect(Collectors.groupingBy(o -> {
						int chunkIndex = index.getAndIncrement() / chunkSize;
						return chunkIndex;
					}, Collectors.toList()))
					.forEach((chunk, patches) -> {
						// The computers linked to the chunk are read before the deletion, because
						// once the statuses are deleted that link is gone and compliance could not
						// be recalculated.
						List<ComputerUpdateStatusPgComputerProjection> pgComputers =
								computerUpdateStatusRepository.findDistinctByUpdate_IdIn(patches);
						logger.info("Start deleting patches in chunk [{}] of [{}]. Amount of patches to delete is " +
										"[{}]",
								chunk + 1, chunkSize, patches.size());
						// The counter only moves when cleanUpPatchesAndStatuses commits. A
						// rolled-back chunk leaves before and after equal, so its compliance pass
						// is skipped.
						int beforeDeletion = processed.get();
						cleanUpPatchesAndStatuses(patches, processed);
						int afterDeletion = processed.get();
						logger.info("Finished deleting patches " +
										"in chunk [{}] of [{}]. Amount of deleted patches is [{}]",
								chunk + 1, chunkSize, patches.size());
						// no need to recalculate compliance if nothing was deleted
						if (beforeDeletion < afterDeletion) {
							logger
									.info("Publishing " +
													"event about patch update changes done in chunk [{}] of [{}]",
											chunk + 1, chunkSize);
							// Compliance is recalculated for each computer that had a status on
							// one of the deleted patches.
							pgComputers.stream()
									.map(ComputerUpdateStatusPgComputerProjection::getComputer)
									.map(ComputerUpdateStatusPgComputerProjection.PgComputerProjection::getId)
									.forEach(id -> complianceService.calculateCompliance(id));
						}
					});
		}
		// Returns the number of patches actually deleted, which is lower than the number found
		// when some chunks rolled back.
		return processed.get();

	}

	/**
	 * For each id, its computer statuses are deleted before the patch, so no status is left
	 * pointing at the deleted patch. Any exception rolls back only this chunk and is logged rather
	 * than rethrown, so the caller goes on to the next chunk.
	 */
	private void cleanUpPatchesAndStatuses(List<Long> patchUpdatesIds, AtomicInteger processedIds) {
		// This method creates transaction in a way so it can't participate in outside transactions
		DefaultTransactionDefinition transactionDefinition =
				new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		// Uses the configured spring.transaction.timeout.sec value for this chunk.
		transactionDefinition.setTimeout(transactionTimeout);
		transactionDefinition.setIsolationLevel(TransactionDefinition.ISOLATION_REPEATABLE_READ);
		TransactionStatus transaction = transactionManager.getTransaction(transactionDefinition);
		try {
			patchUpdatesIds.forEach(id -> {
				computerUpdateStatusRepository.deleteAllByUpdate_Id(id);
				patchRepository.deleteById(id);
			});
			transactionManager.commit(transaction);
			// Counted only after the commit succeeds, which is what the caller's before/after
			// check reads.
			processedIds.addAndGet(patchUpdatesIds.size());
		} catch (Exception e) {
			logger.error("Deleting update patches failed. Current chunk will not be committed into database", e);
			transactionManager.rollback(transaction);
		}

	}

	@Override
	@Transactional
	@PermitAll
	public int markDeletedOriginsSourceNotIn(List<EndpointServer> wsusServers, OriginType type) {
		// A null or empty server list returns 0 and marks nothing, so an empty report never
		// deletes every origin.
		if (wsusServers == null || wsusServers.isEmpty()) {
			return 0;
		}

		List<UpdateOrigin> origins = originRepository.findByTypeSourceNotIn(wsusServers, type);
		Date now = timeService.readCurrentDate();

		// This is a soft delete. The deleted flag plus the new lastUpdateTime start the clock that
		// permanentlyDeletePostponedOrigins checks, and dirty checking writes both at commit.
		for (UpdateOrigin origin : origins) {
			origin.setDeleted(true).setLastUpdateTime(now);
		}

		return origins.size();
	}

	@Override
	@Transactional
	@PermitAll
	public int permanentlyDeletePostponedOrigins() {
		float permanentDeleteAfterHours = branoviaProperties.getPermanentDeleteAfterHours();
		// The float hours become whole minutes by truncation: 1.5 gives 90, and 0.01 gives 0,
		// which puts the limit at the current time.
		int deleteAfterMinutes = (int) (permanentDeleteAfterHours * 60);
		Date deleteDateLimit = DateUtils.addMinutes(timeService.readCurrentDate(), -deleteAfterMinutes);

		// Removes the soft-deleted origins whose lastUpdateTime is older than now minus that many
		// minutes.
		return originRepository.permanentlyDeleteDeletedWithLastUpdateTimeOlderThen(deleteDateLimit);
	}

	@Override
	@Transactional
	@PermitAll
	public void setReferencesBetweenPatches(WsusUpdateDto updateDto,
			HashMap<String, Pair<String, UpdatePatch>> patchCache) {
		// The patch must already exist. It is read through the same cache as updatePatchFromWsus,
		// and Validate.notNull throws NullPointerException when it is missing.
		UpdatePatch patch = patchCache.computeIfAbsent(updateDto.getUpdateId(), this::fetchUpdateByUid).getValue();

		Validate.notNull(patch, "Patch cannot be null, not found patch for UID: ", updateDto.getUpdateId());

		Set<UpdatePatch> supersededBy = patch.getSupersededBy();
		// Superseding UIDs with no stored patch are skipped. The sets belong to the managed patch,
		// so the additions are saved at commit.
		for (String supersessoinUid : updateDto.getSupersededBy()) {
			UpdatePatch supersedingPatch = patchCache.computeIfAbsent(supersessoinUid, this::fetchUpdateByUid)
					.getValue();
			if (supersedingPatch != null) {
				supersededBy.add(supersedingPatch);
			}
		}

		Set<UpdatePatch> dependsOn = patch.getDependsOn();
		// Dependency UIDs are resolved the same way: known ones are linked and unknown ones are
		// ignored.
		for (String dependencyUid : updateDto.getDependsOn()) {
			UpdatePatch dependencyPatch = patchCache.computeIfAbsent(dependencyUid, this::fetchUpdateByUid).getValue();
			if (dependencyPatch != null) {
				dependsOn.add(dependencyPatch);
			}
		}
	}

	/**
	 * Only the right side of the pair carries data here. The left side is always null.
	 */
	private Pair<String, UpdatePatch> fetchUpdateByUid(String uid) {
		return Pair.of(null, patchRepository.findByUpdateUid(uid));
	}

	@Override
	@Transactional
	@PermitAll
	public int deleteUpdatesForOriginOlderThan(UpdateOrigin origin, Date olderThan) {
		// Both arguments are required. If either is null, a warning is logged and 0 is returned
		// without deleting anything.
		if (olderThan == null || origin == null) {
			logger.warn("Either origin or last full scan time is null, cannot perform deletion");
			return 0;
		}

		List<UpdatePatch> patchesForDelete = patchRepository.getPatchesByOriginOlderThen(origin, olderThan);
		if (patchesForDelete.isEmpty()) {
			return 0;
		}

		List<Long> toDelete = patchesForDelete.stream().map(UpdatePatch::getId).collect(Collectors.toList());

		// A one-element array lets the lambda below add each batch's delete count, because a
		// lambda cannot reassign a local variable.
		int[] result = new int[] { 0 };
		if (CollectionUtils.isNotEmpty(toDelete)) {
			// Group statuses are deleted before the patches that they reference. Bulk deletes
			// bypass the persistence context, so cached group statuses are evicted
			// explicitly.
			maxDbQueryHandler.doWork(toDelete, updateStatusRepository::deleteByUpdatePatchIdIn);
			Cache cache = emf.getCache();
			cache.evict(ComputerGroupUpdateStatus.class);
			// Delete the patches themselves
			maxDbQueryHandler.doWork(toDelete, p -> {
				result[0] += patchRepository.deletePatchesIdIn(p);
			});
		}

		// The event carries the patch objects loaded before the delete, so listeners can see which
		// patches were removed.
		eventPublisher.publishEvent(new UpdatePatchChangeEvent(this).setRemoved(patchesForDelete));

		return result[0];
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public UpdateOrigin getOriginBySource(EndpointServer source) {
		Validate.notNull(source, "Origin source cannot be null");

		return originRepository.findBySource(source);
	}

	@Override
	@Transactional
	@PermitAll
	public void updateLastUpdateTimeForOrigin(UpdateOrigin origin, Date updateTime) {
		originRepository.updateLastUpdateTime(origin, updateTime);
	}

	@Transactional
	@PermitAll
	public void changeOrCreateUpdateStatusPerGroup(Collection<Long> groupIds, Long updateId,
			ApprovalStatus approvalStatus) {
		// The lock is keyed by update id, so concurrent group approval changes for the same patch
		// run one after another. It is released in finally even when the update throws.
		Lock byUpdatesLock = stripedLocksByUpdates.get(updateId);

		byUpdatesLock.lock();

		try {
			updateStatusRepository.updatePatchApprovalStatusForGroups(groupIds, updateId, approvalStatus);
		} finally {
			byUpdatesLock.unlock();
		}

	}

	/**
	 * Recalculates the approval status of every patch from its group statuses
	 **/
	@Transactional
	@PermitAll
	public List<UpdatePatch> updateApprovalStatus() {
		// Loads every patch and queries the group statuses once per patch. Groups marked
		// UNAPPROVED are ignored in the vote.
		List<UpdatePatch> updatePatches = patchRepository.findAll();
		for (UpdatePatch updatePatch : updatePatches) {
			List<ComputerGroupUpdateStatus> computerGroupUpdateStatusList = updateStatusRepository.findByUpdatePatch(updatePatch)
					.stream()
					.filter(s -> !s.getApprovalStatus().equals(ApprovalStatus.UNAPPROVED))
					.collect(Collectors.toList());
			// A patch that is already DECLINED stays declined while no group has a status other
			// than UNAPPROVED.
			if (ApprovalStatus.DECLINED.equals(updatePatch.getApprovalStatus()) && computerGroupUpdateStatusList.isEmpty()) {
				continue;
			}
			// With group statuses [APPROVED_INSTALL, UNAPPROVED], the filter leaves
			// [APPROVED_INSTALL] and the patch becomes APPROVED_INSTALL. [APPROVED_INSTALL,
			// APPROVED_REMOVE] gives MIXED, and so does [DECLINED], because it is neither
			// all-install nor all-remove.
			if (computerGroupUpdateStatusList.isEmpty()) {
				updatePatch.setApprovalStatus(ApprovalStatus.UNAPPROVED);
			} else {
				boolean approvalStatus = computerGroupUpdateStatusList.stream().allMatch(s -> s.getApprovalStatus().equals(ApprovalStatus.APPROVED_INSTALL));
				if (approvalStatus) {
					updatePatch.setApprovalStatus(ApprovalStatus.APPROVED_INSTALL);
				} else {
					approvalStatus = computerGroupUpdateStatusList.stream().allMatch(s -> s.getApprovalStatus().equals(ApprovalStatus.APPROVED_REMOVE));
					if (approvalStatus) {
						updatePatch.setApprovalStatus(ApprovalStatus.APPROVED_REMOVE);
					} else {
						updatePatch.setApprovalStatus(ApprovalStatus.MIXED);
					}
				}

			}
		}
		// The changed patches are managed entities, so the new statuses are saved at commit. The
		// list is returned for the caller's use.
		return updatePatches;
	}

	@Override
	@Transactional
	@PermitAll
	public void updateComputerUpdateStatus(List<ComputerUpdateStatus> computerUpdateStatuses) {
		// An empty report changes nothing, so no status is deleted and no event is published.
		if (computerUpdateStatuses.isEmpty()) {
			return;
		}

		// This sorting is needed to prevent deadlocks from competing endpoints
		computerUpdateStatuses.sort(Comparator.comparingLong(a -> a.getUpdate().getId()));

		// Every status in the list is taken to belong to this one computer. Its id drives both the
		// lookup and the removal of statuses that were not reported.
		PgComputer computer = computerUpdateStatuses.get(0).getComputer();

		List<Long> existingIds = new LinkedList<>();
		// The ignored-patch cache is set up from the saved filters of the computer's groups before
		// changeIfIgnored uses it, and it is cleared once the loop ends.
		computerPatchIdsCache.setLockBySavedFilters(
				computerUpdateStatuses.get(0).getComputer().getGroups().stream().map(ComputerGroup::getSavedFilter)
						.collect(Collectors.toSet()));

		ComputerUpdateStatusesChangeEvent changeEvent = new ComputerUpdateStatusesChangeEvent(this);

		List<Long> updateIds =
				computerUpdateStatuses.stream().map(cus -> cus.getUpdate().getId()).collect(Collectors.toList());
		// All persisted statuses for this computer and the reported update ids are loaded up front
		// into a map keyed by update id, which avoids one query per status in the loop.
		Map<Long, ComputerUpdateStatus> statusByUpdateId = new HashMap<>(updateIds.size());
		maxDbQueryHandler.doWork(updateIds,
				updateIdsChunk -> computerUpdateStatusRepository.findByComputer_IdAndUpdate_IdIn(
						computer.getId(), updateIdsChunk)
						.forEach(cus -> statusByUpdateId.put(cus.getUpdate().getId(), cus)));

		for (ComputerUpdateStatus computerUpdateStatus : computerUpdateStatuses) {
			UpdatePatch update = computerUpdateStatus.getUpdate();
			ComputerUpdateStatus persisted = statusByUpdateId.get(update.getId());

			if (persisted != null) {
				// Resets the recorded changes, so hasChanges further down reflects only this
				// reconciliation.
				persisted.clearChanges();

				EndpointUpdateStatus updateStatus = computerUpdateStatus.getStatus();
				// The status counts as unchanged when it equals the reported one or equals that
				// status's ignored counterpart. In that case only the source and change times can
				// be updated.
				if (persisted.getStatus() == updateStatus ||
						persisted.getStatus() ==
								computerPatchIdsCache.getIgnoredCounterpart(updateStatus)) {

					ComputerUpdateStatusSource source = computerUpdateStatus.getSource();

					if (!Objects.equals(persisted.getSource(), source)) {
						Date lastTimeChanged = timeService.readCurrentDate();
						persisted.setSource(source).setLastTimeChanged(lastTimeChanged);

						setLastTimeInstallChangedFromEndpoint(persisted, lastTimeChanged);
					}

				} else {
					// check priority, set status accordingly
					if (!hasPriorityConstraint(persisted, computerUpdateStatus)) {
						ComputerUpdateStatusSource source = computerUpdateStatus.getSource();
						Date lastTimeChanged = timeService.readCurrentDate();
						persisted.setLastTimeChanged(lastTimeChanged)
								.setSource(source)
								.setNotFailedStatus(changeIfIgnored(computer, update, updateStatus));

						setLastTimeInstallChangedFromEndpoint(persisted, lastTimeChanged);
					}
				}

				// The install id always follows the latest report, and that includes a null
				// install id.
				if (!Objects.equals(persisted.getInstallId(), computerUpdateStatus.getInstallId())) {
					persisted.setInstallId(computerUpdateStatus.getInstallId());
				}

				// A status back at MISSING drops any transaction id it held.
				if (persisted.getStatus() == EndpointUpdateStatus.MISSING && persisted.getTransactionId() != null) {
					persisted.setTransactionId(null);
				}

				if (persisted.hasChanges()) {
					changeEvent.appendToChanged(persisted);
				}
			} else {
				// New statuses are re-pointed at managed copies of the patch and the computer
				// before saving. readById throws when the patch has disappeared.
				UpdatePatch persistedUpdate = readById(computerUpdateStatus.getUpdate().getId());
				PgComputer persistedComputer = pgComputerReadService.readById(computer.getId());
				computerUpdateStatus.setComputer(persistedComputer).setUpdate(persistedUpdate);

				Date lastTimeChanged = timeService.readCurrentDate();
				computerUpdateStatus.setLastTimeChanged(lastTimeChanged);
				setLastTimeInstallChangedFromEndpoint(computerUpdateStatus, lastTimeChanged);

				persisted = computerUpdateStatusRepository.save(computerUpdateStatus);
				// Adds the new status to the in-memory collections on both sides, so later reads
				// in this transaction see it.
				addToRelatedLists(persisted);

				changeEvent.appendToAdded(persisted);
			}
			// Collects the id of every kept or created status. The delete below uses this list to
			// find the statuses that were not reported.
			existingIds.add(persisted.getId());
		}

		computerPatchIdsCache.clear();

		// Any other status this computer has is removed because the endpoint no longer reported
		// it. The removal is recorded in the same event, and the links to computer and patch are
		// updated too.
		deleteComputerUpdateStatuses(computerUpdateStatusRepository.findByComputerAndIdNotIn(computer, existingIds),
				changeEvent, true);

		// The event is published only when something was added, changed or removed.
		if (changeEvent.hasChanges()) {
			eventPublisher.publishEvent(changeEvent);
		}
	}

	/**
	 * The install-change time is set only once, and only while the status has no failure reason.
	 * An existing value is never overwritten.
	 */
	private void setLastTimeInstallChangedFromEndpoint(ComputerUpdateStatus status, Date lastTimeChanged) {
		if (status.getFailureReason() == null && status.getLastTimeInstallChanged() == null) {
			status.setLastTimeInstallChanged(lastTimeChanged);
		}
	}

	/**
	 * Returns the ignored counterpart of the status when the cache marks this patch as ignored on
	 * this computer, and the status unchanged otherwise.
	 */
	private EndpointUpdateStatus changeIfIgnored(PgComputer computer, UpdatePatch patch,
			EndpointUpdateStatus updateStatus) {
		if (computerPatchIdsCache.isPatchIgnored(computer, patch)) {
			return computerPatchIdsCache.getIgnoredCounterpart(updateStatus);
		}

		return updateStatus;
	}

	@Override
	@Transactional
	@PermitAll
	public void linkComputerToPatchesForVulnerability(PgComputer computer, Set<UpdatePatch> advPatches,
			PgVulnerabilityParser parser) {
		// A null or empty set returns early. Statuses from earlier runs of this parser stay in
		// place in that case.
		if (advPatches == null || advPatches.isEmpty()) {
			return;
		}

		List<UpdatePatch> patches = new LinkedList<>();

		// Skip patches that are superseded by another patch of the same set
		advPatches.forEach(p -> {
			// Loads each patch's superseding set separately. The return inside this lambda only
			// skips the current patch.
			Set<UpdatePatch> supersededBy = patchRepository.findByIdGetSupersededBy(p.getId()).getSupersededBy();
			if (supersededBy != null && !supersededBy.isEmpty()) {
				for (UpdatePatch superseding : supersededBy) {
					if (advPatches.contains(superseding)) {
						return;
					}
				}
			}

			patches.add(p);
		});

		// The lock is keyed by computer id, so two vulnerability parsers linking the same computer
		// do not interleave their status changes.
		Lock byCompLock = stripedLocksByComps.get(computer.getId());
		byCompLock.lock();

		try {
			// Finds this computer's statuses that came from the vulnerability parser, list this
			// parser, and point at a patch outside the current set.
			List<ComputerUpdateStatus> statusesToRemove =
					computerUpdateStatusRepository.findByComputerAndUpdateNotInAndSourceAndParsersContains(computer,
							patches, ComputerUpdateStatusSource.VULNERABILITY_PARSER, parser);

			// This parser is taken off each candidate. A status that still lists other parsers is
			// kept, so {A,B} minus A stays, while {A} minus A is deleted. A status with a null
			// parser set stays in the removal list.
			for (Iterator<ComputerUpdateStatus> iter = statusesToRemove.iterator(); iter.hasNext(); ) {
				Set<PgVulnerabilityParser> parsers = iter.next().getParsers();
				if (parsers == null) {
					continue;
				}
				parsers.remove(parser);
				if (!parsers.isEmpty()) {
					iter.remove();
				}
			}

			if (!statusesToRemove.isEmpty()) {
				// Deleted without recalculating compliance for the removed statuses. The links to
				// computer and patch are updated, and the public method publishes the event.
				deleteComputerUpdateStatuses(statusesToRemove, false, true);
			}

			patches.forEach(p -> {
				// An existing status of any source gets this parser added to its set. Its change
				// time is refreshed only when the vulnerability parser itself created it.
				ComputerUpdateStatus persisted = computerUpdateStatusRepository.findByComputerAndUpdate(computer, p);
				if (persisted != null) {
					if (ComputerUpdateStatusSource.VULNERABILITY_PARSER.equals(persisted.getSource())) {
						persisted.setLastTimeChanged(timeService.readCurrentDate());
					}

					Set<PgVulnerabilityParser> parsers = persisted.getParsers();
					if (parsers == null) {
						parsers = new HashSet<>();
						persisted.setParsers(parsers);
					}
					parsers.add(parser);
				} else {
					// Never create a VP status for a patch if there are already superseding installed patches
					Collection<UpdatePatch> supersedingPatches = findSupersedingPatches(p);
					if (!supersedingPatches.isEmpty()) {
						// if no statuses are found for superseding patches it is Ok for creating Status
						int cnt = computerUpdateStatusRepository
								.countComputerUpdateStatusesByComputerAndUpdateInAndStatusAndFailureReasonIsNull(
										computer, supersedingPatches, EndpointUpdateStatus.INSTALLED);
						if (cnt > 0) {
							return;
						}
					}
					// A new status starts as VP_MISSING, sourced from the vulnerability parser,
					// with only this parser in its set.
					ComputerUpdateStatus status = new ComputerUpdateStatus()
							.setComputer(computer)
							.setUpdate(p)
							.setLastTimeChanged(timeService.readCurrentDate())
							.setStatus(EndpointUpdateStatus.VP_MISSING)
							.setSource(ComputerUpdateStatusSource.VULNERABILITY_PARSER)
							.setParsers(new HashSet<PgVulnerabilityParser>() {
								{
									add(parser);
								}
							});

					persisted = computerUpdateStatusRepository.save(status);
					addToRelatedLists(persisted);
				}
			});
		} finally {
			byCompLock.unlock();
		}
	}

	/**
	 * The computer is reloaded with its update statuses fetched before the status is added, so the
	 * lazy collection is loaded first. The patch side is added directly.
	 */
	private void addToRelatedLists(ComputerUpdateStatus status) {
		PgComputer computer = status.getComputer();
		if (computer != null) {
			FetchComputerComponentsCfg cfg = new FetchComputerComponentsCfg().setUpdateStatuses(true);
			computer = pgComputerReadService.getComputer(computer.getId(), cfg);
			computer.getUpdateStatuses().add(status);
		}

		UpdatePatch update = status.getUpdate();
		if (update != null) {
			update.getComputerStatuses().add(status);
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@PermitAll
	public void deleteComputerUpdateStatusesForVulnerability(List<UpdatePatch> patches,
			PgVulnerabilityParser parserEntity) {
		// REQUIRES_NEW makes these deletions commit in their own transaction, apart from the
		// caller's. The patches are reloaded by id so their computer statuses can be walked.
		List<ComputerUpdateStatus> statuses = new LinkedList<>();

		List<UpdatePatch> allById =
				patchRepository.findAllById(patches.stream().map(UpdatePatch::getId).collect(Collectors.toList()));

		for (UpdatePatch patch : allById) {
			for (ComputerUpdateStatus status : patch.getComputerStatuses()) {
				// A status with no parser set is deleted only if the vulnerability parser created
				// it.
				Set<PgVulnerabilityParser> parsers = status.getParsers();
				if (parsers == null) {
					if (status.getSource() == ComputerUpdateStatusSource.VULNERABILITY_PARSER) {
						statuses.add(status);
					}

					continue;
				}

				// This parser is removed from every status. The status itself is deleted only when
				// no parser remains and its source is the vulnerability parser, so statuses from
				// other sources just lose the parser.
				parsers.remove(parserEntity);
				if (parsers.isEmpty() && status.getSource() == ComputerUpdateStatusSource.VULNERABILITY_PARSER) {
					statuses.add(status);
				}
			}
		}

		if (!statuses.isEmpty()) {
			deleteComputerUpdateStatuses(statuses, false, true);
		}
	}

	@Override
	@Transactional
	@PermitAll
	public void deleteComputerUpdateStatuses(Collection<ComputerUpdateStatus> computerUpdateStatusList,
			boolean recalculateComplianceForRemoved, boolean updateDependencies) {
		// An empty collection returns before an event is created, so nothing is published.
		if (computerUpdateStatusList.isEmpty()) {
			return;
		}

		ComputerUpdateStatusesChangeEvent changeEvent = new ComputerUpdateStatusesChangeEvent(this);
		// Tells event listeners whether compliance should be recalculated for the removed
		// statuses.
		changeEvent.setRecalculateComplianceForRemoved(recalculateComplianceForRemoved);

		deleteComputerUpdateStatuses(computerUpdateStatusList, changeEvent, updateDependencies);

		eventPublisher.publishEvent(changeEvent);
	}

	private void deleteComputerUpdateStatuses(
			Collection<ComputerUpdateStatus> computerUpdateStatusList,
			ComputerUpdateStatusesChangeEvent changeEvent,
			boolean updateDependencies) {

		// With updateDependencies set, the status is first removed from the computer's and the
		// patch's collections, each reloaded, so neither still holds a deleted row. Each deleted
		// status is then added to the event.
		for (ComputerUpdateStatus computerUpdateStatusToDelete : computerUpdateStatusList) {
			if (updateDependencies) {
				PgComputer computer = computerUpdateStatusToDelete.getComputer();

				if (computer != null) {
					computer = pgComputerReadService.getComputer(computer.getId(),
							new FetchComputerComponentsCfg().setUpdateStatuses(true));
					computer.getUpdateStatuses().remove(computerUpdateStatusToDelete);
					// Detach the computer from the status before it is published in the event
					computerUpdateStatusToDelete.setComputer(null);
				}

				UpdatePatch update = computerUpdateStatusToDelete.getUpdate();
				if (update != null) {
					update = patchRepository.findByIdGetStatuses(update.getId());

					if (update != null) {
						update.getComputerStatuses().remove(computerUpdateStatusToDelete);
					}
					// Detach the patch from the status before it is published in the event
					computerUpdateStatusToDelete.setUpdate(null);
				}
			}

			computerUpdateStatusRepository.delete(computerUpdateStatusToDelete);

			changeEvent.appendToRemoved(computerUpdateStatusToDelete);

		}
	}

	/**
	 * Returns true when the stored status must win over the incoming one. This happens when it is
	 * SUPERSEDING_INSTALLED, or when an installation set it and WSUS reports now, as long as the
	 * lock period since its last change has not run out. Every other pair returns false, so the
	 * incoming status is applied.
	 */
	private boolean hasPriorityConstraint(ComputerUpdateStatus persisted,
			ComputerUpdateStatus coming) {
		if (persisted.getStatus() == EndpointUpdateStatus.SUPERSEDING_INSTALLED) {
			return checkLockPeriod(persisted);
		}

		if (ComputerUpdateStatusSource.INSTALLATION.equals(persisted.getSource()) &&
				ComputerUpdateStatusSource.WSUS.equals(coming.getSource())) {
			// WSUS may override an installation that found nothing new to patch when it reports INSTALLED
			if (persisted.getFailureReason() == EndpointUpdateFailureReason.NO_NEW_PATCHING &&
					coming.getStatus() ==
							EndpointUpdateStatus.INSTALLED) {
				return false;
			}

			return checkLockPeriod(persisted);
		}

		return false;
	}

	/**
	 * Uses the system clock, not timeService. With a 30-minute period, a change 10 minutes ago is
	 * still locked (true), while a change 40 minutes ago is not.
	 */
	private boolean checkLockPeriod(ComputerUpdateStatus persisted) {
		int lockExpirationPeriod = branoviaProperties.getWsusUpdateLockExpirationPeriodMin();

		return !Instant.now().minus(lockExpirationPeriod, ChronoUnit.MINUTES)
				.isAfter(persisted.getLastTimeChanged().toInstant());
	}

	@Transactional
	@PermitAll
	public void deleteEndpointOriginFromPatch(UpdatePatch patch) {
		// Loads the ENDPOINT origin, creating it if needed. updateManaged runs only when the patch
		// really had that origin.
		UpdateOrigin endpointOrigin = getEndpointOrigin();

		if (patch.getOrigins().remove(endpointOrigin)) {
			patch.updateManaged();
			logger.info("Patch {} removed from all endpoints; deleting the 'ENDPOINT' origin",
					patch.getUpdateUid());
		}
	}

	@Transactional(readOnly = true)
	@PermitAll
	public List<UpdatePatch> readByTitleContaining(String text) {
		return readByTitleContaining(text, null);
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public List<UpdatePatch> readByTitleContaining(String text, FetchPatchComponentsCfg fetch) {
		// The fetch config is applied to every match. A null config leaves the lazy associations
		// unloaded.
		List<UpdatePatch> patches = patchRepository.findByTitleContaining(text);
		bringData(patches, fetch);

		return patches;
	}

	@Override
	@Transactional
	@PermitAll
	public UpdatePatch save(UpdatePatch patch) {
		Validate.notNull(patch, "Update patch cannot be null");
		return patchRepository.save(patch);
	}

	@Transactional
	@PermitAll
	public List<UpdatePatch> save(Collection<UpdatePatch> patches) {
		Validate.notNull(patches, "Update patches cannot be null");
		return patchRepository.saveAll(patches);
	}

	@Transactional
	@PermitAll
	public void delete(UpdatePatch patch) {
		Validate.notNull(patch, "Update patch cannot be null");
		patchRepository.delete(patch);
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public List<ComputerUpdateStatus> getUpdateStatuses(PgComputer computer) {
		Validate.notNull(computer, "Computer cannot be null");
		return computerUpdateStatusRepository.findByComputer(computer);
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public List<ComputerUpdateStatus> getUpdateStatusesByUpdate(UpdatePatch patch) {
		Validate.notNull(patch, "Patch cannot be null");
		return computerUpdateStatusRepository.findByUpdate(patch);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public ComputerUpdateStatus getUpdateStatus(PgComputer computer, UpdatePatch update) {
		Validate.notNull(update, "Update cannot be null");
		Validate.notNull(computer, "Computer cannot be null");
		return computerUpdateStatusRepository.findByComputerAndUpdate(computer, update);
	}

	@Override
	@Transactional
	@PermitAll
	public void processComputerUpdateStatusesChangeEvent(ComputerUpdateStatusesChangeEvent event) {
		// Collects every patch touched by the event, together with the computers involved, for the
		// remediation plan job.
		Map<UpdatePatch, Set<PgComputer>> patchToCompMap = new HashMap<>();

		applyForElements(event.getAdded(),
				changedStatus -> {
					UpdatePatch patch = getJpaManagedPatchObject(changedStatus);
					if (patch == null) {
						logger.warn(PATCH_DELETED_MSG, changedStatus);
						return;
					}
					patchToCompMap.computeIfAbsent(patch, p -> new HashSet<>())
							.add(changedStatus.getComputer());
				});

		applyForElements(event.getRemoved(),
				changedStatus -> {
					UpdatePatch patch = getJpaManagedPatchObject(changedStatus);
					if (patch == null) {
						logger.warn(PATCH_DELETED_MSG, changedStatus);
						return;
					}
					// A removed status that leaves its patch with no computer statuses drops the
					// ENDPOINT origin. If no origin remains, the patch is deleted and left out of
					// the map.
					List<ComputerUpdateStatus> computerStatuses = patch.getComputerStatuses();

					if (computerStatuses.isEmpty()) {
						deleteEndpointOriginFromPatch(patch);
						if (patch.getOrigins().isEmpty()) {
							delete(patch);
						} else {
							patchToCompMap.computeIfAbsent(patch, p -> new HashSet<>())
									.add(changedStatus.getComputer());
						}
					} else {
						patchToCompMap.computeIfAbsent(patch, p -> new HashSet<>())
								.add(changedStatus.getComputer());
					}
				});

		applyForElements(event.getChanged(),
				changedStatus -> {
					// Changed statuses count only when their status property changed. A change to
					// the source or install id alone is ignored here.
					if (!changedStatus.propertyChanged("status")) {
						return;
					}

					UpdatePatch patch = getJpaManagedPatchObject(changedStatus);
					if (patch == null) {
						logger.warn(PATCH_DELETED_MSG, changedStatus);
						return;
					}

					// Drops the recorded "status" change from the status's change map.
					applyChangesOfChangeAware(changedStatus);

					patchToCompMap.computeIfAbsent(patch, p -> new HashSet<>())
							.add(changedStatus.getComputer());

				});

		// The job receives an event only when at least one patch was collected.
		if (!patchToCompMap.isEmpty()) {
			rpUpdateStatusEventJob.addEvent(
					new RemediationPlanUpdateStatusChangeEvent(this)
							.setPatchToCompMap(patchToCompMap));
		}

	}

	/**
	 * getById returns a JPA reference to the managed patch. It is loaded, and fails if the row is
	 * gone, only when it is used. Null comes back only when the status has no patch.
	 */
	private UpdatePatch getJpaManagedPatchObject(ComputerUpdateStatus changedStatus) {
		UpdatePatch patch = changedStatus.getUpdate();
		if (patch == null) {
			return null;
		}
		patch = patchRepository.getById(patch.getId());
		return patch;
	}

	/**
	 * A null list from the event is treated as empty.
	 */
	private void applyForElements(List<ComputerUpdateStatus> statuses, Consumer<ComputerUpdateStatus> processor) {
		if (statuses != null) {
			for (ComputerUpdateStatus status : statuses) {
				processor.accept(status);
			}
		}
	}

	/**
	 * The old value is read only to check that a status change was recorded, and the key is then
	 * removed from the change map.
	 */
	private void applyChangesOfChangeAware(
			ComputerUpdateStatus status) {
		EndpointUpdateStatus oldStatus =
				(EndpointUpdateStatus) status.getChanges().get("status");
		if (oldStatus == null) {
			return;
		}

		status.getChanges().remove("status");
	}

    /**
     * A blank title returns null, so updatePatchFromWsus saves nothing. The origin list is a
     * mutable ArrayList because updatePatch adds to it later.
     */
    private UpdatePatch createPatch(WsusUpdateDto updateDto, UpdateOrigin origin) {
		String title = updateDto.getTitle();
		if (StringUtils.isBlank(title)) {
			return null;
		}
		List<UpdateOrigin> origins = new ArrayList<>(1);
		origins.add(origin);

		UpdatePatch patch = new UpdatePatch()
				.setUpdateUid(updateDto.getUpdateId())
				.setTitle(title)
				.setOrigins(origins)
				.updateManaged()
				.setCategory(updateDto.getCategory())
				.setSeverity(updateDto.getSeverity())
				.setArrivalTime(updateDto.getArrivalTime())
				.setCreationTime(updateDto.getCreationTime())
				.setProducts(createProductObjects(updateDto.getProduct()))
				.setProductFamilies(createProductFamilyObjects(updateDto.getProductFamily()))
				.setSupportedInstallation(updateDto.getInstallationIsSupported())
				.setInstallationImpact(updateDto.getInstallationImpact())
				.setInstallationCanRequestInput(updateDto.getInstallationCanRequestInput())
				.setRebootBehaviorOnInstallation(updateDto.getInstallationRebootBehavior())
				.setSupportedRemoval(updateDto.getRemovalIsSupported())
				.setRemovalImpact(updateDto.getRemovalImpact())
				.setRemovalCanRequestInput(updateDto.getRemovalCanRequestInput())
				.setRebootBehaviorOnRemoval(updateDto.getRemovalRebootBehavior())
				.setApprovalStatus(updateDto.getDeclined() != null && updateDto.getDeclined() ?
						ApprovalStatus.DECLINED : ApprovalStatus.UNAPPROVED)
				.setLastUpdateTime(timeService.readCurrentDate());
		// The OS list comes from the products, with the title used when a product gives no
		// architecture. KB articles are linked back to this patch.
		patch.setOsList(getOsListFromProductsAndTitle(updateDto.getProduct(), title));
		patch.setKbArticles(createKbArticles(updateDto.getkBArticles(), patch));
		return patch;
	}

		@Override
		@PermitAll
		@Transactional
		public UpdateOrigin restoreOriginByServerAndType(EndpointServer server, OriginType type) {
			// Only origins with the same name and type and a null source qualify. The first one is
			// undeleted, given this server and a fresh time, and null is returned when none match.
			Validate.notNull(server, "Origin name cannot be null");
			Validate.notNull(type, "Origin type cannot be null");

		List<UpdateOrigin> origins = originRepository.findByNameAndTypeAndSourceIsNull(server.getName(),
				type);
		UpdateOrigin origin = null;
		if (!origins.isEmpty()) {
			origin = origins.get(0);
			origin.setDeleted(false).setSource(server).setLastUpdateTime(timeService.readCurrentDate());
			logger.info("Reassigned source for a null-source origin: {}", server);
		}

		return origin;
	}

	@Override
	@PermitAll
	@Transactional
	public int deletePatchesUpdateUidIn(List<String> uidList) {
		if (CollectionUtils.isEmpty(uidList)) {
			return 0;
		}
		// The patches are loaded before the bulk delete so the event can carry them. The count
		// returned is the bulk delete's own count.
		List<UpdatePatch> patchesToRemove = patchRepository.findByUpdateUidIn(uidList);
		int numDeleted = patchRepository.deleteByUpdateUidIn(uidList);
		eventPublisher.publishEvent(new UpdatePatchChangeEvent(this).setRemoved(patchesToRemove));

		return numDeleted;
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public String getPayloadFileName(String patchUid) {
		// A null UID and an unknown UID both return null.
		if (patchUid == null) {
			return null;
		}

		UpdatePatch patch = patchRepository.findByUpdateUid(patchUid);
		if (patch == null) {
			return null;
		}

		return patch.getPayloadPath();
	}

	/**
	 * Each product is mapped to a PgOs: the architecture comes from the product name or else from
	 * the title, and an unknown OS name becomes ALL_WINDOWS. distinct relies on PgOs equality. An
	 * empty product list gives the single entry UNKNOWN/UNKNOWN.
	 */
	private List<PgOs> getOsListFromProductsAndTitle(List<String> products, String title) {
		OsArchitecture archFromTitle = findArchitecture(title);

		List<PgOs> osList = products.stream()
				.map(product -> {
					OsArchitecture arch = findArchitecture(product);
					OsName osName = osPropertiesNormalizer.normalizeName(product);
					if (OsArchitecture.UNKNOWN.equals(arch)) {
						arch = archFromTitle;
					}
					if (OsName.UNKNOWN.equals(osName)) {
						osName = OsName.ALL_WINDOWS;
					}
					return new PgOs()
							.setArchitecture(arch).setName(osName);
				})
				.filter(pgOs -> !OsName.UNKNOWN.equals(pgOs.getName()))
				.distinct()
				.collect(Collectors.toList());

		if (osList.isEmpty()) {
			osList.add(new PgOs().setName(OsName.UNKNOWN).setArchitecture(OsArchitecture.UNKNOWN));
		}
		return osList;
	}

	/**
	 * Tests the x64 pattern first, then x32. Text matching neither gives UNKNOWN.
	 */
	private OsArchitecture findArchitecture(String arch) {
		if (x64archPattern.matcher(arch).find()) {
			return OsArchitecture.x64;
		}
		if (x32archPattern.matcher(arch).find()) {
			return OsArchitecture.x32;
		}

		return OsArchitecture.UNKNOWN;
	}

	/**
	 * Starts from defaults: both install and removal supported, NORMAL impact, and CAN_REBOOT. The
	 * later setSupportedRemoval in the chain replaces the earlier true with the DTO value. The
	 * arrival time is now, and the OS list holds one entry built by toPgOs.
	 */
	private UpdatePatch createPatch(EndpointUpdatesDto updateDto, OsName osName) {
		UpdatePatch updatePatch = new UpdatePatch()
				.setUpdateUid(updateDto.getUpdateId())
				.setTitle(updateDto.getTitle())
				.setCreationTime(dateParser.parseDateObject(updateDto.getCreationTime()))
				.setArrivalTime(timeService.readCurrentDate())
				.setCategory(updateDto.getCategory())
				.setSeverity(getUpdateSeverity(updateDto))
				.setProducts(createProductObjects(updateDto.getProduct()))
				.setOrigins(Collections.singletonList(getEndpointOrigin()))
				.setApprovalStatus(ApprovalStatus.UNAPPROVED)
				.setSupportedInstallation(true)
				.setSupportedRemoval(true)
				.setInstallationImpact(Impact.NORMAL)
				.setRemovalImpact(Impact.NORMAL)
				.setRebootBehaviorOnInstallation(RebootBehavior.CAN_REBOOT)
				.setRebootBehaviorOnRemoval(RebootBehavior.CAN_REBOOT)
				.setOsList(Collections.singletonList(toPgOs(osName)))
				.setLastUpdateTime(timeService.readCurrentDate())
				.setSupportedRemoval(updateDto.getRemovalIsSupported())
				.setManaged(Boolean.TRUE);
		// KB articles are kept only when the OS is in the Windows family. Other systems get none.
		if (OsName.ALL_WINDOWS.getHierarchyToChildren().contains(osName)) {
			updatePatch.setKbArticles(createKbArticles(updateDto.getKBArticles(), updatePatch));
		}
		// CVEs are added only when the DTO yields at least one valid id.
		List<CVE> cves = createCves(updateDto.getCves(), updatePatch);
		if (CollectionUtils.isNotEmpty(cves)) {
			updatePatch.addCve(cves);
		}
		return updatePatch;
	}

	/**
	 * The input is upper-cased and trimmed before the enum lookup, so "high " becomes HIGH. An
	 * unknown name logs a warning and gives UNSPECIFIED.
	 */
	private UpdateSeverity getUpdateSeverity(EndpointUpdatesDto updateDto) {
		String severityName = updateDto.getSeverity().toUpperCase();
		UpdateSeverity severity;
		try {
			severity = UpdateSeverity.valueOf(severityName.trim());
		} catch (IllegalArgumentException e) {
			logger.warn("Cannot parse severity of patch '{}' for string '{}'. Setting UNSPECIFIED",
					updateDto.getTitle(), severityName);
			severity = UpdateSeverity.UNSPECIFIED;
		}
		return severity;
	}

	/**
	 * Splits on commas without trimming and keeps tokens that start with "CVE-". "CVE-2020-1,
	 * CVE-2020-2" keeps only the first, because the second starts with a space. When nothing is
	 * found it returns null, not an empty list.
	 */
	private List<CVE> createCves(String cves, UpdatePatch patch) {
		if (cves == null || cves.isEmpty()) {
			return null;
		} else {
			List<CVE> cveList = Stream.of(cves.split(","))
					.filter(s -> s.startsWith("CVE-"))
					.map(cve -> new CVE()
							.setName(cve)
							.setUpdate(patch)
					)
					.collect(Collectors.toList());
			return cveList.isEmpty() ? null : cveList;
		}
	}

	/**
	 * A null list gives null. Each article is linked back to the patch.
	 */
	private List<KbArticle> createKbArticles(List<String> kdArticles, UpdatePatch patch) {
		if (kdArticles == null) {
			return null;
		}
		return kdArticles.stream()
				.map(article -> new KbArticle().setKbArticle(article).setUpdate(patch))
				.collect(Collectors.toList());
	}

	/**
	 * Blank family names are dropped, and a null list gives null.
	 */
	private List<ProductFamily> createProductFamilyObjects(List<String> productFamilyList) {
		if (productFamilyList == null) {
			return null;
		}

		return productFamilyList.stream().map(
				product -> StringUtils.isBlank(product) ? null : new ProductFamily().setName(product))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * Blank product names are dropped, and a null list gives null.
	 */
	private List<Product> createProductObjects(List<String> products) {
		if (products == null) {
			return null;
		}

		return products.stream()
				.map(product -> StringUtils.isBlank(product) ? null : new Product().setName(product))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * A patch that already has a WSUS origin gets only the new origin, a declined toggle and its
	 * times. A patch without one takes every WSUS-provided field, and the origin is added without
	 * checking whether it is already there.
	 */
	private void updatePatch(UpdatePatch persisted, WsusUpdateDto updateDto, UpdateOrigin origin) {
		List<UpdateOrigin> persistedOrigins = persisted.getOrigins();

		boolean hasWsusOrigin =
				persistedOrigins.stream()
						.anyMatch(o -> OriginType.WSUS.equals(o.getType()));

		Date currentTime = timeService.readCurrentDate();

		if (hasWsusOrigin) {
			if (!persistedOrigins.contains(origin)) {
				persistedOrigins.add(origin);

				persisted.updateManaged();
			}

			// The DECLINED state follows the DTO only. Another status such as APPROVED_INSTALL is
			// kept unless WSUS now reports the patch declined.
			boolean persistedDeclined = (persisted.getApprovalStatus() == ApprovalStatus.DECLINED);
			boolean declined = Boolean.TRUE.equals(updateDto.getDeclined());
			if (persistedDeclined && !declined) {
				persisted.setApprovalStatus(ApprovalStatus.UNAPPROVED);
			}
			if (!persistedDeclined && declined) {
				persisted.setApprovalStatus(ApprovalStatus.DECLINED);
			}

			persisted
					.setLastUpdateTime(currentTime)
					.setCreationTime(updateDto.getCreationTime())
					.setArrivalTime(updateDto.getArrivalTime());

		} else {
			// In this branch the approval status is overwritten with DECLINED or UNAPPROVED,
			// whatever it was before.
			persisted
					.setArrivalTime(updateDto.getArrivalTime())
					.setCreationTime(updateDto.getCreationTime())
					.setLastUpdateTime(currentTime)
					.setProducts(createProductObjects(updateDto.getProduct()))
					.setProductFamilies(createProductFamilyObjects(updateDto.getProductFamily()))
					.setSupportedInstallation(updateDto.getInstallationIsSupported())
					.setInstallationImpact(updateDto.getInstallationImpact())
					.setInstallationCanRequestInput(updateDto.getInstallationCanRequestInput())
					.setRebootBehaviorOnInstallation(updateDto.getInstallationRebootBehavior())
					.setSupportedRemoval(updateDto.getRemovalIsSupported())
					.setRemovalImpact(updateDto.getRemovalImpact())
					.setRemovalCanRequestInput(updateDto.getRemovalCanRequestInput())
					.setRebootBehaviorOnRemoval(updateDto.getRemovalRebootBehavior())
					.setApprovalStatus(updateDto.getDeclined() != null && updateDto.getDeclined() ?
							ApprovalStatus.DECLINED : ApprovalStatus.UNAPPROVED)
					.getOrigins().add(origin);
		}
	}

	/**
	 * UID, title, category, removal support and severity are overwritten when they differ.
	 * Creation time, arrival time and CVEs are filled only when empty. Products and the OS entry
	 * are appended, and the ENDPOINT origin is added if missing.
	 */
	private void updatePatch(UpdatePatch persisted, EndpointUpdatesDto updateDto, OsName osName) {
		if (!Objects.equals(persisted.getUpdateUid(), updateDto.getUpdateId()))
			persisted.setUpdateUid(updateDto.getUpdateId());
		if (!Objects.equals(persisted.getTitle(), updateDto.getTitle()))
			persisted.setTitle(updateDto.getTitle());
		if (!Objects.equals(persisted.getCategory(), updateDto.getCategory()))
			persisted.setCategory(updateDto.getCategory());
		if (persisted.getCreationTime() == null)
			persisted.setCreationTime(dateParser.parseDateObject(updateDto.getCreationTime()));
		if (persisted.getArrivalTime() == null)
			persisted.setArrivalTime(timeService.readCurrentDate());
		if ((persisted.getCves() == null || persisted.getCves().isEmpty()) &&
				updateDto.getCves() != null && !updateDto.getCves().isEmpty()) {
			List<CVE> cves = createCves(updateDto.getCves(), persisted);
			if (CollectionUtils.isNotEmpty(cves)) {
				persisted.addCve(cves);
			}
		}
		if (!Objects.equals(persisted.getSupportedRemoval(), updateDto.getRemovalIsSupported())) {
			persisted.setSupportedRemoval(updateDto.getRemovalIsSupported());
		}

		UpdateSeverity severity = getUpdateSeverity(updateDto);
		if (!Objects.equals(persisted.getSeverity(), severity)) {
			persisted.setSeverity(severity);
		}

		// A product is appended only when no existing product has that name and the name is not
		// blank.
		updateDto.getProduct().forEach(productName -> {
			if (persisted.getProducts().stream()
					.noneMatch(product -> product.getName().equals(productName)) && !productName.isBlank()) {
				Product product = new Product().setName(productName);
				persisted.getProducts().add(product);
			}

		});

		PgOs os = toPgOs(osName);
		if (!persisted.getOsList().contains(os)) {
			persisted.getOsList().add(os);
		}

		boolean hasEndpointOrigin =
				persisted.getOrigins().stream()
						.anyMatch(o -> OriginType.ENDPOINT.equals(o.getType()));
		if (!hasEndpointOrigin) {
			persisted.getOrigins().add(getEndpointOrigin());
			persisted.updateManaged();
		}
	}

	/**
	 * Solaris maps to sparc64 and AIX to power. Every other OS, LINUX_SUSE_11 for example, maps to
	 * x64.
	 */
	private PgOs toPgOs(OsName osName) {
		OsArchitecture osArch = OsArchitecture.x64;
		if (osName.isOfOsType(OsName.ALL_SOLARIS)) {
			osArch = OsArchitecture.sparc64;
		} else if (osName.isOfOsType(OsName.ALL_AIX)) {
			osArch = OsArchitecture.power;
		}
		return new PgOs().setArchitecture(osArch).setName(osName);
	}

	@Override
	@Transactional
	@PermitAll
	public boolean saveAndCheckUniqKeyViolation(UpdatePatch updatePatch) {
		// The helper runs the save. These callbacks only log, and the boolean result comes from
		// the helper.
		return uniqueConstraintViolationHelper.saveAndCheckUniqKeyViolation(
				new UniqueConstraintViolationHelper.UniqueConstraintViolationCallback() {

					@Override
					public void doWork() {
						patchRepository.save(updatePatch);
					}

					@Override
					public void onPreViolationFailure(Exception e) {
						logger.error(
								"Failed to save patch. Try to update: " + updatePatch.getUpdateUid());
					}

					@Override
					public void onPreGeneralFailure(Exception e) {
						logger.error("Failed to save patch " + updatePatch.getUpdateUid(), e);
					}
				});
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	@PermitAll
	public List<UpdatePatch> deleteOriginFromAllNotInList(
			Collection<UpdatePatch> patchesToRetain,
			UpdateOrigin origin) {
		// Ids of retained patches that were never saved are null and are skipped.
		Set<Long> set = new HashSet<>();
		if (patchesToRetain != null) {
			for (UpdatePatch patch : patchesToRetain) {
				if (patch.getId() != null) {
					set.add(patch.getId());
				}
			}
		}

		// REQUIRES_NEW commits this in its own transaction. Every patch carrying the origin that
		// was not retained loses the origin, but the patch itself is not deleted.
		List<UpdatePatch> patchesByOrigin = patchRepository.getPatchesByOrigin(origin);

		List<UpdatePatch> withRemovedOrigin = new LinkedList<>();
		for (UpdatePatch patch : patchesByOrigin) {
			if (!set.contains(patch.getId())) {
				patch.getOrigins().remove(origin);
				patch.updateManaged();
				withRemovedOrigin.add(patch);
			}
		}

		return withRemovedOrigin;
	}

	@Override
	@Transactional(readOnly = true)
	@PermitAll
	public Set<String> validateProductsExist(Collection<String> products) {
		// A null or empty input returns an empty set without a query.
		if (products == null || products.isEmpty()) {
			return Collections.emptySet();
		}
		return productRepository.validateProductsExist(products);
	}

	@PermitAll
	@Transactional
	@Override
	public Collection<UpdatePatch> resolvePatchesWithInstalledSupersedes(
			Collection<UpdatePatch> candidatesToInstall, PgComputer computer,
			Map<UpdatePatch, Set<UpdatePatch>> supersededCache) {
		// Read all patches for candidatesToInstall
		// Get all superseded by patches
		// Set the status as SUPERSEDING_INSTALLED for both
		if (computer == null || candidatesToInstall == null || candidatesToInstall.isEmpty()) {
			return Collections.emptyList();
		}

		// Only candidates whose status on this computer is MISSING are considered.
		List<ComputerUpdateStatus> statuses =
				computerUpdateStatusRepository.findAllByComputerAndUpdateInAndStatus(
						computer, candidatesToInstall, EndpointUpdateStatus.MISSING);

		if (statuses.isEmpty()) {
			return Collections.emptyList();
		}

		List<UpdatePatch> fixedPatches = new LinkedList<>();
		List<ComputerUpdateStatus> statusesToChange = new LinkedList<>();

		for (ComputerUpdateStatus status : statuses) {
			Set<UpdatePatch> supersededBy = status.getUpdate().getSupersededBy();

			if (supersededBy == null || supersededBy.isEmpty()) {
				continue;
			}

			// A missing patch is fixed when one of its direct superseding patches is INSTALLED on
			// this computer without a failure reason.
			int cnt = computerUpdateStatusRepository
					.countComputerUpdateStatusesByComputerAndUpdateInAndStatusAndFailureReasonIsNull(
							computer, supersededBy, EndpointUpdateStatus.INSTALLED);

			if (cnt <= 0) {
				continue;
			}

			fixedPatches.add(status.getUpdate());
			statusesToChange.add(status);
		}

		if (!statusesToChange.isEmpty()) {
			// Also collects the patches found through findAllBySupersededBy from the fixed ones,
			// recursively. The fixed patches themselves are excluded, and any of the found patches
			// still MISSING also become SUPERSEDING_INSTALLED.
			Collection<UpdatePatch> patchesSupersededBy =
					findPatchesSupersededBy(fixedPatches, fixedPatches, new HashMap<>());

			if (!patchesSupersededBy.isEmpty()) {
				List<ComputerUpdateStatus> supersededStatuses =
						computerUpdateStatusRepository.findAllByComputerAndUpdateInAndStatus(
								computer, patchesSupersededBy, EndpointUpdateStatus.MISSING);
				statusesToChange.addAll(supersededStatuses);
			}

			// The failure-change time is cleared along with the new status, and the change time is
			// set to now.
			statusesToChange.forEach(
					s -> s.setNotFailedStatus(EndpointUpdateStatus.SUPERSEDING_INSTALLED)
							.setLastTimeChanged(timeService.readCurrentDate())
							.setLastTimeFailureChanged(null));

			ComputerUpdateStatusesChangeEvent changeEvent =
					new ComputerUpdateStatusesChangeEvent(this);
			changeEvent.setChanged(statusesToChange);

			eventPublisher.publishEvent(changeEvent);
		}

		// Only the directly fixed patches are returned, not the extra superseded ones.
		return fixedPatches;
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public Collection<UpdatePatch> findPatchesSupersededBy(Collection<UpdatePatch> updatePatches,
			Collection<UpdatePatch> toExclude,
			Map<UpdatePatch, Set<UpdatePatch>> supersededCache) {
		// A null exclusion list is treated as empty. The result is a set, so a patch reached twice
		// appears once.
		if (updatePatches == null || updatePatches.isEmpty()) {
			return Collections.emptyList();
		}

		Set<UpdatePatch> supersededBy = new HashSet<>();
		findPatchesSupersededBy(updatePatches, supersededBy,
				toExclude == null ? Collections.emptyList() : toExclude, supersededCache);

		return supersededBy;
	}

	@PermitAll
	@Transactional(readOnly = true)
	public List<String> readCategories() {
		return patchRepository.getCategories();
	}

    /**
     * Expands one level per call. Only patches not already collected are passed to the next call,
     * so if a lookup leads back to a patch already in the set, the next level is empty and
     * recursion stops.
     */
    private void findPatchesSupersededBy(Collection<UpdatePatch> updatePatches,
                                         Set<UpdatePatch> superseded, Collection<UpdatePatch> toExclude, Map<UpdatePatch,
                                         Set<UpdatePatch>> supersededCache) {
		if (updatePatches == null || updatePatches.isEmpty()) {
			return;
		}

		Set<UpdatePatch> supersededBy = findAllBySupersededByIn(updatePatches, supersededCache);
		supersededBy.removeAll(toExclude);

		Collection<UpdatePatch> newSuperseded = CollectionUtils.subtract(supersededBy, superseded);

		superseded.addAll(newSuperseded);

        // Only newSuperseded should be added here (previous condition prevents circular dependency inifinite loop)
		findPatchesSupersededBy(newSuperseded, superseded, toExclude, supersededCache);
	}

	/**
	 * Each patch is looked up once per cache, and later calls with the same cache reuse the stored
	 * set.
	 */
	private Set<UpdatePatch> findAllBySupersededByIn(Collection<UpdatePatch> updatePatches,
			Map<UpdatePatch, Set<UpdatePatch>> supersededCache) {
		return updatePatches.stream().flatMap(
				patch -> supersededCache.computeIfAbsent(patch, p -> patchRepository.findAllBySupersededBy(p)).stream())
				.collect(Collectors.toSet());
	}

	private Collection<UpdatePatch> findSupersedingPatches(UpdatePatch patch) {
		Set<UpdatePatch> patches = new HashSet<>();
		findSupersedingPatches(patch, patches);

		return patches;
	}

	/**
	 * A depth-first walk over supersededBy with one query per patch visited. Set.add returns false
	 * for patches already seen, so cycles end. If there is a cycle, the starting patch can end up
	 * in the result.
	 */
	private void findSupersedingPatches(UpdatePatch patch, Set<UpdatePatch> patches) {
		Set<UpdatePatch> supersededBy = patchRepository.findByIdGetSupersededBy(patch.getId()).getSupersededBy();
		if (supersededBy == null || supersededBy.isEmpty()) {
			return;
		}

		for (UpdatePatch supersede : supersededBy) {
			if (patches.add(supersede)) {
				findSupersedingPatches(supersede, patches);
			}
		}
	}

	@PermitAll
	@Transactional(readOnly = true)
	public List<UpdatePatch> findByKBArticleName(String name) {
		return findByKBArticleName(name, null);
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public List<UpdatePatch> findByKBArticleName(String name, FetchPatchComponentsCfg fetch) {
		List<UpdatePatch> patches = patchRepository.findByKBArticleName(name);
		bringData(patches, fetch);

		return patches;
	}

	@Override
	@PermitAll
	@Transactional(readOnly = true)
	public List<UpdatePatch> findByCVEName(String name) {
		return findByCVEName(name, null);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public List<UpdatePatch> findByCVEName(String name, FetchPatchComponentsCfg fetch) {
		List<UpdatePatch> patches = patchRepository.findByCVEName(name);
		bringData(patches, fetch);

		return patches;
	}

	@Override
	@PermitAll
	@Transactional
	public int deleteByUidNotInAndOrigin(List<String> patchUids, UpdateOrigin origin) {
		// Selects the origin's patches whose UID is not in the list. The delete then goes by UID
		// through deletePatchesUpdateUidIn, which also publishes the removal event.
		List<UpdatePatch> toDelete = patchRepository.findByOriginAndUpdateUidNotIn(origin, patchUids);
		List<String> toDeleteUids =
				toDelete.stream().map(UpdatePatch::getUpdateUid).collect(Collectors.toList());
		logger.info("Delete patches [{}] for origin [{}]", String.join(",", toDeleteUids),
				origin.getType());
		return deletePatchesUpdateUidIn(toDeleteUids);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public List<UpdatePatch> getUnmanagedDisconnectedPatchesByOriginAndFK(UpdateOrigin origin,
			String[] fk) {
		return patchRepository.getUnmanagedDisconnectedPatchesByOriginAndFK(origin, fk);
	}

	@PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
	@Transactional
	public void delete(Collection<UpdatePatch> patches) {
		// Unlike the PermitAll methods, this requires the MANAGE_LIBRARY authority.
		patchRepository.deleteAll(patches);
	}

	/**
	 * Do not persist the method's changes, it will be done in the parent method
	 *
	 * @param patches
	 * @param cves
	 * @return true if patches were cves was populated, false otherwise
	 */
	@PermitAll
	public boolean populateCve(List<UpdatePatch> patches, List<String> cves) {
		boolean updated = false;
		// Nothing happens when either list is empty, and false is returned.
		if (CollectionUtils.isNotEmpty(cves) && CollectionUtils.isNotEmpty(patches)) {
			for (UpdatePatch patch : patches) {
				// A patch with no CVEs receives every given name without a pattern check.
				if (CollectionUtils.isEmpty(patch.getCves())) {
					patch.addCve(
							cves.stream()
									.map(cve ->
											new CVE().setName(cve).setUpdate(patch)).collect(Collectors.toList()));
					updated = true;
				} else {
					// Collectors.toMap throws IllegalStateException if the patch already has two
					// CVEs with the same name.
					Map<String, CVE> patchCveMap =
							patch.getCves().stream().collect(Collectors.toMap(CVE::getName, Function.identity()));
					for (String cve : cves) {
						// A name is added when it is empty or matches CVE_PATTERN, and no existing
						// CVE of the patch has it.
						if ((StringUtils.isEmpty(cve) || CVE.CVE_PATTERN.matcher(cve).matches()) && !patchCveMap.containsKey(cve)) {
							patch.addCve(new CVE().setName(cve).setUpdate(patch));
							updated = true;
						}
					}
				}

			}
		}
		return updated;
	}

	public List<ComputerUpdateStatusPgComputerUpdatePatchProjection> getComputerUpdateStatusesByComputerGroupIds(Collection<Long> computerGroupIds) {
		// Each row's first column is a status name converted with valueOf, so an unknown name
		// throws IllegalArgumentException. The next two columns are converted to Long through
		// JpaUtil.
		return computerUpdateStatusRepository.findByComputerGroupIdIn(computerGroupIds).stream()
				.map(obj -> new ComputerUpdateStatusPgComputerUpdatePatchProjection(EndpointUpdateStatus.valueOf((String) obj[0]), JpaUtil.castToLong(obj[1]),
						JpaUtil.castToLong(obj[2])))
				.collect(Collectors.toList());
	}

}
