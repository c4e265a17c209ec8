package com.branovia.patchgovernance.entities;

import com.branovia.management.maintenancewindow.entities.MaintenanceWindow;
import com.branovia.management.nexpose.entities.NexposeComputerCompliance;
import com.branovia.management.tenable.entities.TenableScComputerCompliance;
import com.branovia.commons.Identifiable;
import com.branovia.model.ComputerGroup;
import com.branovia.model.DiscoverySource;
import com.branovia.model.EndpointServer;
import com.branovia.model.GroupStatus;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.patchgovernance.services.PgComputerHelper;
import com.branovia.pg.endpointreadiness.entities.EndpointReadiness;
import com.branovia.utils.ComputerManagement;
import com.branovia.utils.changeaware.ChangeAwareEntity;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

// A managed endpoint as patch governance sees it. Group, maintenance window and discovery source
// changes are recorded (see ChangeAwareEntity) and drive the computer change events.
@Entity
@Table(name = "pg_computer")
@Getter
@Setter
@Accessors(chain = true)
public class PgComputer extends ChangeAwareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_computer_seq")
    @SequenceGenerator(name = "pg_computer_seq", sequenceName = "pg_computer_seq", allocationSize = 1)
    private Long id;

    private String uid;

    @Column(name = "ep_name")
    private String endpointName;

    private String fullDomainName;

    private String ipAddress;

    @Enumerated(EnumType.STRING)
    private OsName osName;

    @Enumerated(EnumType.STRING)
    private OsFamily osFamily;

    @Enumerated(EnumType.STRING)
    private OsArchitecture osArchitecture;

    @Enumerated(EnumType.STRING)
    @Column(name = "managed_by")
    private ComputerManagement computerManagement = ComputerManagement.MANAGED;

    private Boolean deleted = false;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSyncTime;

    @ManyToOne
    @JoinColumn(name = "endpoint_server_id")
    private EndpointServer endpointServer;

    @Setter(AccessLevel.NONE)
    @ManyToOne
    @JoinColumn(name = "discovery_source_id")
    private DiscoverySource discoverySource;

    @Setter(AccessLevel.NONE)
    @ManyToOne
    @JoinColumn(name = "maintenance_window_id")
    private MaintenanceWindow maintenanceWindow;

    @Setter(AccessLevel.NONE)
    @OneToOne(mappedBy = "computer", cascade = CascadeType.ALL, orphanRemoval = true)
    private ComputerSuspension suspension;

    // Eager: the groups are read from computers handed on to events and reports.
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @OneToMany(mappedBy = "computer", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<ComputerToGroupStatus> groups = new HashSet<>();

    // Derived from the memberships (calculateGroupStatus); READY while there are none.
    @Enumerated(EnumType.STRING)
    private GroupStatus groupStatus = GroupStatus.READY;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pg_computer_to_vuln_parser",
            joinColumns = @JoinColumn(name = "comp_id"),
            inverseJoinColumns = @JoinColumn(name = "parser_id"))
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Set<PgVulnerabilityParser> parsers = new HashSet<>();

    @OneToMany(mappedBy = "computer", fetch = FetchType.LAZY)
    private List<ComputerUpdateStatus> updateStatuses = new ArrayList<>();

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pg_computer_to_package",
            joinColumns = @JoinColumn(name = "computer_id"),
            inverseJoinColumns = @JoinColumn(name = "package_id"))
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Set<ComputerPackage> packages = new HashSet<>();

    @OneToOne
    @JoinColumn(name = "nexpose_computer_compliance_id")
    private NexposeComputerCompliance nexposeComputerCompliance;

    @OneToOne
    @JoinColumn(name = "tenable_sc_computer_compliance_id")
    private TenableScComputerCompliance tenableScComputerCompliance;

    // Kept per endpoint server, which more than one computer may point to.
    @ManyToOne
    @JoinColumn(name = "patching_readiness_id")
    private EndpointReadiness patchingReadiness;

    private String wsusUid;

    private Boolean maintenanceWindowRequiredCached = false;

    private Boolean awaitingMaintenanceWindowCached = false;

    private Boolean maintenanceWindowExpiredCached = false;

    private Boolean maintenanceWindowNoEntry = false;

    private Boolean maintenanceWindowTimeout = false;

    private Boolean lowDiskSpaceCached = false;

    private Boolean powerShellVersionSupported;

    public PgComputer setDiscoverySource(DiscoverySource discoverySource) {
        if (!sameEntity(this.discoverySource, discoverySource)) {
            setChange("discoverySource", this.discoverySource);
        }
        this.discoverySource = discoverySource;
        return this;
    }

    /**
     * The discovery source the computer had before its recorded change, or null.
     */
    public DiscoverySource getChangedDiscoverySource() {
        return (DiscoverySource) getChanges().get("discoverySource");
    }

    public boolean ofWsusDiscoverySource() {
        return discoverySource != null && discoverySource.getType() == DiscoverySourceType.WSUS;
    }

    /**
     * Only the helper sets the window, as it recomputes the window-dependent cached flags.
     */
    public void setMaintenanceWindow(MaintenanceWindow maintenanceWindow, PgComputerHelper helper) {
        Objects.requireNonNull(helper);
        if (!sameEntity(this.maintenanceWindow, maintenanceWindow)) {
            setChange("maintenanceWindow", this.maintenanceWindow);
        }
        this.maintenanceWindow = maintenanceWindow;
    }

    /**
     * Only the helper sets the suspension, as it recomputes the suspension-dependent flags.
     */
    public void setSuspension(ComputerSuspension suspension, PgComputerHelper helper) {
        Objects.requireNonNull(helper);
        this.suspension = suspension;
    }

    /**
     * The memberships of this computer, each with its state.
     */
    public Set<ComputerToGroupStatus> getGroupStatuses() {
        return groups;
    }

    /**
     * A copy of the groups this computer is in.
     */
    public Set<ComputerGroup> getGroups() {
        Set<ComputerGroup> result = new LinkedHashSet<>();
        for (ComputerToGroupStatus cgs : groups) {
            result.add(cgs.getGroup());
        }
        return result;
    }

    /**
     * The group of this computer that was built from the given saved filter, or null.
     */
    public ComputerGroup getGroup(SavedFilter savedFilter) {
        for (ComputerToGroupStatus cgs : groups) {
            if (sameEntity(cgs.getGroup().getSavedFilter(), savedFilter)) {
                return cgs.getGroup();
            }
        }
        return null;
    }

    /**
     * The state of this computer's membership in the group, or null when it is not in it.
     */
    public GroupStatus getComputerToGroupStatus(ComputerGroup group) {
        ComputerToGroupStatus cgs = findGroupStatus(group);
        return cgs == null ? null : cgs.getStatus();
    }

    public void addGroup(ComputerGroup group) {
        if (group == null || findGroupStatus(group) != null) {
            return;
        }
        setChange("group", null);
        groups.add(new ComputerToGroupStatus(this, group, GroupStatus.READY));
        calculateGroupStatus();
    }

    public void addGroups(Collection<ComputerGroup> groupsToAdd) {
        if (groupsToAdd != null) {
            groupsToAdd.forEach(this::addGroup);
        }
    }

    public void removeGroup(ComputerGroup group) {
        ComputerToGroupStatus cgs = findGroupStatus(group);
        if (cgs == null) {
            return;
        }
        setChange("group", null);
        groups.remove(cgs);
        calculateGroupStatus();
    }

    public void removeGroups(Collection<ComputerGroup> groupsToRemove) {
        if (groupsToRemove != null) {
            groupsToRemove.forEach(this::removeGroup);
        }
    }

    /**
     * Makes the computer a member of exactly the given groups; kept memberships keep their state.
     */
    public void setGroups(Set<ComputerGroup> newGroups) {
        Set<ComputerGroup> target = newGroups == null ? new HashSet<>() : newGroups;
        for (Iterator<ComputerToGroupStatus> it = groups.iterator(); it.hasNext(); ) {
            ComputerToGroupStatus cgs = it.next();
            if (target.stream().noneMatch(g -> sameEntity(g, cgs.getGroup()))) {
                it.remove();
                setChange("group", null);
            }
        }
        addGroups(target);
        calculateGroupStatus();
    }

    /**
     * Derives the computer's group status from its memberships: SYNCHRONIZING when any
     * membership synchronizes, else DELETING when any is being deleted, else READY.
     */
    public void calculateGroupStatus() {
        GroupStatus result = GroupStatus.READY;
        for (ComputerToGroupStatus cgs : groups) {
            if (cgs.getStatus() == GroupStatus.SYNCHRONIZING) {
                result = GroupStatus.SYNCHRONIZING;
                break;
            }
            if (cgs.getStatus() == GroupStatus.DELETING) {
                result = GroupStatus.DELETING;
            }
        }
        groupStatus = result;
    }

    /**
     * The computer's own addresses (its comma-separated ipAddress), empty when it has none.
     */
    public List<String> getIps() {
        List<String> ips = new ArrayList<>();
        if (ipAddress != null) {
            for (String ip : ipAddress.split(",")) {
                if (!ip.trim().isEmpty()) {
                    ips.add(ip.trim());
                }
            }
        }
        return ips;
    }

    /**
     * The endpoint's addresses comma-joined when it reports any, else the computer's own.
     */
    public String getIpsFromEpOrOwn() {
        if (endpointServer != null && endpointServer.getIps() != null && !endpointServer.getIps().isEmpty()) {
            return String.join(",", endpointServer.getIps());
        }
        return ipAddress;
    }

    public Set<ComputerPackage> getPackagesEmptyIfNull() {
        if (packages == null) {
            packages = new HashSet<>();
        }
        return packages;
    }

    /**
     * Linux computers are patched by installing or removing packages.
     */
    public boolean managedOnPackageLevel() {
        return osName != null && osName.isOfOsType(OsName.ALL_LINUX);
    }

    /**
     * Every computer of a known OS can be patched by update ids (on Linux, for updates that list
     * no packages).
     */
    public boolean managedOnPatchLevel() {
        return osName != null && osName != OsName.UNKNOWN && osName != OsName.ALL;
    }

    /**
     * The name to show for the computer: the endpoint's name when it has one, else the full
     * domain name, the address, the current name, or the uid.
     */
    public String suggestEPName(String endpointServerName) {
        for (String candidate : new String[] {endpointServerName, fullDomainName, ipAddress, endpointName, uid}) {
            if (candidate != null && !candidate.trim().isEmpty()) {
                return candidate;
            }
        }
        return "";
    }

    private ComputerToGroupStatus findGroupStatus(ComputerGroup group) {
        if (group == null) {
            return null;
        }
        for (ComputerToGroupStatus cgs : groups) {
            if (sameEntity(cgs.getGroup(), group)) {
                return cgs;
            }
        }
        return null;
    }

    private static boolean sameEntity(Identifiable a, Identifiable b) {
        return a == b || (a != null && b != null && a.getId() != null && a.getId().equals(b.getId()));
    }

    /** By id: the plan execution looks up computers loaded in one session among those of another. */
    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof PgComputer && sameEntity(this, (PgComputer) o));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }
}
