/*
 * Persisted CVE id with a score, tied to one update, plus the pattern for recognising CVE ids in
 * text.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.regex.Pattern;

import javax.persistence.*;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

// A CVE an update fixes; the score is the CVSS score times ten.
@Entity
@Table(name = "pg_cve")
@Getter
@Setter
@Accessors(chain = true)
public class CVE extends BaseEntity {

    /**
     * Matches "CVE-", four digits, "-" and at least four more digits; with find() it locates ids
     * inside longer text.
     */
    public static final Pattern CVE_PATTERN = Pattern.compile("CVE-\\d{4}-\\d{4,}");

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_cve_seq")
    @SequenceGenerator(name = "pg_cve_seq", sequenceName = "pg_cve_seq", allocationSize = 1)
    private Long id;

    private String name;

    /**
     * A score of 9.8 is stored as 98; Short keeps a missing score as null.
     */
    private Short score;

    /**
     * The database itself removes these rows when their update row is deleted.
     */
    @ManyToOne
    @JoinColumn(name = "update_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private UpdatePatch update;
}
