/*
 * Holds one discovered endpoint as a JPA entity, with a few fields behind custom setters so that
 * their edits pass through ChangeAwareEntity. Status and power state go through change(...), and
 * its return value becomes the field. Tags are reached only through the TagSet view that getTags()
 * returns. That view edits the mapped set and keeps one ChangeAwareSetChange under the "tags" key
 * of getChanges(). Addresses are kept both as an ordered list and as a set of EndpointBinIp
 * values, and the main address is filled from the list when it is blank. Identity is the database
 * id.
 */
package com.branovia.model;

import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.VmToolsRunningStatus;
import com.branovia.model.shared.VmToolsStatus;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.utils.changeaware.ChangeAwareEntity;
import com.branovia.utils.changeaware.ChangeAwareSetChange;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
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
import javax.persistence.OrderColumn;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

// An endpoint (machine) as the platform discovered it; status, power state and tags record their
// previous value in getChanges() when they change.
@Entity
@Table(name = "endpoint_server")
@EntityListeners(EndpointServerEntityListener.class)
@Getter
@Setter
@Accessors(chain = true)
public class EndpointServer extends ChangeAwareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "endpoint_server_seq")
    @SequenceGenerator(name = "endpoint_server_seq", sequenceName = "endpoint_server_seq", allocationSize = 1)
    private Long id;

    private String name;

    private String hostName;

    private String dnsName;

    /** The main address; all addresses are in {@link #ips}. */
    private String ip;

    @ElementCollection
    @CollectionTable(name = "endpoint_server_ips", joinColumns = @JoinColumn(name = "endpoint_server_id"))
    @OrderColumn(name = "ip_order")
    @Column(name = "ip_address")
    private List<String> ips = new ArrayList<>();

    @ElementCollection
    @CollectionTable(name = "endpoint_server_bin_ips", joinColumns = @JoinColumn(name = "endpoint_server_id"))
    private Set<EndpointBinIp> binIps = new HashSet<>();

    private String machineId;

    @Enumerated(EnumType.STRING)
    private MachineType type;

    private String instanceUuid;

    private String coreServerId;

    @Column(name = "guest_os_full_name")
    private String guestOSFullName;

    private String esxHostName;

    private String vmxPath;

    private String clusterName;

    private String dataCenterName;

    private String hostLabel;

    @Enumerated(EnumType.STRING)
    private OsFamily osFamily;

    @Enumerated(EnumType.STRING)
    private OsName osName;

    @Enumerated(EnumType.STRING)
    private OsArchitecture osArchitecture;

    /**
     * No setter is generated here; setStatus below takes its place so that every change goes
     * through change(...).
     */
    @Enumerated(EnumType.STRING)
    @Setter(lombok.AccessLevel.NONE)
    private EndpointServerStatus status;

    /**
     * No setter is generated here; setPowerState below takes its place so that every change goes
     * through change(...).
     */
    @Enumerated(EnumType.STRING)
    @Setter(lombok.AccessLevel.NONE)
    private EndpointServerPowerState powerState;

    @Enumerated(EnumType.STRING)
    @Setter(lombok.AccessLevel.NONE)
    private VLinkStatus vlinkStatus;

    @Enumerated(EnumType.STRING)
    private VLinkState vlinkState;

    private String vlinkVersion;

    /** Features the endpoint agent reports, comma separated. */
    private String vlinkFlags;

    private String protocolInUse;

    @Enumerated(EnumType.STRING)
    private VmToolsStatus toolsStatus;

    @Enumerated(EnumType.STRING)
    private VmToolsRunningStatus toolsRunningStatus;

    private String toolsVersion;

    private Date lastStatusCollected;

    private String awsPublicDnsName;

    private String awsPublicIpAddress;

    private String awsRegion;

    private String awsInstanceType;

    private String awsVirtualzation;

    private Date awsLaunchTime;

    private String awsZone;

    @Embedded
    private EndpointCredentials credentials;

    @Embedded
    private HardwareState hardwareState;

    @ManyToOne
    @JoinColumn(name = "discovery_source_id")
    private DiscoverySource discoverySource;

    @ManyToOne
    @JoinColumn(name = "last_task_item_id")
    private AgentTaskItem lastTaskItem;

    /**
     * Hidden from Lombok: callers get the TagSet view from getTags() instead of this set, so edits
     * made through the getter are recorded.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "endpoint_server_tags",
            joinColumns = @JoinColumn(name = "endpoint_server_id"),
            inverseJoinColumns = @JoinColumn(name = "tag_id"))
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Set<Tag> tags = new HashSet<>();

    /**
     * Hidden from Lombok and reached through addAttribute and removeAttribute. The LinkedHashSet
     * keeps attributes in insertion order.
     */
    @ElementCollection
    @CollectionTable(name = "endpoint_server_attributes", joinColumns = @JoinColumn(name = "endpoint_server_id"))
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Set<EndpointAttribute> attributes = new LinkedHashSet<>();

    public EndpointServer setStatus(EndpointServerStatus status) {
        // The key, the old value and the new value go to change(...), and whatever it returns is
        // stored in the field.
        this.status = change("status", this.status, status);
        return this;
    }

    public EndpointServer setPowerState(EndpointServerPowerState powerState) {
        this.powerState = change("powerState", this.powerState, powerState);
        return this;
    }

    /** The tags; adding or removing through this set is recorded as the "tags" change. */
    public Set<Tag> getTags() {
        // Returns a new view on each call. The view holds no state of its own, so views from
        // different calls share the mapped set and the one "tags" record. Bulk operations
        // inherited from AbstractSet (addAll, clear, removeAll, retainAll) end up in add, remove
        // or the iterator's remove, so they are recorded too.
        return new TagSet();
    }

    public boolean addAttribute(EndpointAttribute attribute) {
        // EndpointAttribute equality is by name and value. Adding a second "group" attribute with
        // the same value returns false and changes nothing.
        return attributes.add(attribute);
    }

    public boolean removeAttribute(EndpointAttribute attribute) {
        return attributes.remove(attribute);
    }

    /** The addresses, never null. */
    public List<String> getIps() {
        if (ips == null) {
            ips = new ArrayList<>();
        }
        return ips;
    }

    public EndpointServer setIps(List<String> ips) {
        // Goes through getIps() so that a null list left by loading is replaced first. A null
        // argument makes addAll throw after the old addresses have been cleared.
        getIps().clear();
        getIps().addAll(ips);
        if (StringUtils.isBlank(ip) && !ips.isEmpty()) {
            ip = ips.get(0);
        }
        return this;
    }

    public String getDnsNameOrVmName() {
        // A blank DNS name (null, empty or only spaces) falls back to name, which may itself be
        // null.
        return StringUtils.isNotBlank(dnsName) ? dnsName : name;
    }

    public List<String> getVlinkFlagsAsList() {
        if (StringUtils.isBlank(vlinkFlags)) {
            return Collections.emptyList();
        }
        // Splits on commas, trims each piece and drops empty ones: " a, ,b " gives ["a", "b"].
        return Arrays.stream(vlinkFlags.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    /** How the endpoint is named in audit log entries. */
    public String getObjectDescription() {
        // Takes the first non-null of name, DNS name and host name, so a blank name is not
        // skipped. With all three null and id 42 this gives "Endpoint 42"; with the id null as
        // well, it gives "Endpoint null".
        return "Endpoint " + ObjectUtils.firstNonNull(name, dnsName, hostName, String.valueOf(id));
    }

    private ChangeAwareSetChange<Tag> tagsChange() {
        // The entry under "tags" is created below as a ChangeAwareSetChange<Tag>, and this cast
        // relies on that.
        @SuppressWarnings("unchecked")
        ChangeAwareSetChange<Tag> change = (ChangeAwareSetChange<Tag>) getChanges().get("tags");
        // The record is created on the first recorded tag edit and then reused, so later edits go
        // into the same record.
        if (change == null) {
            change = new ChangeAwareSetChange<>();
            setChange("tags", change);
        }
        return change;
    }

    private void dropEmptyTagsChange() {
        Object change = getChanges().get("tags");
        // The instanceof test also covers a missing entry. The record is removed once it reports
        // itself empty, so getChanges() keeps no empty "tags" entry.
        if (change instanceof ChangeAwareSetChange && ((ChangeAwareSetChange<?>) change).isEmpty()) {
            clearChange("tags");
        }
    }

    // View on the mapped tag set that records each real addition and removal.
    private class TagSet extends AbstractSet<Tag> {

        @Override
        public Iterator<Tag> iterator() {
            final Iterator<Tag> it = tags.iterator();
            return new Iterator<Tag>() {
                private Tag current;

                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Tag next() {
                    // current remembers the last element returned, which remove() then reports as
                    // removed.
                    current = it.next();
                    return current;
                }

                @Override
                public void remove() {
                    // The mapped iterator removes first. Called before next(), it throws under the
                    // Iterator contract and nothing is recorded.
                    it.remove();
                    tagsChange().onRemove(current);
                    dropEmptyTagsChange();
                }
            };
        }

        @Override
        public int size() {
            return tags.size();
        }

        @Override
        public boolean contains(Object o) {
            return tags.contains(o);
        }

        @Override
        public boolean add(Tag tag) {
            // Tag equality is by id, so adding a tag that is already present returns false and
            // records nothing. Tags without an id equal only themselves, so two unsaved tags are
            // both added.
            if (!tags.add(tag)) {
                return false;
            }
            tagsChange().onAdd(tag);
            dropEmptyTagsChange();
            return true;
        }

        @Override
        public boolean remove(Object o) {
            // Nothing is recorded when the element was absent. The cast runs only after a
            // successful removal.
            if (!tags.remove(o)) {
                return false;
            }
            tagsChange().onRemove((Tag) o);
            dropEmptyTagsChange();
            return true;
        }
    }

    // Endpoints are compared by id: callers match endpoints found by different queries.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EndpointServer)) {
            return false;
        }
        // An endpoint without an id equals only itself, and hashCode below gives 0 for it, which
        // agrees with that.
        return id != null && id.equals(((EndpointServer) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Prints only id and name, reading no collection or relation.
        return "EndpointServer{id=" + id + ", name=" + name + "}";
    }
}
