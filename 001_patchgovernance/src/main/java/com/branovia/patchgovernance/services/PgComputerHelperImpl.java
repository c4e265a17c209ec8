/*
 * Keeps a patch-governance computer's maintenance-window and suspension state in step with four
 * cached attention flags, and answers support, merge and group-resolution questions about it.
 * Storing a window or suspension goes through setComputerMaintenanceWindow or
 * setComputerSuspension, which set the value and then recompute the flags through
 * updateMwDependentProperties and its helper setAllMwRequireAttention. Suspension expiry is judged
 * against TimeService's current date, and window state comes from MaintenanceWindowService. merge
 * fills in only what the destination lacks and logs conflicts, while resolveGroupForComputer picks
 * a group from a saved filter or falls back to SmartGroupService.
 */
package com.branovia.patchgovernance.services;

import com.branovia.computergroups.services.SmartGroupService;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowService;
import com.branovia.management.maintenancewindow.services.MaintenanceWindowsCheckResponse;
import com.branovia.model.ComputerGroup;
import com.branovia.model.ComputerGroupSource;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerSuspension;
import com.branovia.patchgovernance.entities.PgComputer;
import com.branovia.properties.BranoviaProperties;
import com.branovia.utils.CollectionUtil;

import java.util.Collection;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public final class PgComputerHelperImpl implements PgComputerHelper {

	Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	private BranoviaProperties properties;

	@Autowired
	private TimeService timeService;
	
	@Autowired
	private MaintenanceWindowService maintenanceWindowService;

	@Autowired
	private SupportedOsForMgmtHelper supportedOsForMgmtHelper;
	
	private CollectionUtil collectionUtil;

	private SmartGroupService smartGroupService;

	@Autowired
	public void setCollectionUtil(CollectionUtil collectionUtil) {
		this.collectionUtil = collectionUtil;
	}

	/**
	 * Injected as a lazy proxy, so the SmartGroupService bean is only resolved when
	 * resolveGroupForComputer first calls it.
	 */
	@Autowired
	@Lazy
	public void setSmartGroupService(SmartGroupService smartGroupService) {
		this.smartGroupService = smartGroupService;
	}

	@Override
	public void setComputerMaintenanceWindow(PgComputer c, MaintenanceWindow mw) {
		c.setMaintenanceWindow(mw, this);
		updateMwDependentProperties(c);
	}

	@Override
	public void setComputerSuspension(PgComputer c, ComputerSuspension s) {
		c.setSuspension(s, this);
		// While the suspension is active, the computer is marked as requiring a window and the
		// awaiting and expired flags are cleared, but the no-entry flag is left as it was.
		// Otherwise the full recomputation runs, which also covers a suspension that was just
		// cleared as expired.
		boolean mwRequired = updateSuspensionByCurrentTimeAndCheckIfSuspended(c);
		c.setMaintenanceWindowRequiredCached(mwRequired);
		if (mwRequired) {
			c.setAwaitingMaintenanceWindowCached(false).setMaintenanceWindowExpiredCached(false);
		} else {
			updateMwDependentProperties(c);
		}
	}

	@Override
	public boolean isMaintenanceWindowAMust() {
		// True only when both window properties are false; if either is set, a computer without a
		// window is not held back.
		return !properties.getMaintenanceWindowsIgnore() && !properties.getMaintenanceWindowsDeployOnMissing();
	}

	@Override
	public boolean isSuspendedForNoMaintenanceWindow(PgComputer c) {
		return (isMaintenanceWindowAMust() && c.getMaintenanceWindow() == null);
	}

	/**
	 * Clears an expired suspension and returns whether the computer is suspended at the current time.
	 */
	@Override
	public boolean updateSuspensionByCurrentTimeAndCheckIfSuspended(PgComputer c) {
		ComputerSuspension s = c.getSuspension();
		if (s == null) {
			return false;
		}

		boolean suspended = false;
		// A suspension from 10:00 to 12:00 gives true at 11:00. At exactly 10:00 or 12:00 neither
		// strict comparison holds, so the result is false.
		Date now = timeService.readCurrentDate();
		if (s.getFromDate().before(now) && s.getToDate().after(now)) {
			suspended = true;
		}

		// At 13:00 the same suspension is removed from the computer and false is returned; at
		// exactly 12:00 it is kept.
		if (s.getToDate().before(now)) {
			// old suspension, remove it
			c.setSuspension(null, this);
		}

		return suspended;
	}

	@Override
	public boolean isMaintenanceWindowInPast(MaintenanceWindow mw) {
		return mw != null && mw.getNextTimeSlotStart() == null;
	}

	/**
	 * Returns true when at least one cached flag changed. Any management value other than the
	 * three handled below leaves the flags as they are and returns false.
	 */
	@Override
	public boolean updateMwDependentProperties(PgComputer c) {
		boolean res = false;

		switch (c.getComputerManagement()) {
			case VULNERABILITY_PARSER:
			case PARTIAL:
				// clear
				res = setAllMwRequireAttention(c, false, false, false, false);
				break;
			case MANAGED:
				MaintenanceWindow mw = c.getMaintenanceWindow();
				MaintenanceWindowsCheckResponse inMaintenanceWindow = maintenanceWindowService.isInMaintenanceWindow(mw);
				// Inside an open slot all four flags are cleared and no further checks run.
				if (inMaintenanceWindow.isOkToRun()) {
					// clear
					res = setAllMwRequireAttention(c, false, false, false, false);
					break;
				}

				// The remaining checks run in priority order and set at most one flag: no schedule
				// entries, then a missing required window, then a past window, else awaiting. For
				// example, a null window when a window is not a must reaches the last branch and
				// marks the computer as awaiting.
				boolean suspendedForNoMaintenanceWindow = isSuspendedForNoMaintenanceWindow(c);
				boolean isNoScheduleEntries = false;
				// suspendedForNoMaintenanceWindow being true implies a null window, so entries are
				// counted only when a window is set.
				if (!suspendedForNoMaintenanceWindow && mw != null) {
					isNoScheduleEntries = maintenanceWindowService.countScheduleTimesByMaintenanceWindow(mw) == 0;
				}
                if (isNoScheduleEntries) {
                    res = setAllMwRequireAttention(c, false, false, false, true);
                    break;
                }
				if (suspendedForNoMaintenanceWindow) {
					res = setAllMwRequireAttention(c, true, false, false, false);
					break;
				}
				if (isMaintenanceWindowInPast(mw)) {
					res = setAllMwRequireAttention(c, false, false, true, false);
					break;
				}
				res = setAllMwRequireAttention(c, false, true, false, false);
				break;
		}

		return res;
	}

	/**
	 * Writes each of the four flags only when it differs from the wanted value, and reports
	 * whether any write happened.
	 */
	private boolean setAllMwRequireAttention(PgComputer c, boolean r, boolean a, boolean e, boolean noEntry) {
		boolean res = false;
		if (c.getMaintenanceWindowRequiredCached() != r) {
			c.setMaintenanceWindowRequiredCached(r);
			res = true;
		}
		if (c.getAwaitingMaintenanceWindowCached() != a) {
			c.setAwaitingMaintenanceWindowCached(a);
			res = true;
		}
		if (c.getMaintenanceWindowExpiredCached() != e) {
			c.setMaintenanceWindowExpiredCached(e);
			res = true;
		}
		if (c.getMaintenanceWindowNoEntry() != noEntry) {
			c.setMaintenanceWindowNoEntry(noEntry);
			res = true;
		}
		return res;
	}

	/**
	 * <b>Resolution order:</b><br>
	 * 1. If requested OS is null -> return false. <br>
	 * 2. Else if computer is of a WSUS discovery source -> return true. <br>
	 * 3. Else if computer OS is set and of the requested OS type -> check the computer OS. <br>
	 * 4. Else check requested OS. <br>
	 */
	@Override
	public boolean isFullySupported(PgComputer c, OsName requestedOS) {
		if (requestedOS == null) {
			return false;
		}

		if (c != null) {
			// WSUS computers are always supported
			if (c.ofWsusDiscoverySource()) {
				return true;
			}

			// When the computer's own OS name is of the requested OS type, that name is checked
			// instead. A null computer or a null computer OS leaves the requested value in place.
			OsName compOS = c.getOsName();
			if (compOS != null && compOS.isOfOsType(requestedOS)) {
				requestedOS = compOS;
			}
		}

		return supportedOsForMgmtHelper.isFullySupported(requestedOS);
	}

	public String getCoreServerId(PgComputer c) {
		EndpointServer endpointServer = c.getEndpointServer();
		return endpointServer == null ? null : endpointServer.getCoreServerId();
	}

	/**
	 * The destination's values win. The window and suspension are copied only when missing, and
	 * groups only when the destination set is empty. A differing discovery source is only logged,
	 * never copied.
	 */
	@Override
	public void merge(PgComputer source, PgComputer destination) {
		// MW
		if (destination.getMaintenanceWindow() == null) {
			// Going through the setter rather than the entity recomputes the destination's cached
			// window flags.
			setComputerMaintenanceWindow(destination, source.getMaintenanceWindow());
		} else if (!source.isSameIdentifiable(source.getMaintenanceWindow(), destination.getMaintenanceWindow())) {
			logger.warn("Source and destination MW are different on merge: {}, {}. Destination MW selected", 
					source.getMaintenanceWindow(), destination.getMaintenanceWindow());
		}
		
		// Suspension
		if (destination.getSuspension() == null) {
			// Runs even when the source suspension is null, which still recomputes the destination's
			// window flags.
			setComputerSuspension(destination, source.getSuspension());
		} else if (!source.isSameIdentifiable(source.getSuspension(), destination.getSuspension())) {
			logger.warn("Source and destination suspension are different on merge: {}, {}. Destination suspension selected", 
					source.getSuspension(), destination.getSuspension());
		}
		
		// Groups
		Set<ComputerGroup> dstGroups = destination.getGroups();
		if (dstGroups.isEmpty()) {
			destination.setGroups(source.getGroups());
		} else {
			Set<ComputerGroup> srcGroups = source.getGroups();
			if (!collectionUtil.equalEntityCollection(srcGroups, dstGroups)) {
				logger.warn("Source and destination groups are different on merge: {}, {}. Destination groups selected", 
						srcGroups, dstGroups);
			}
		}
		
		// Discovery source
		if (!source.isSameIdentifiable(source.getDiscoverySource(), destination.getDiscoverySource())) {
			logger.warn("Source and destination DS are different on merge: {}, {}. Destination DS selected", 
					source.getDiscoverySource(), destination.getDiscoverySource());
		}
	}

	@Override
	public ComputerGroup resolveGroupForComputer(PgComputer computer, SavedFilter f, boolean createIfNotExists) throws PermissionException {
		// we should look on filter computer groups first
		Collection<ComputerGroup> computerGroups = f.getComputerGroups();
		// A filter may carry at most two groups; more fail with IllegalArgumentException before
		// any lookup.
		if (computerGroups.size() > 2) {
			throw new IllegalArgumentException("Up to two groups expected: INTERNAL and/or WSUS");
		}

		// A null forPatching value counts as false, so such filters always resolve to an internal
		// group.
		boolean wsusGroup = Boolean.TRUE.equals(f.getForPatching()) && computer.ofWsusDiscoverySource();
		
		// With exactly two groups, one named Default for Patching wins even over the WSUS rule
		// below. With one group or none, this shortcut is skipped.
		if (computerGroups.size() == 2) {
			Optional<ComputerGroup> defaultCg = computerGroups.stream().filter(cg -> "Default for Patching".equals(cg.getName())).findFirst();
			if (defaultCg.isPresent()) {
				return defaultCg.get();
			}
		}

		// Each branch returns the first filter group whose source matches, or else loads or
		// creates one with createIfNotExists. With one INTERNAL and one WSUS group, a WSUS
		// computer under a patching filter gets the WSUS group, and any other computer gets the
		// internal one.
		if (wsusGroup) {
			for (ComputerGroup cg : computerGroups) {
				if (cg.getSource() == ComputerGroupSource.WSUS) {
					return cg;
				}
			}

			return smartGroupService.loadOrCreateWsusGroupFor(f, createIfNotExists);
		} else {
			for (ComputerGroup cg : computerGroups) {
				if (cg.getSource() == ComputerGroupSource.INTERNAL) {
					return cg;
				}
			}

			return smartGroupService.loadOrCreateInternalGroupFor(f, createIfNotExists);
		}
	}
}
