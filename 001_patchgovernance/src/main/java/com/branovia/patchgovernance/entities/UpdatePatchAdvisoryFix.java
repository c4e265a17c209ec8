package com.branovia.patchgovernance.entities;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import javax.persistence.*;

// A corrected advisory that replaces a wrongly published one. Its short id does not fit
// BaseEntity's Long id.
@Entity
@Table(name = "pg_update_patch_advisory_fix")
@Getter
@Setter
@Accessors(chain = true)
public class UpdatePatchAdvisoryFix {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_update_patch_advisory_fix_seq")
    @SequenceGenerator(name = "pg_update_patch_advisory_fix_seq", sequenceName = "pg_update_patch_advisory_fix_seq", allocationSize = 1)
    private Short id;

    private String updateId;

    private String wrongAdvisoryId;

    private String installId;

    private String title;

    private String operationSystem;

    private String product;

    private String category;

    private String severity;

    // As the advisory states it
    private String creationTime;

    // "name,version" pairs separated by ';'
    @Column(length = 10000)
    private String packages;

    private String originName;

    private boolean visible;

    private boolean processed;
}
