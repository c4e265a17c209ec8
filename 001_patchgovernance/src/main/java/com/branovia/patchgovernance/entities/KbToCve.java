/*
 * Persisted pair of a knowledge-base article number and a CVE id, both stored as plain strings.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import javax.persistence.*;

// Which CVE a knowledge-base article fixes.
@Entity
@Table(name = "pg_kb_to_cve")
@Getter
@Setter
@NoArgsConstructor
public class KbToCve extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_kb_to_cve_seq")
    @SequenceGenerator(name = "pg_kb_to_cve_seq", sequenceName = "pg_kb_to_cve_seq", allocationSize = 1)
    private Long id;

    /**
     * Neither column is a foreign key, so a pair can exist before or without a matching KbArticle
     * or CVE row.
     */
    private String kbArticle;

    private String cve;

    /**
     * Used to build a pair directly; JPA uses the no-argument constructor instead.
     */
    public KbToCve(String kbArticle, String cve) {
        this.kbArticle = kbArticle;
        this.cve = cve;
    }
}
