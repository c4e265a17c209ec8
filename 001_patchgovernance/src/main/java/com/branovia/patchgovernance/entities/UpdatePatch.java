package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.*;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

// An update (patch, advisory) with the systems and products it applies to, its CVEs and KB
// articles, where it came from and how it relates to other updates. Rows that depend on an update
// go with it (on delete cascade), as the bulk deletes of updates expect.
@Entity
@Table(name = "pg_update")
@Getter
@Setter
@Accessors(chain = true)
public class UpdatePatch extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_update_seq")
    @SequenceGenerator(name = "pg_update_seq", sequenceName = "pg_update_seq", allocationSize = 1)
    private Long id;

    @Column(unique = true)
    private String updateUid;

    @Column(length = 2000)
    private String title;

    // Derived from the title on save.
    @Setter(AccessLevel.NONE)
    @Column(length = 2000)
    private String viewTitle;

    // Uid and title, for one text search over both; derived on save.
    @Setter(AccessLevel.NONE)
    @Column(length = 2300)
    private String uidPlusTitle;

    private String category;

    @Enumerated(EnumType.STRING)
    private UpdateSeverity severity;

    @Enumerated(EnumType.STRING)
    private ApprovalStatus approvalStatus;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationTime;

    @Temporal(TemporalType.TIMESTAMP)
    private Date arrivalTime;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdateTime;

    private Boolean managed;

    private Boolean visible = Boolean.TRUE;

    @Column(name = "install_supported")
    private Boolean supportedInstallation;

    @Column(name = "remove_supported")
    private Boolean supportedRemoval;

    @Enumerated(EnumType.STRING)
    private Impact installationImpact;

    @Enumerated(EnumType.STRING)
    private Impact removalImpact;

    private Boolean installationCanRequestInput;

    private Boolean removalCanRequestInput;

    @Enumerated(EnumType.STRING)
    private RebootBehavior rebootBehaviorOnInstallation;

    @Enumerated(EnumType.STRING)
    private RebootBehavior rebootBehaviorOnRemoval;

    private boolean cveFetched;

    private int cveFetchTries;

    // Where the update's payload lies for endpoints that install from a file (Solaris, AIX).
    @Column(length = 1000)
    private String payloadPath;

    // Highest CVSS score of the update's CVEs (stored times ten there), kept as CVEs are added. A
    // column, not a formula: the native queries read patches with "select * from pg_update".
    @Setter(AccessLevel.NONE)
    private Float score;

    private int unknownCount;

    private int notApplicableCount;

    private int notInstalledCount;

    private int downloadedCount;

    private int installedCount;

    private int installedPendingRebootCount;

    // Null until set on a new update (callers test for that).
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pg_update_to_origin",
            joinColumns = @JoinColumn(name = "update_id"),
            inverseJoinColumns = @JoinColumn(name = "origin_id"))
    @OnDelete(action = OnDeleteAction.CASCADE)
    private List<UpdateOrigin> origins;

    // Null until set on a new update (callers test for that).
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "update_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    @Setter(AccessLevel.NONE)
    private List<PgOs> osList;

    // Null until set on a new update (callers test for that).
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "update_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    @Setter(AccessLevel.NONE)
    private List<Product> products;

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "update_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    @Setter(AccessLevel.NONE)
    private List<ProductFamily> productFamilies = new ArrayList<>();

    @OneToMany(mappedBy = "update", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @Setter(AccessLevel.NONE)
    private List<KbArticle> kbArticles = new ArrayList<>();

    // Null until set on a new update (callers test for that).
    @OneToMany(mappedBy = "update", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<CVE> cves;

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "update_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    @Setter(AccessLevel.NONE)
    private List<InstallId> installId = new ArrayList<>();

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pg_update_dependency",
            joinColumns = @JoinColumn(name = "update_id"),
            inverseJoinColumns = @JoinColumn(name = "depends_on_id",
                    foreignKey = @ForeignKey(foreignKeyDefinition = "foreign key (depends_on_id) references pg_update on delete cascade")))
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Set<UpdatePatch> dependsOn = new HashSet<>();

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pg_update_supersession",
            joinColumns = @JoinColumn(name = "update_id"),
            inverseJoinColumns = @JoinColumn(name = "superseded_by_id",
                    foreignKey = @ForeignKey(foreignKeyDefinition = "foreign key (superseded_by_id) references pg_update on delete cascade")))
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Set<UpdatePatch> supersededBy = new HashSet<>();

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pg_update_to_package",
            joinColumns = @JoinColumn(name = "update_id",
                    foreignKey = @ForeignKey(foreignKeyDefinition = "foreign key (update_id) references pg_update on delete cascade")),
            inverseJoinColumns = @JoinColumn(name = "package_id"))
    private Set<ComputerPackage> packages = new HashSet<>();

    @OneToMany(mappedBy = "update", fetch = FetchType.LAZY)
    private List<ComputerUpdateStatus> computerStatuses = new ArrayList<>();

    @OneToMany(mappedBy = "updatePatch", fetch = FetchType.LAZY)
    private List<RemediationPlanUpdateStatus> remediationPlanStatuses = new ArrayList<>();

    // The owned-list setters keep the list instance an entity already holds (Hibernate tracks it) and
    // never store the caller's list, which may be immutable. The origins setter keeps the list it is
    // given, as the other many-to-many setters do (callers add to it afterwards).
    public UpdatePatch setOsList(List<PgOs> osList) {
        this.osList = replaceContent(this.osList, osList);
        return this;
    }

    public UpdatePatch setProducts(List<Product> products) {
        this.products = replaceContent(this.products, products);
        return this;
    }

    public UpdatePatch setProductFamilies(List<ProductFamily> productFamilies) {
        this.productFamilies = replaceContent(this.productFamilies, productFamilies);
        return this;
    }

    public UpdatePatch setKbArticles(List<KbArticle> kbArticles) {
        this.kbArticles = replaceContent(this.kbArticles, kbArticles);
        return this;
    }

    public UpdatePatch setInstallId(List<InstallId> installId) {
        this.installId = replaceContent(this.installId, installId);
        return this;
    }

    private static <T> List<T> replaceContent(List<T> current, Collection<? extends T> items) {
        if (current == items) {
            return current;
        }
        if (current == null) {
            return items == null ? null : new ArrayList<>(items);
        }
        current.clear();
        if (items != null) {
            current.addAll(items);
        }
        return current;
    }

    public boolean isManaged() {
        return Boolean.TRUE.equals(managed);
    }

    public boolean isVisible() {
        return Boolean.TRUE.equals(visible);
    }

    /**
     * An update is managed when at least one of its origins is not a vulnerability parser.
     */
    public UpdatePatch updateManaged() {
        managed = origins != null && origins.stream()
                .anyMatch(o -> o.getType() != OriginType.VULNERABILITY_PARSER);
        return this;
    }

    public UpdatePatch addCve(Collection<CVE> newCves) {
        newCves.forEach(this::addCve);
        return this;
    }

    public UpdatePatch addCve(CVE cve) {
        if (cves == null) {
            cves = new HashSet<>();
        }
        cve.setUpdate(this);
        cves.add(cve);
        if (cve.getScore() != null && (score == null || cve.getScore() / 10f > score)) {
            score = cve.getScore() / 10f;
        }
        return this;
    }

    public boolean relatedToPackage(ComputerPackage computerPackage) {
        return packages.stream().anyMatch(p -> p == computerPackage
                || (p.getId() != null && p.getId().equals(computerPackage.getId())));
    }

    public UpdatePatch addPackage(ComputerPackage computerPackage) {
        packages.add(computerPackage);
        computerPackage.getPatches().add(this);
        return this;
    }

    @PrePersist
    @PreUpdate
    void deriveTitles() {
        viewTitle = title;
        uidPlusTitle = (updateUid == null ? "" : updateUid) + " " + (title == null ? "" : title);
    }
}
