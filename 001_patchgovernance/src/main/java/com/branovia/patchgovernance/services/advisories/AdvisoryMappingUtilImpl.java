/*
 * Works out, for one computer and one package reported by its endpoint, which advisory patches
 * count as installed and which as missing, and returns the matching stored package.
 * setComplianceStatus first repairs stored packages that have no OS, then loads advisory packages
 * for the package name, from a cache or the database. It then routes to epoch-aware or plain
 * comparison, and both write into the caller's updateStatusMap keyed by update uid. Versions are
 * compared as "epoch:version-release" strings, and build or announce dates take precedence when
 * present. CentOS major versions are read from ".elN" tokens to pick or correct a package's OS.
 */
package com.branovia.patchgovernance.services.advisories;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.dtos.EndpointPackageDto;
import com.branovia.patchgovernance.dtos.PatchInstallationDto;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.ComputerUpdateStatus;
import com.branovia.patchgovernance.entities.ComputerUpdateStatusSource;
import com.branovia.patchgovernance.entities.EndpointUpdateStatus;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.patchgovernance.entities.UpdatePatch;
import com.branovia.patchgovernance.services.ComputerPackageService;
import com.branovia.patchgovernance.utils.UniqueConstraintViolationHelper;
import com.branovia.utils.MaxDbQueryHandler;
import com.shevalab.utils.string.TextNumberComparator;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdvisoryMappingUtilImpl implements AdvisoryMappingUtil {
	
	/**
	 * Matches a leading epoch such as "2:" in "2:1.0-3"; find() only succeeds at the start of the
	 * string because of the anchor.
	 */
	private final static Pattern epochPattern = Pattern.compile("^\\d+:");
	
	private static final String DEFAULT_EPOCH = "0";
	
	/**
	 * Sentinel version an endpoint reports when it cannot tell the installed version; it makes
	 * every advisory patch for the name count as missing.
	 */
	private static final String VERSION_NOT_AVAILABLE = "not available";
	
	@Autowired
	private ComputerPackageService computerPackageService;

	@Autowired
	private UniqueConstraintViolationHelper uniqueConstraintViolationHelper;

	@Autowired
	private MaxDbQueryHandler maxDbQueryHandler;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
	public ComputerPackage setComplianceStatus(PgComputer computer, EndpointPackageDto packageFromEndpointDto,
											   Map<String, ComputerUpdateStatus> updateStatusMap,
											   QuadPredicate<PgComputer, UpdatePatch, ComputerPackage, String> addMissing,
											   Map<String, List<ComputerPackage>> nullOsPackages,
											   Map<OsName, Map<String, List<ComputerPackage>>> cachedPackagesForOsName) {
		//if packageFromEndpointDto exists in computerpackages with null OS, we should correct it
		amendNullOsNamePackages(computer, packageFromEndpointDto, nullOsPackages);

		String packageName = packageFromEndpointDto.getName();
		// Looks up the computer's own OS first and falls back to OsName.UNKNOWN only when that
		// gives nothing, so generic advisories are used just for names with no OS-specific entry.
		List<ComputerPackage> advisoryPackageList = getPackagesFromCacheOrDb(cachedPackagesForOsName, packageName, computer.getOsName());
		if (advisoryPackageList.isEmpty()) {
			advisoryPackageList = getPackagesFromCacheOrDb(cachedPackagesForOsName, packageName, OsName.UNKNOWN);
		}
		// For a "not available" version, patches are already marked missing and there is nothing
		// to store, so null is returned before any epoch parsing.
		if (handleNotAvailableVersion(computer, packageFromEndpointDto, updateStatusMap, addMissing, advisoryPackageList)) {
			return null;
		}

		String epochToSet;
		String versionToSet;
		ComputerPackage resPackage = null;
		boolean immediateSaveNeeded = false;
		// Example: "2:1.0-3" matches "2:", so versionToSet becomes "1.0-3" and the trailing colon
		// is cut, leaving epochToSet "2"; "1.0-3" does not match and takes the default epoch "0".
		Matcher matcher = epochPattern.matcher(packageFromEndpointDto.getVersion());
		if (matcher.find()) {
			epochToSet = matcher.group(0);
			versionToSet = packageFromEndpointDto.getVersion().substring(epochToSet.length());
			epochToSet = epochToSet.substring(0, epochToSet.length() - 1);
 
			if (!advisoryPackageList.isEmpty()) {
				resPackage = handlePackageWithEpoch(computer, packageFromEndpointDto, updateStatusMap, addMissing, advisoryPackageList, epochToSet, versionToSet);
			}
		} else {  //no epoch in the endpoint version - use the default epoch
			epochToSet = DEFAULT_EPOCH;
			versionToSet = packageFromEndpointDto.getVersion();
			if (!advisoryPackageList.isEmpty()) {
				resPackage = handlePackageWithoutEpoch(computer, packageFromEndpointDto, updateStatusMap, addMissing, advisoryPackageList);
			}
		}

		// A matched package stored without a concrete OS gets one derived from its release, e.g.
		// ".el7", and must be saved at once.
		if (resPackage != null && (resPackage.getOsName() == OsName.UNKNOWN || resPackage.getOsName() == null)) {
			resPackage.setOsName(selectChildOs(computer.getOsName(), resPackage.getVersion()));
			immediateSaveNeeded = true;
		}

		if (resPackage != null) {
			//the stored epoch differs from the endpoint's epoch
			if (!epochToSet.equals(resPackage.getEpoch())) {
				immediateSaveNeeded = true;
			}
			// Only a non-null build time replaces the stored creation time, so a missing build
			// time never wipes a known date.
			Date buildTime = packageFromEndpointDto.getBuildTime();
			if (buildTime != null && !buildTime.equals(resPackage.getCreationTime())) { //update creation time when not null
				resPackage.setCreationTime(buildTime);
				immediateSaveNeeded = true;
			}

		} else {
			// With no matching advisory package, a fresh package is built from the endpoint data;
			// immediateSaveNeeded is still false here, so it is returned without a call to
			// computerPackageService.
			resPackage = new ComputerPackage()
					.setEpoch(epochToSet)
					.setName(packageName)
					.setVersion(versionToSet)
					.setCreationTime(packageFromEndpointDto.getBuildTime())
					.setOsName(selectChildOs(computer.getOsName(), versionToSet));
		}

		// The endpoint epoch is passed on its own, because resPackage's epoch field is never
		// changed in this method even when it differs.
		if (immediateSaveNeeded) {
			resPackage = computerPackageService.updateAndMerge(resPackage, epochToSet);
		}

		return resPackage;
	}

	/**
	 * With a null cache every call queries the database; with a cache, a missing OS or name yields
	 * an empty list, and a hit returns the cached list itself.
	 */
	private List<ComputerPackage> getPackagesFromCacheOrDb(Map<OsName, Map<String, List<ComputerPackage>>> cachedPackagesForOsName,
														   String packageName, OsName osName) {
		List<ComputerPackage> advisoryPackageList;
		if (cachedPackagesForOsName == null) {
			advisoryPackageList = computerPackageService.readByNameAndOsNameWithPatches(packageName, osName);
		} else {
			Map<String, List<ComputerPackage>> osPackages = cachedPackagesForOsName.get(osName);
			if (osPackages == null) {
				return Collections.emptyList();
			}
			List<ComputerPackage> packagesByName = osPackages.get(packageName);
			if (packagesByName == null) {
				return Collections.emptyList();
			}
			advisoryPackageList = packagesByName;
		}
		return advisoryPackageList;
	}

	private boolean handleNotAvailableVersion(PgComputer computer, EndpointPackageDto packageFromEndpointDto,
											  Map<String, ComputerUpdateStatus> updateStatusMap,
											  QuadPredicate<PgComputer, UpdatePatch, ComputerPackage, String> addMissing,
											  List<ComputerPackage> advisoryPackageList) {
		// Returns true only for the sentinel version, after running every patch of every advisory
		// package through setNotInstalledStatus with a null predicted version.
		if (!VERSION_NOT_AVAILABLE.equals(packageFromEndpointDto.getVersion())) {
			return false;
		}
		for (ComputerPackage pack : advisoryPackageList) {
			pack.getPatches().forEach(u -> setNotInstalledStatus(computer, updateStatusMap, addMissing, pack, u, null));
		}
		return true;
	}

	/**
	 * Only packages that have patches are sorted and walked. The returned package is the first
	 * advisory package whose version equals the endpoint version without its epoch, even if it has
	 * no patches, or null.
	 */
	private ComputerPackage handlePackageWithEpoch(PgComputer computer, EndpointPackageDto packageFromEndpointDto,
												   Map<String, ComputerUpdateStatus> updateStatusMap,
												   QuadPredicate<PgComputer, UpdatePatch, ComputerPackage, String> addMissing,
												   List<ComputerPackage> advisoryPackageList,
												   String epoch, String versionSansEpochStr) {
		//packages with patches, sorted by creation date and version
		List<ComputerPackage> withPatches = advisoryPackageList.stream().
				filter(p -> !p.getPatches().isEmpty()).
				collect(Collectors.toList());
		sortPackagesByCreationDateAndVersion(withPatches);	

		ComputerPackage sansEpochPack = null;
		for (ComputerPackage pack : advisoryPackageList) {
			if (versionSansEpochStr.equals(pack.getVersion())) {
				sansEpochPack = pack;
				break;
			}
		}

		// When the epoch-less version is known and has patches, position in the sorted order
		// decides: everything up to and including that package is installed and everything after
		// it is missing, with no version comparison.
		if (sansEpochPack != null && !sansEpochPack.getPatches().isEmpty()) {  //version without epoch found in advisory - compare based on this package
			boolean packFound = false;
			// Starts from the endpoint's epoch. Example: endpoint "1:2.0-1" with sorted A "2.0-1",
			// B "2.1-1", C "2.2-1" epoch "3", D "2.3-1": A installed, B predicted "1:2.1-1", C
			// "3:2.2-1", D "3:2.3-1".
			String prevEpoch = epoch;

			for (ComputerPackage pack : withPatches) {
				if (!packFound) {
					if (pack.equals(sansEpochPack)) {
						packFound = true;
					}
					pack.getPatches().forEach(p -> setInstalledStatus(computer, updateStatusMap, p));
					continue;
				}
				
				final String ep;
				if (pack.getEpoch() == null) {
					ep = prevEpoch;  //use the last used epoch
				} else {
					ep = pack.getEpoch();
					prevEpoch = ep;  //null epoch doesn't update prev. only touched by packages with epoch, non null epoch
				}
				pack.getPatches()
						.forEach(p -> setNotInstalledStatus(computer, updateStatusMap, addMissing, pack, p, ep + ":" + pack.getVersion()));
			}

		} else {  //version without epoch not found in advisory. compare based on version+epoch
			// Each patched package is compared with the endpoint on its full "epoch:version", or
			// bare version when its epoch is null; zero or less means the endpoint already has it.
			withPatches.forEach(pack -> {  //loop all in sorted order
				String ep = pack.getEpoch() == null ? pack.getVersion() : pack.getEpoch() + ":" + pack.getVersion();
				if (compare(pack, packageFromEndpointDto, ep) <= 0) {
					pack.getPatches().forEach(p -> setInstalledStatus(computer, updateStatusMap, p));
				} else {
					pack.getPatches().forEach(p -> setNotInstalledStatus(computer, updateStatusMap, addMissing, pack, p, ep));
				}
			});


		}
		return sansEpochPack;
	}

	/**
	 * The version argument is the advisory side. A negative result or zero means the advisory
	 * package is not newer than what the endpoint has.
	 */
	@Override
	public int compare(ComputerPackage computerPackage, EndpointPackageDto packageFromEndpointDto, String version) {
		//CentOS packages other than CentOS 7.x are compared by version only
		OsName osName = computerPackage.getOsName();
		// For CentOS family members other than 7.x, dates are ignored; an epoch-less advisory
		// version borrows the endpoint's epoch so both sides carry the same prefix.
		if (osName != null && osName.isOfOsType(OsName.LINUX_CENTOS) && (osName != OsName.LINUX_CENTOS_7_X)) {
			if (!epochPattern.matcher(version).find()) {
				Matcher matcher = epochPattern.matcher(packageFromEndpointDto.getVersion());
				if (matcher.find()) {
					version = matcher.group(0) + version;
				}
			}
			return compareVersions(version, packageFromEndpointDto.getVersion());
		}


		// Without an endpoint build time only version strings can be compared. With one, the
		// package's creation time decides outright when known.
		Date buildTime = packageFromEndpointDto.getBuildTime();
		if (buildTime == null) {
			return compareVersions(version, packageFromEndpointDto.getVersion());
		}
		Date creationTime = computerPackage.getCreationTime();
		if (creationTime != null) {
			return creationTime.compareTo(buildTime);
		}
		Date announceTime = computerPackage.getAnnounceTime();
		if (announceTime != null) {
			// An advisory announced before the endpoint build counts as already installed.
			// Otherwise, e.g. advisory "1.2-3" against endpoint "2:1.2-3" becomes "2:1.2-3" and
			// compares equal.
			if (announceTime.before(buildTime)) {
				return -1;
			}
			//epoch data is missing, but needed for advisory version comparison. so let's use epoch of comparing version, but only when not already included in the version
			if (!epochPattern.matcher(version).find()) {
				Matcher matcher = epochPattern.matcher(packageFromEndpointDto.getVersion());
				if (matcher.find()) {
					version = matcher.group(0) + version;
				}
			}
		}
		return compareVersions(version, packageFromEndpointDto.getVersion());
	}

	/**
	 * Orders oldest first by creation time, else announce time, else the earliest patch creation
	 * time. When either date is missing or both are equal, it falls back to comparing full
	 * "epoch:version" strings.
	 */
	private void sortPackagesByCreationDateAndVersion(List<ComputerPackage> packages) {
		packages.sort((o1, o2) -> {
			Date d1 = o1.getCreationTime() != null ? o1.getCreationTime()
					: o1.getAnnounceTime() != null ? o1.getAnnounceTime()
					: o1.getPatches().stream()
					.min(Comparator.comparing(UpdatePatch::getCreationTime))
					.map(UpdatePatch::getCreationTime)
					.orElse(null);
			Date d2 = o2.getCreationTime() != null ? o2.getCreationTime()
					: o2.getAnnounceTime() != null ? o2.getAnnounceTime()
					: o2.getPatches().stream()
					.min(Comparator.comparing(UpdatePatch::getCreationTime))
					.map(UpdatePatch::getCreationTime)
					.orElse(null);
			if (d1 != null && d2 != null && !d1.equals(d2)) {
				return d1.compareTo(d2);
			}
			String v1 = o1.getEpoch() == null ? o1.getVersion() : o1.getEpoch() + ":" + o1.getVersion();
			String v2 = o2.getEpoch() == null ? o2.getVersion() : o2.getEpoch() + ":" + o2.getVersion();
			return compareVersions(v1, v2);
		});
	}

	/**
	 * Every advisory package is compared, in list order. When several compare equal to the
	 * endpoint, the last one is kept as the package to return.
	 */
	private ComputerPackage handlePackageWithoutEpoch(PgComputer computer, EndpointPackageDto packageFromEndpointDto,
													  Map<String, ComputerUpdateStatus> updateStatusMap,
													  QuadPredicate<PgComputer, UpdatePatch, ComputerPackage, String> addMissing,
													  List<ComputerPackage> advisoryPackageList) {
		ComputerPackage persistedPackage = null; //make sure we preserve a reference to a package that can be updated, that matches the installed one
		for (ComputerPackage packageInAdvisory : advisoryPackageList) {
			String ep = packageInAdvisory.getEpoch() == null ? packageInAdvisory.getVersion() : packageInAdvisory.getEpoch() + ":" + packageInAdvisory.getVersion();
			int compareAdvisoryToEndpointVersions = this.compare(packageInAdvisory, packageFromEndpointDto, ep);
			if (compareAdvisoryToEndpointVersions == 0) {
				persistedPackage = packageInAdvisory;
			}
			if (compareAdvisoryToEndpointVersions <= 0) {
				packageInAdvisory.getPatches().forEach(p -> setInstalledStatus(computer, updateStatusMap, p));
			} else {
				packageInAdvisory.getPatches().forEach(p -> setNotInstalledStatus(computer, updateStatusMap, addMissing, packageInAdvisory, p, ep));
			}
		}
		return persistedPackage;
	}

	/**
	 * Runs only when the caller's addMissing predicate accepts the patch. It reuses any status
	 * already in the map for the update uid and overwrites it with MISSING, even one marked
	 * INSTALLED earlier.
	 */
	private void setNotInstalledStatus(
			PgComputer computer,
			Map<String,
					ComputerUpdateStatus> updateStatusMap,
			QuadPredicate<PgComputer, UpdatePatch, ComputerPackage, String> addMissing,
			ComputerPackage packageInAdvisory, UpdatePatch advisory, String predictedVersion) {
		if (addMissing.test(computer, advisory, packageInAdvisory, predictedVersion)) {
			ComputerUpdateStatus computerUpdateStatus = updateStatusMap.computeIfAbsent(advisory.getUpdateUid(),
					key -> new ComputerUpdateStatus()
							.setComputer(computer)
							.setUpdate(advisory));
			computerUpdateStatus.setNotFailedStatus(EndpointUpdateStatus.MISSING).setSource(ComputerUpdateStatusSource.ENDPOINT);
		}
	}

	/**
	 * Writes only when no status exists yet for the update uid, so an installed mark never
	 * replaces an existing entry; missing marks win over installed ones regardless of order.
	 */
	private void setInstalledStatus(PgComputer computer, Map<String, ComputerUpdateStatus> updateStatusMap, UpdatePatch advisory) {
		updateStatusMap.computeIfAbsent(advisory.getUpdateUid(),
				key -> new ComputerUpdateStatus()
						.setComputer(computer)
						.setUpdate(advisory)
						.setNotFailedStatus(EndpointUpdateStatus.INSTALLED).setSource(ComputerUpdateStatusSource.ENDPOINT));
	}
	
	/**
	 * For stored packages of this name that have no OS, only those whose release points to the
	 * computer's OS get that OS set and are saved. Unique-key and other save failures are logged,
	 * not thrown.
	 */
	private void amendNullOsNamePackages(PgComputer computer, EndpointPackageDto packageFromEndpointDto, Map<String, List<ComputerPackage>> cachedPackagesForNullOs) {
		if (cachedPackagesForNullOs == null) {
			return;
		}
		List<ComputerPackage> packagesForName = cachedPackagesForNullOs.get(packageFromEndpointDto.getName());
		if (packagesForName != null) {
			packagesForName.stream()
				.filter(pkg -> inferOsFromVersionAndMatch(pkg, computer.getOsName()))
				.forEach(pkg -> uniqueConstraintViolationHelper.saveAndCheckUniqKeyViolation(new UniqueConstraintViolationHelper.UniqueConstraintViolationCallback() {
					@Override
					public void doWork() {
						computerPackageService.saveOrMerge(pkg);
					}

					@Override
					public void onPreViolationFailure(Exception e) {
						logger.error("Failed to save computer package: unique constraint violation. " + pkg);
					}

					@Override
					public void onPreGeneralFailure(Exception e) {
						logger.error("Failed to save computer package " + pkg, e);
					}
				}));
		}
	}
	
	private boolean inferOsFromVersionAndMatch(ComputerPackage pkg, OsName osName) {
		// Example: version "1.0-3.el7_9" gives major "7" and LINUX_CENTOS_7_X; any other major, or
		// no ".el" token, gives LINUX_CENTOS.
		OsName calculatedOsName = (mapCentOsVersionToOsName(getOsMajorVersion(pkg.getVersion())));
		if (calculatedOsName.equals(osName)) {
			pkg.setOsName(calculatedOsName);
			return true;
		}
		return false;
	}

	/**
	 * Keeps one entry per package name: a later entry replaces the kept one only when
	 * compareVersions ranks it strictly higher, so on ties the first seen stays. The result is the
	 * map's value collection.
	 */
	@Override
	public Collection<EndpointPackageDto> calculateHighestVersion(Collection<EndpointPackageDto> packages) {
		if (packages == null) {
			return null;
		}
		//for some packages there are several versions,
		//so we need to choose the one with the highest version among them
		Map<String, EndpointPackageDto> packagesOfHighVersions = new HashMap<>();
		for (EndpointPackageDto packageDto : packages) {
			EndpointPackageDto highVersionPackage = packagesOfHighVersions.get(packageDto.getName());
			if (highVersionPackage != null && compareVersions(packageDto.getVersion(), highVersionPackage.getVersion()) <= 0) {
				continue;
			}
			packagesOfHighVersions.put(packageDto.getName(), packageDto);
		}
		return packagesOfHighVersions.values();
	}

	/**
	 * Compares two package versions.
	 * @return as comparator - a negative integer if v0 < v1; a positive integer if v0 > v1 or 0 if v0 is equal to v1.
	 */
	public int compareVersions(String v0, String v1) {

		//a version whose digits are all zeros is treated as the greater one
		if (v0.replaceAll("[^0-9]", "").chars().allMatch(c -> 48 == c)) {
			return 1;
		}
		if (v1.replaceAll("[^0-9]", "").chars().allMatch(c -> 48 == c)) {
			return -1;
		}

		Matcher m = epochPattern.matcher(v0);
		if (!m.find()) {
			v0 = "0:" + v0; //default epoch for versions without one
		}
		m = epochPattern.matcher(v1);
		if (!m.find()) {
			v1 = "0:" + v1; //default epoch for versions without one
		}

		// Only the text before the first "-" and the text between the first and second "-" are
		// used. Example: "0:1.2-3.el7" gives version "0:1.2" and release "3el7" once dots are
		// removed.
		String[] v0VerRel = v0.split("-");
		String rel0 = "";
		if (v0VerRel.length > 1) {
			rel0 = replaceDotsIfNeeded(v0VerRel[1].replace("+","_"));
		}
		String[] v1VerRel = v1.split("-");
		String rel1 = "";
		if (v1VerRel.length > 1) {
			rel1 = replaceDotsIfNeeded(v1VerRel[1].replace("+","_"));
		}
		// The release is compared only when the epoch-plus-version parts are equal.
		int verComparison = new TextNumberComparator().compare(v0VerRel[0], v1VerRel[0]);
		return verComparison == 0 ? new TextNumberComparator().compare(rel0, rel1) : verComparison;
	}

	/**
	 * Drops every dot except one that follows a lone "0" with no digit before it. Examples: "0.5"
	 * stays "0.5", "10.5" becomes "105", "a0.5" stays "a0.5".
	 */
	private String replaceDotsIfNeeded(String input) {
		StringBuilder bld = new StringBuilder(input.length());
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c != '.') {
				bld.append(c);
			} else if (i - 1 > -1 && chars[i - 1] == '0'){ //keep a dot only after a standalone 0
				if (i - 2 < 0) {
					bld.append(c);
				} else {
					char m2 = chars[i-2];
					if (m2 < '0' || m2 > '9') {
						bld.append(c);
					}
				}
			}
		}
		return bld.toString();
	}

	/**
	 * Example: a computer on LINUX_CENTOS with version "...el7" gets LINUX_CENTOS_7_X when that OS
	 * is among LINUX_CENTOS's children; a null OS always takes the derived value.
	 */
	public OsName selectChildOs(OsName osName, String version) {
		//prefer the OS derived from the version when it is a child of the given OS
		OsName nameFromVersion = mapCentOsVersionToOsName(getOsMajorVersion(version));
		if (osName == null) {
			return nameFromVersion;
		}
		if (osName.getHierarchyToChildren().contains(nameFromVersion)) {
			return nameFromVersion;
		}
		return osName;
	}

	@Override
	public String getOsMajorVersion(String ver) {
		int startIndex = ver.indexOf(".el");
		if (startIndex == -1) {
			return null;
		}
		int endIndex1 = ver.indexOf(".", startIndex+1); //suspect .x. will be a token for minor version
		int endIndex2 = ver.indexOf("_", startIndex+1); //suspect _num will be a token for minor version
		if (endIndex1 == -1) {
			endIndex1 = ver.length();
		}
		if (endIndex2 == -1) {
			endIndex2 = ver.length();
		}
		return ver.substring(startIndex + 3, Math.min(endIndex1, endIndex2));
	}
	
	private OsName mapCentOsVersionToOsName(String osMajorVersion) {
		if ("7".equals(osMajorVersion)) {
			return OsName.LINUX_CENTOS_7_X;
		}
		return OsName.LINUX_CENTOS;
	}
	
	/**
	 * Pairs a status with the package of the same name inside its update, so that package's
	 * version can be compared with an installed endpoint package.
	 */
	private class PackageComputerUpdateStatus {
		private final ComputerUpdateStatus computerUpdateStatus;
		private final ComputerPackage computerPackage;

		private PackageComputerUpdateStatus(ComputerUpdateStatus computerUpdateStatus, ComputerPackage computerPackage) {
			this.computerUpdateStatus = computerUpdateStatus;
			this.computerPackage = computerPackage;
		}

		private int compareTo(EndpointPackageDto endpointPackageDto) {
			String version = computerPackage.getEpoch() == null ?
					computerPackage.getVersion() :
					computerPackage.getEpoch() + ":" + computerPackage.getVersion();
			return compare(computerPackage, endpointPackageDto, version);
		}
	}
	
	/**
	 * A non-"installed" installation yields an empty set, while an installed one with no packages
	 * yields null. The ids collected are statuses not yet INSTALLED whose advisory version is at
	 * or below what was installed.
	 */
	@Override
	public Set<Long> getInstallationRelevantUpdateIdSet(PatchInstallationDto installation, Collection<ComputerUpdateStatus> statuses) {
		if (!"installed".equals(installation.getStatus())) {
			return Collections.emptySet();
		}
		List<EndpointPackageDto> installedPackages = installation.getEndpointPackages();
		if (installedPackages.isEmpty()) {
			return null;
		}
		Set<Long> result = new HashSet<>();
		installedPackages.forEach(endpointPackageDto -> {
			String installedPackageName = endpointPackageDto.getName();
			//get all updates that contain the installed package
			List<PackageComputerUpdateStatus> associatedPatches = new LinkedList<>();
			statuses.forEach(status -> {
				// A status already selected through an earlier installed package is not paired
				// again.
				if (result.contains(status.getId())) { //same computerUpdateStatus found in multiple packages
					return;
				}
				// Only the first package in the update with a matching name is used for the
				// comparison.
				Optional<ComputerPackage> first = status.getUpdate().getPackages().stream().filter(computerPackage -> computerPackage.getName().equals(installedPackageName)).findFirst();
				first.ifPresent(computerPackage -> associatedPatches.add(new PackageComputerUpdateStatus(status, computerPackage)));
			});
			for (PackageComputerUpdateStatus pair : associatedPatches) {
				// Skips statuses already installed and those whose advisory package is newer than
				// the installed version.
				if (pair.computerUpdateStatus.getStatus() == EndpointUpdateStatus.INSTALLED || pair.compareTo(endpointPackageDto) > 0) {
					continue;
				}
				result.add(pair.computerUpdateStatus.getId()); 
			}
		});
		return result;
	}
	
	@Override
	public Map<String, List<ComputerPackage>> getPackagesByNameForNullOs(List<String> packageNames) {
		List<ComputerPackage> cachedPackagesForNullOs = new LinkedList<>(); 
		// Names are handed to maxDbQueryHandler together with a callback that reads packages with
		// a null OS for each chunk of names it receives. The results are grouped by name, so names
		// with no stored package have no key.
		maxDbQueryHandler.doWork(packageNames,
				packageNamesChunk -> computerPackageService.readByNameInAndOsNameNull(packageNamesChunk).forEach(pkg -> cachedPackagesForNullOs.add(pkg)));
		Map<String, List<ComputerPackage>> cachedPackagesByNameForNullOs = cachedPackagesForNullOs.stream().collect(Collectors.groupingBy(ComputerPackage::getName));
		return cachedPackagesByNameForNullOs;
	}
}
