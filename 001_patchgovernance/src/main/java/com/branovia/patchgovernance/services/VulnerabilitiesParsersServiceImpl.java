/*
 * Imports vulnerability scan reports into patch-governance data. parseFile checks admin rights,
 * finds the parser implementation and its database entity, stamps the import date, then clears the
 * parser's earlier patch links and computer data before it streams the report's rows through
 * processFields. Each row is matched to a persisted computer, or a new unmanaged one, by hostname,
 * DNS name or IP as set in matchBy. Its advisory is resolved to patches by update UID, title, KB
 * article or CVE, and those patches are saved with this parser's origin and CVEs. Rows share three
 * maps (computers by hostname/IP pair, patches by advisory, saved patches per computer), and each
 * computer is linked to its patches only after the whole stream is read.
 */
package com.branovia.patchgovernance.services;

import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.automation.tasks.services.UserEndpointsScope;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.tenable.services.TenableScOuterService;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.parsers.vulnerability.IVulnerabilityParserProcessor;
import com.branovia.parsers.vulnerability.IVulnerabilityParsers;
import com.branovia.patchgovernance.IntegratedVulnerabilityProvider;
import com.branovia.patchgovernance.dtos.VulnerabilityProviderDto;
import com.branovia.patchgovernance.entities.ApprovalStatus;
import com.branovia.patchgovernance.entities.CVE;
import com.branovia.patchgovernance.entities.OriginType;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.PgOs;
import com.branovia.patchgovernance.entities.PgVulnerabilityParser;
import com.branovia.patchgovernance.entities.UpdateOrigin;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.entities.UpdateSeverity;
import com.branovia.patchgovernance.repositories.PgVulnerabilityParserRepository;
import com.branovia.patchgovernance.repositories.UpdateOriginRepository;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.Pair;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.security.PermitAll;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import static com.branovia.utils.ComputerManagement.PARTIAL;
import static com.branovia.utils.ComputerManagement.VULNERABILITY_PARSER;

@Service
public class VulnerabilitiesParsersServiceImpl implements VulnerabilitiesParsersService {
	static private final Logger logger = LoggerFactory.getLogger(VulnerabilitiesParsersServiceImpl.class);
	/**
	 * Minimum number of fields validate accepts in a row; the CVE column sits beyond this minimum,
	 * so a three-field row is complete.
	 */
	private final static int EXPECTED_RECORD_LENGTH = 3;
	// record contents index representation
	private final static int IP_INDEX = 0;
	private final static int HOSTNAME_INDEX = 1;
	private final static int ADVISORY_INDEX = 2;
	/**
	 * Optional column, read only when a row has more than three fields; it holds a comma-separated
	 * list of CVE or KB names that getCVEs filters.
	 */
	private final static int CVE_INDEX = 3;

	@Autowired
	private IVulnerabilityParsers vulnerabilityParsers;
	@Autowired
	private PgVulnerabilityParserRepository vulnerabilityParserRepository;
	@Autowired
	private UpdateOriginRepository originRepository;
	@Autowired
	private ComputerComplianceService computerComplianceService;
	@Autowired
	@Lazy
	private ComputerComplianceReportDataService reportDataService;
	@Autowired
	private PgComputerService computerService;
	@Autowired
	private EndpointServerService endpointServerService;
	@Autowired
	private UpdatesService updatesService;
	@Autowired
	private BranoviaProperties properties;
	@Autowired
	private TimeService timeService;
	@Autowired
	@Lazy
	private TenableScOuterService tenableScOuterService;
	private ScopeByServersUtil scopeByServersUtil;
	private AuthorizationService authorizationService;

	/**
	 * Criteria that matchPersistedComputer iterates; it is filled once by setMatchBy after
	 * injection and holds only "dnsname", "hostname" or "ip".
	 */
	private Set<String> matchBy;

	@PostConstruct
	private void setMatchBy() {
		matchBy = new HashSet<>();
		for(String prop: properties.getVulnerabilityParsersMatchComputerBy()) {
			switch(prop) {
				case "dnsname":
				case "hostname":
				case "ip":
					matchBy.add(prop);
			}
		}
		if(matchBy.isEmpty()) {
			matchBy.add("dnsname");
			matchBy.add("hostname");
			matchBy.add("ip");
		}
	}

	@Autowired
	public VulnerabilitiesParsersServiceImpl setScopeByServersUtil(ScopeByServersUtil scopeByServersUtil) {
		this.scopeByServersUtil = scopeByServersUtil;
		return this;
	}

	@Autowired
	public VulnerabilitiesParsersServiceImpl setAuthorizationService(AuthorizationService authorizationService) {
		this.authorizationService = authorizationService;
		return this;
	}

	@Measure
	@Transactional(readOnly = true)
	@Override
	@PermitAll
	public Map<String, PgVulnerabilityParser> getPgVulnerabilityParsers() {
		List<PgVulnerabilityParser> parsers = vulnerabilityParserRepository.findAll();
		if (parsers.isEmpty()) {
			return null;
		}

		return parsers.stream().collect(Collectors.toMap(PgVulnerabilityParser::getName, Function.identity()));
	}

	@Override
	@Transactional
	@PermitAll
	public Collection<VulnerabilityProviderDto> getVulnerabilityProviders() {
		Collection<Pair<String, String>> allProviders = vulnerabilityParsers.getAllProviders();
		Map<String, VulnerabilityProviderDto> dtos = new HashMap<>();
		allProviders.forEach(p -> {
			String name = p.getFirst();
			VulnerabilityProviderDto dto = dtos.get(name);
			if (dto == null) {
				dto = new VulnerabilityProviderDto().setProvider(name)
						.setExtensions(new LinkedList<>()).setEnabled(true).setIntegrated(false);
				dtos.put(name, dto);
			}
			dto.getExtensions().add(p.getSec());
		});

		// Capacity covers both the grouped file providers and the integrated ones appended below.
		List<VulnerabilityProviderDto> list = new ArrayList<>(dtos.size() +
				IntegratedVulnerabilityProvider.INTEGRATED_VULNERABILITY_PROVIDERS.length);

		dtos.values().forEach(d -> {
			d.getExtensions().sort(null);
			list.add(d);
		});

		// now add integrated providers
		for (IntegratedVulnerabilityProvider ivp : IntegratedVulnerabilityProvider.INTEGRATED_VULNERABILITY_PROVIDERS) {
			list.add(new VulnerabilityProviderDto().setProvider(ivp.getPrettyName())
					.setExtensions(Collections.emptyList()).setEnabled(ivp.isEnabled(properties)).setIntegrated(true));
		}

		// A null comparator sorts by the DTOs' natural ordering, so file-based and integrated
		// providers end up interleaved.
		list.sort(null);
		return list;
	}

	@Override
	// The parser must be defined in the DB in order for it to be processed
	@PermitAll
	@Transactional
	// 1st value is the collection of computers that participated in the import. The 2nd is possible error
	public Pair<Collection<PgComputer>, Exception> parseFile(MultipartFile file, String name, String type) throws IOException, PermissionException {
		if(!authorizationService.isAdmin()) {
			throw new PermissionException("RBAC: This operation is permitted for administrator only");
		}
		long start = System.currentTimeMillis();
		logger.info("Vulnerability parser report: Starting to parse via parser for name=" + name + ", type=" + type);
		// Both lookups fail with IOException before any data is changed.
		IVulnerabilityParserProcessor parser = vulnerabilityParsers.getParser(name, type);
		if (parser == null) {
			throw new IOException("Cannot find parser for name=" + name + ", type=" + type);
		}
		PgVulnerabilityParser parserEntity = getVulnerabilityParserByName(name);

		if (parserEntity == null) {
			throw new IOException("Cannot find parser entity for name=" + name + ", type=" + type + ". The parser either is not defined or is disabled.");
		}

		updateParserLastImportDate(parserEntity);

		// With deleteOldData true, an existing origin loses all its patch links before rows are
		// processed; a missing origin is created and saved.
		UpdateOrigin parserOrigin = getUpdateOrigin(name, true, parserEntity);

		Map<Pair<String, String>, PgComputer> computers = new HashMap<>();
		Map<String, List<UpdatePatch>> patches = new HashMap<>();
		Map<PgComputer, Set<UpdatePatch>> patchesPerComputer = new HashMap<>();

		// A one-element array lets the row callback clear the flag, because a lambda may capture
		// only effectively final locals.
		boolean[] success = new boolean[]{true};
		Exception resEx = null;
		try {
			preImportTasks(parserEntity, true);

			// in case RBAC is enabled for current user, only retrieve the data relevant to him. In
			// case in the end we find no relevant computers - update nothing
			UserEndpointsScope allUserEndpointsScope = scopeByServersUtil.getAllUserEndpointsScope();

			// The parser calls the callback once per record; all rows share the maps above, so a
			// computer or advisory seen twice is resolved only once.
			parser.process(file.getInputStream(), fields ->
					processFields(parserOrigin, computers, success, fields, patches, patchesPerComputer, parserEntity, allUserEndpointsScope.getEpIds())
			);

			// link each computer to the patches found for it
			patchesPerComputer.forEach((comp, setPerComputer) -> {
				if(setPerComputer != null && !setPerComputer.isEmpty()) {
					linkCompToPatches(comp, setPerComputer, parserEntity);
				}
			});
		} catch (Exception e) {
			// A thrown exception is wrapped, and the computers gathered before it are still
			// returned.
			resEx = new IOException("Vulnerability parser report: There was a problem to parse parts of the report", e);
		}

		if(success[0]) {
			logger.info("Vulnerability parser report: Finished to parse via parser for name=" + name + ", type=" + type + ". Took " + (System.currentTimeMillis() - start) + " ms.");
		} else {
			// When any row failed, this replaces an exception caught above, so that exception's
			// cause is not attached to the result.
			resEx =  new IOException("Vulnerability parser report: There was a problem to parse parts of the report");
		}

		if(resEx != null) {
			logger.error("", resEx);
		}

		return new Pair<>(computers.values(), resEx);
	}

	@PermitAll
	@Transactional
	// not public API
	public List<PgComputer> preImportTasks(PgVulnerabilityParser parserEntity, final boolean cleanUp) {
		// With cleanUp false nothing is touched and an immutable empty list is returned.
		return cleanUp ? clearComputersDataByVulnParser(parserEntity, null, null) : Collections.emptyList();
	}

	@Override
	@PermitAll
	@Transactional
	public void postImportTasks(Collection<PgComputer> computers) {
		// now re-calculate compliance for the relevant computers
		try {
			for(PgComputer comp : computers) {
				// skip computers that were never persisted
				if(comp.getId() != null) {
					computerComplianceService.calculateCompliance(comp);
				}
			}

			// re-evaluate compliance data since existing compliances were possibly removed
			// and new ones took their place
			reportDataService.evaluateComputerComplianceReportData();
		} catch (Exception e) {
			logger.error("Cannot calculate compliance", e);
		}
	}

	@PermitAll
	@Transactional
	public List<PgComputer> clearComputersDataByVulnParser(PgVulnerabilityParser parserEntity, Collection<PgComputer> toRetain, final String[] useFK) {
		List<PgComputer> cleared = computerService.clearComputersDataByVulnParser(parserEntity, toRetain, useFK);

		if(!cleared.isEmpty()) {
			deleteAllByComputerManagementAndEmptyParsers();
		}

		return cleared.stream().filter(c -> c.getComputerManagement() != VULNERABILITY_PARSER ||
				(c.getParsers() != null && !c.getParsers().isEmpty())).collect(Collectors.toList());
	}

	@PermitAll
	@Transactional
	public void clearPatchesDataNotInList(PgVulnerabilityParser parserEntity, Collection<UpdatePatch> patches) {
		UpdateOrigin parserOrigin = originRepository.findByNameAndType(parserEntity.getName(), OriginType.VULNERABILITY_PARSER);
		if(parserOrigin == null) {
			return ;
		}
		deletePatchData(patches, parserOrigin, parserEntity);
	}

	@Override
	// Deletes all the data for the parser. No other data defined by the parser is deleted (like the parser entries in the DB)
	@PermitAll
	@Transactional
	public Collection<PgComputer> clearDataByProviderName(String providerName) throws IOException, PermissionException {
		if(!authorizationService.isAdmin()) {
			throw new PermissionException("RBAC: This operation is permitted for administrator only");
		}
		IntegratedVulnerabilityProvider selectedIVP = null;
		for (IntegratedVulnerabilityProvider ivp: IntegratedVulnerabilityProvider.INTEGRATED_VULNERABILITY_PROVIDERS) {
			if (ivp.getPrettyName().equals(providerName)) {
				selectedIVP = ivp;
				if(ivp.isEnabled(properties)) {
					throw new IllegalStateException("Please disable " + ivp.getPrettyName() + " integration before clearing the data");
				}
				break;
			}
		}

		PgVulnerabilityParser parserEntity = getVulnerabilityParserByName(providerName);

		if (parserEntity == null) {
			throw new IOException("Cannot find parser entity for name=" + providerName + ". The parser either is not defined or is disabled.");
		}

		UpdateOrigin parserOrigin = originRepository.findByNameAndType(providerName, OriginType.VULNERABILITY_PARSER);

		if (parserOrigin != null) {
			deletePatchData(Collections.emptyList(), parserOrigin, parserEntity);
		}

		List<PgComputer> pgComputers = preImportTasks(parserEntity, true);

		if (selectedIVP == IntegratedVulnerabilityProvider.TENABLE_SC) {
			tenableScOuterService.clearInnerData();
		}

		return pgComputers;
	}

	@PermitAll
	@Transactional
	public UpdateOrigin getUpdateOrigin(String name, final boolean deleteOldData, PgVulnerabilityParser parserEntity) {
		UpdateOrigin parserOrigin = originRepository.findByNameAndType(name, OriginType.VULNERABILITY_PARSER);
		if (parserOrigin == null) {
			parserOrigin = new UpdateOrigin();
			parserOrigin.setName(name);
			parserOrigin.setType(OriginType.VULNERABILITY_PARSER);
			originRepository.save(parserOrigin);
		} else if(deleteOldData) {
			// delete all data from the updates for the same parser
			deletePatchData(Collections.emptyList(), parserOrigin, parserEntity);
		}

		return parserOrigin;
	}

	/**
	 * Removes the origin from every patch not in the retain list. For the patches it touched,
	 * computer update statuses tied to the parser are deleted before patches left with no origin
	 * are cleaned, and both steps are skipped when nothing was touched.
	 */
	private void deletePatchData(Collection<UpdatePatch> patchesToRetain, UpdateOrigin parserOrigin, PgVulnerabilityParser parserEntity) {
		List<UpdatePatch> cleared = updatesService.deleteOriginFromAllNotInList(patchesToRetain, parserOrigin);

		if(!cleared.isEmpty()) {
			updatesService.deleteComputerUpdateStatusesForVulnerability(cleared, parserEntity);
			updatesService.cleanPatchesWithNoOrigin();
		}
	}

	/**
	 * Handles one report row. Malformed rows clear success, but rows skipped because no computer
	 * is in scope or the computer is PARTIAL do not count as failures.
	 */
	private void processFields(UpdateOrigin parserOrigin, Map<Pair<String, String>, PgComputer> computers, boolean[] success, String[] fields, Map<String, List<UpdatePatch>> patches, Map<PgComputer, Set<UpdatePatch>> patchesPerComputer, PgVulnerabilityParser parserEntity, Collection<Long> allUserEndpointsScope) {
		if (!validate(fields)) {
			success[0] = false;
			return;
		}

		// Fields are trimmed in place. Null fields stay null, so the null checks below see
		// untrimmed absence only, and an empty string still passes the hostname/IP check below.
		int i = fields.length;
		while (--i >= 0) {
			String field = fields[i];
			if (field != null) {
				fields[i] = field.trim();
			}
		}

		// get advisory
		String advisory = fields[ADVISORY_INDEX];
		// StringUtils.isEmpty is true for both null and "".
		if (StringUtils.isEmpty(advisory)) {
			logger.error("Failed to parse row: " + Arrays.toString(fields) + " since advisory is empty");
			success[0] = false;
			return;
		}

		String hostName = fields[HOSTNAME_INDEX];
		String ip = fields[IP_INDEX];
		// we expect either ip present or host name present
		if (hostName == null && ip == null) {
			logger.error("Failed to parse row: " + Arrays.toString(fields) + " since hostname and IP address are null");
			success[0] = false;
			return;
		}

		// Null means the row falls outside the RBAC scope, or the host is unknown and creating
		// unknown computers is disabled.
		PgComputer computer = findComputer(computers, hostName, ip, parserEntity, allUserEndpointsScope);
		if(computer == null) {
			// no need to persist the computer...
			return;
		}

		if(computer.getComputerManagement() == PARTIAL) {
			if (logger.isDebugEnabled()) {
				logger.debug("Computer " + computer.getFullDomainName() + " is managed partially. Skipping import of vulnerability scan");
			}
			return;
		}

		// the CVE column is optional
		Set<String> cves = getCVEs(fields.length > CVE_INDEX ? fields[CVE_INDEX] : null);
		// find related update
		List<UpdatePatch> advPatches = patches.get(advisory);
		if(advPatches == null) {
			// The OS list is fetched only when filterByOS will need it and CVEs only when the row
			// lists any; origins are always fetched for updateOrigin.
			FetchPatchComponentsCfg fetch = new FetchPatchComponentsCfg().setOs(computer.getOsName() != null).
					setCve(!cves.isEmpty()).setOrigin(true);
			UpdatePatch patch = updatesService.readByUpdateUid(advisory, fetch);
			if(patch == null) {
				// try to find matching titles
				advPatches = updatesService.readByTitleContaining(advisory, fetch);
				if(advPatches.isEmpty() && !cves.isEmpty()) {
					// try to find matching CVE's if nothing matched by title or updateUid
					Set<UpdatePatch> patchesSet = new HashSet<>();
					for(String cve: cves) {
						if(cve.startsWith("KB")) {
							patchesSet.addAll(updatesService.findByKBArticleName(cve.substring(2), fetch));
						} else if(CVE.CVE_PATTERN.matcher(cve).matches()) {
							patchesSet.addAll(updatesService.findByCVEName(cve));
						}
					}
					advPatches = new ArrayList<>(patchesSet);
				}
			} else {
				advPatches = Collections.singletonList(patch);
			}
		}

		// The result is cached even when empty, so later rows with the same advisory skip the
		// lookups; because the same list object is cached, an unmanaged patch added below becomes
		// part of that cached entry.
		patches.put(advisory, advPatches);

		// When no patch matched, an unmanaged patch titled and identified by the advisory is
		// created for the computer's OS.
		if (advPatches.isEmpty()) {
			// add the unmanaged patch for the advisory
			advPatches.add(createUnmanagedPatch(computer, advisory));
		} else if(computer.getOsName() != null) {
			advPatches = filterByOS(computer, advPatches);

			// No patch fits the computer's OS: the computer is still saved and cached, but this
			// row links nothing.
			if(advPatches.isEmpty()) {
				persistComputer(computers, hostName, ip, computer);
				return;
			}
		}
		// Adds this parser's origin to each patch and merges the row's CVEs: only names the patch
		// lacks become new CVE entities; for example, a patch holding CVE-A with a row listing
		// CVE-A and CVE-B gets only CVE-B added.
		advPatches.forEach(advPatch -> {
			updateOrigin(parserOrigin, advPatch);
			if (!cves.isEmpty()) {
				Set<CVE> patchCVESet = advPatch.getCves();
				HashSet<CVE> cveSetT = new HashSet<>(cves.size());
				if (patchCVESet == null) {
					// simple case - creating collection of CVEs
					cves.forEach(c -> cveSetT.add(createCVE(c, advPatch)));
				} else {
					cves.forEach(cveStr -> {
						for (CVE existingCve : patchCVESet) {
							if (cveStr.equals(existingCve.getName())) {
								// Returning leaves only the lambda for this name, so it acts like
								// continue and skips a CVE the patch already has.
								return;
							}
						}
						cveSetT.add(createCVE(cveStr, advPatch));
					});
				}
				advPatch.addCve(cveSetT);
			}
		});

		// save all patches
		Set<UpdatePatch> savedPatches = new HashSet<>();
		// The instances returned by save are collected, because these, not the originals, are what
		// get linked to the computer.
		advPatches.forEach(p -> savedPatches.add(updatesService.save(p)));

		// The cache entry is replaced by the persisted instance, so rows for the same computer
		// share one key in patchesPerComputer and their patch sets merge.
		PgComputer persisted = persistComputer(computers, hostName, ip, computer);

		Set<UpdatePatch> perc = patchesPerComputer.get(persisted);
		if(perc == null) {
			patchesPerComputer.put(persisted, savedPatches);
		} else {
			perc.addAll(savedPatches);
		}
	}

	private PgComputer persistComputer(Map<Pair<String, String>, PgComputer> computers, String hostName, String ip, PgComputer computer) {
		PgComputer persisted = computerService.save(computer);
		Pair<String, String> hostIPPair = new Pair<>(hostName, ip);
		computers.put(hostIPPair, persisted);
		return persisted;
	}

	// keeps only the patches supporting an OS that lies in the hierarchy from the computer's OS up to the root
	@PermitAll
	@Transactional(readOnly = true)
	public List<UpdatePatch> filterByOS(PgComputer computer, List<UpdatePatch> patches) {
		OsName osName = computer.getOsName();
		if (osName != null) {
			Collection<OsName> hierarchyToRoot = osName.getHierarchyToRoot();

			return patches.stream().filter(p -> {
					for (PgOs os : p.getOsList()) {
						if (hierarchyToRoot.contains(os.getName())) {
							return true;
						}
					}
					return false;
				}).collect(Collectors.toList());
		} else {
			return patches;
		}
	}

	/** creates an unapproved patch for an advisory that matches no known patch, bound to the computer's OS */
	@PermitAll
	@Transactional(readOnly = true)
	public UpdatePatch createUnmanagedPatch(PgComputer computer, String advisory) {
		PgOs pgOs = new PgOs().setName(computer.getOsName()).setArchitecture(computer.getOsArchitecture());
		List<PgOs> pgOsList = new ArrayList<>(1);
		pgOsList.add(pgOs);
		return new UpdatePatch().setTitle(advisory).setOsList(pgOsList).setSeverity(UpdateSeverity.UNSPECIFIED).
				setApprovalStatus(ApprovalStatus.UNAPPROVED).setCategory("Unknown").
				setLastUpdateTime(timeService.readCurrentDate()).setUpdateUid(advisory);
	}

	@PermitAll
	@Transactional
	public void linkCompToPatches(PgComputer computer, Set<UpdatePatch> advPatches, PgVulnerabilityParser parser) {
		updatesService.linkComputerToPatchesForVulnerability(computer, advPatches, parser);
	}

	@PermitAll
	@Transactional
	public void savePatches(Map<?, UpdatePatch> uidToPatch) {
		uidToPatch.entrySet().forEach(e -> e.setValue(updatesService.save(e.getValue())));
	}

	@PermitAll
	@Transactional
	public void saveComputers(Map<?, PgComputer> computers) {
		computers.entrySet().forEach(e -> e.setValue(computerService.save(e.getValue())));
	}

	private CVE createCVE(String name, UpdatePatch patch) {
		CVE cve = new CVE();
		cve.setName(name);
		cve.setUpdate(patch);
		return cve;
	}

	/**
	 * Splits on commas, trims each entry and keeps those that match CVE.CVE_PATTERN or start with
	 * "KB"; for example "KB123,,KB456 " gives {KB123, KB456}. A null field gives an immutable
	 * empty set.
	 */
	public Set<String> getCVEs(String field) {
		Set<String> cveNames;

		if(field != null) {
			String[] split = field.split(",");
			cveNames = new HashSet<>(split.length);
			Predicate<String> constraint = candidate -> CVE.CVE_PATTERN.matcher(candidate).matches() || candidate.startsWith("KB");
			for(String rawCve: split) {
				String cve = rawCve.trim();
				if(!cve.isEmpty() && constraint.test(cve)) {
					cveNames.add(cve);
				}
			}
		} else {
			cveNames = Collections.emptySet();
		}

		return cveNames;
	}

	/**
	 * Checks the row cache first, then persisted computers, then optionally creates a new
	 * unmanaged computer. With the RBAC scope flag on, a null scope blocks every row, while a
	 * non-empty scope admits an existing computer only if its endpoint server id is in the scope
	 * and forbids creating one. An empty scope restricts nothing.
	 */
	private PgComputer findComputer(Map<Pair<String, String>, PgComputer> computers, String hostName, String ip, PgVulnerabilityParser parserEntity, Collection<Long> allUserEndpointsScope) {
		boolean rbacVulnerabilityParsersComputersScope = properties.getRbacVulnerabilityParsersComputersScope();
		// the scope is enforced but not available - nothing may be updated
		if(rbacVulnerabilityParsersComputersScope && allUserEndpointsScope == null) {
			return null;
		}

		Pair<String, String> hostIPPair = new Pair<>(hostName, ip);
		PgComputer computer = computers.get(hostIPPair);
		if(computer != null) {
			return computer;
		}

		computer = matchPersistedComputer(hostName, ip, "Import from file");

		if(computer == null) {
			if(properties.getVulnerabilityParsersCreateUnknownComputers()) {
				// in case we're using a scope - should not update anything in this case since this computer is inaccessible for the current user
				if(!rbacVulnerabilityParsersComputersScope || allUserEndpointsScope.isEmpty()) {
					// create a new unmanaged PgComputer
					computer = createUnmanagedPgComputer(ip, hostName);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else if(rbacVulnerabilityParsersComputersScope && !allUserEndpointsScope.isEmpty()) {
			// check that the affected computer is retrieved from the scope
			EndpointServer endpointServer = computer.getEndpointServer();
			if(endpointServer != null && allUserEndpointsScope.contains(endpointServer.getId())) {
				// the computer is in the user's scope
			} else {
				return null;
			}
		}

		// The computer is cached, even when new and unsaved, so later rows with the same pair
		// reuse it; adding the parser to its set has no effect if the parser is already there.
		computers.put(hostIPPair, computer);
		// a PARTIAL computer is not modifiable, so the parser is not attached to it
		if(computer.getComputerManagement() != PARTIAL) {
			Set<PgVulnerabilityParser> parsers = computer.getParsers();
			if(parsers == null) {
				// init the variable and already for one connected parser:
				parsers = new HashSet<>(1);
				computer.setParsers(parsers);
			}
			// add the parser
			parsers.add(parserEntity);
		}

		return computer;
	}

	@PermitAll
	@Transactional(readOnly = true)
	public PgComputer matchPersistedComputer(String hostName, String ip, String logName) {
		// LinkedHashSet drops servers found by both hostname and DNS name and keeps the order they
		// were found in.
		Set<EndpointServer> servers = new LinkedHashSet<>();
		List<PgComputer> computers = new LinkedList<>();
		boolean useHostname = false;
		boolean useDnsname = false;
		boolean useIp = false;
		boolean hostNameEmpty = false;
		boolean ipEmpty = false;

		FetchComputerComponentsCfg fetch = new FetchComputerComponentsCfg().setParser(true);

		for(String criteria: matchBy) {
			switch (criteria) {
				case "hostname":
					if(StringUtils.isEmpty(hostName)) {
						hostNameEmpty = true;
						break;
					}

					servers.addAll(endpointServerService.findMatchByHostname(hostName));
					useHostname = true;

					break;
				case "dnsname":
					if(StringUtils.isEmpty(hostName)) {
						hostNameEmpty = true;
						break;
					}

					servers.addAll(endpointServerService.findMatchByDnsName(hostName));
					useDnsname = true;

					break;
				case "ip":
					if(StringUtils.isEmpty(ip)) {
						ipEmpty = true;
						break;
					}

					computers = computerService.findMatchByIp(ip, fetch);
					useIp = true;
			}
		}

		if(hostNameEmpty) {
			logger.info("{}: Hostname/DNS name '{}' is empty for IP '{}'",
					logName, hostName, ip);
		}

		if(ipEmpty) {
			logger.info("{}: IP '{}' is empty for hostname '{}'",
					logName, ip, hostName);
		}

		PgComputer res = null;
		if(!useHostname && !useDnsname) {
			if(useIp && !computers.isEmpty()) {
				res = computers.get(0);
			}
		} else {
			// hostname and DNS names are used as an additional criteria
			if(useIp) {
				// The order of servers, then of IP matches, decides which computer wins when
				// several share an endpoint server.
				For: for(EndpointServer es: servers) {
					for(PgComputer comp: computers) {
						EndpointServer endpointServer = comp.getEndpointServer();
						if(es.equals(endpointServer)) {
							res = comp;
							break For;
						}
					}
				}

				if(res == null) {
					// no match of IP and among the endpoint servers selected by hostname/DNS name -
					// iterate all computers loaded by IP and find the one matching the hostname/DNS name
					hostName = hostName.toLowerCase();
					For: for(PgComputer comp:computers) {
						// only computers created by the vulnerability parsers are matched by their name
						if(comp.getComputerManagement() == VULNERABILITY_PARSER) {
							final String fullDomainName = comp.getFullDomainName();
							if(fullDomainName != null) {
								if(hostName.equals(fullDomainName.toLowerCase())) {
									res = comp;
									break For;
								}
							}
						}
					}
				}
			} else if(!servers.isEmpty()) {
				hostName = hostName.toLowerCase();
				EndpointServer exactMatch = null;
				Set<EndpointServer> partialMatches = new HashSet<>();
				For: for(EndpointServer es: servers) {
					if(useHostname && es.getHostName() != null) {
						String esHostName = es.getHostName().toLowerCase();
						if(hostName.equals(esHostName)) {
							exactMatch = es;
							break For;
						} else if(hostName.startsWith(esHostName) || esHostName.startsWith(hostName)) {
							partialMatches.add(es);
						}
					}

					if(useDnsname && es.getDnsName() != null) {
						String dnsName = es.getDnsName().toLowerCase();
						if(hostName.equals(dnsName)) {
							exactMatch = es;
							break For;
						} else if(hostName.startsWith(dnsName) || dnsName.startsWith(hostName)) {
							partialMatches.add(es);
						}
					}
				}

				// an exact match takes precedence over the partial matches
				if(exactMatch != null) {
					List<PgComputer> pgComputers = computerService.readByEndpointServerId(exactMatch.getId(), fetch);
					if(!pgComputers.isEmpty()) {
						res = pgComputers.get(0);
					}
				} else {
					// partialMatches is a HashSet, so the order in which partial servers are tried
					// is unspecified; the first one with any computer wins.
					For: for(EndpointServer es: partialMatches) {
						List<PgComputer> pgComputers = computerService.readByEndpointServerId(es.getId(), fetch);
						if(!pgComputers.isEmpty()) {
							res = pgComputers.get(0);
							break For;
						}
					}
				}
			} else {
				// We still need to find the computer in case there is no endpoint server matching hostname/DNS name
				res = computerService.findMatchByFullDomainNameAndIps(hostName, null);
				if(res != null && res.getComputerManagement() != VULNERABILITY_PARSER) {
					// for engaging exactly the computer created by this module
					res = null;
				}
			}
		}

		return res;
	}

	private boolean validate(String[] strings) {
		// Null, empty or short rows are rejected, and a three-field row is valid without the CVE
		// column.
		if(ArrayUtils.isEmpty(strings) || strings.length < EXPECTED_RECORD_LENGTH) {
			logger.error("Failed to parse row: " + Arrays.toString(strings) + " since not less than "
					+ EXPECTED_RECORD_LENGTH + " fields are expected");
			return false;
		}

		return true;
	}

	@PermitAll
	@Transactional(readOnly = true)
	public PgComputer createUnmanagedPgComputer(String ip, String hostName) {
		String fullDomainName = hostName != null && !hostName.isEmpty() ? hostName : ip;

		return new PgComputer().setIpAddress(ip).setFullDomainName(fullDomainName).
				setEndpointName(fullDomainName).setOsName(OsName.UNKNOWN).setOsFamily(OsFamily.UNKNOWN).
				setOsArchitecture(OsArchitecture.UNKNOWN).setComputerManagement(VULNERABILITY_PARSER).setUid(UUID.randomUUID().toString());
	}

	@PermitAll
	@Transactional(readOnly = true)
	public PgVulnerabilityParser getVulnerabilityParserByName(String name) {
		return vulnerabilityParserRepository.getPgVulnerabilityParserByName(name);
	}

	@PermitAll
	@Transactional
	public void updateParserLastImportDate(PgVulnerabilityParser parserEntity) {
		// The timestamp comes from TimeService and is saved at once, before any row is parsed.
		parserEntity.setLastImportDate(new Timestamp(timeService.readCurrentTimeMs()));
		vulnerabilityParserRepository.save(parserEntity);
	}

	@Override
	@PermitAll
	@Transactional
	public void deleteAllByComputerManagementAndEmptyParsers() {
		// Compliance entries for parser-created computers with no parsers are removed before those
		// computers themselves.
		computerComplianceService.deleteAllByComputerManagementAndEmptyParsers(VULNERABILITY_PARSER);
		computerService.deleteAllByComputerManagementAndEmptyParsers(VULNERABILITY_PARSER);
	}

	@PermitAll
	@Transactional(readOnly = true)
	public boolean updateOrigin(UpdateOrigin origin, UpdatePatch patch) {
		boolean res = false;
		List<UpdateOrigin> origins = patch.getOrigins();
		if(origins == null) {
			origins = new ArrayList<>(1);
			patch.setOrigins(origins);
			origins.add(origin);
			// the default value for new patch
			patch.setManaged(Boolean.FALSE);
			res = true;
		} else if(!origins.contains(origin)) {
			origins.add(origin);
			patch.updateManaged();
			res = true;
		}

		return res;
	}
}
