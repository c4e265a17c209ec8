/*
 * Persisted knowledge-base article number of one update; an update may have several rows.
 */
package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import javax.persistence.*;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

// A knowledge-base article number of a Windows update.
@Entity
@Table(name = "pg_kb_article")
@Getter
@Setter
@Accessors(chain = true)
public class KbArticle extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_kb_article_seq")
    @SequenceGenerator(name = "pg_kb_article_seq", sequenceName = "pg_kb_article_seq", allocationSize = 1)
    private Long id;

    /**
     * Kept as a string exactly as given, with no format check here.
     */
    private String kbArticle;

    /**
     * The database deletes these rows together with their update.
     */
    @ManyToOne
    @JoinColumn(name = "update_id")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private UpdatePatch update;
}
