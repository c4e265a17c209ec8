package com.branovia.patchgovernance.entities;

import com.branovia.model.BaseEntity;
import com.branovia.model.EndpointServer;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.Date;

import javax.persistence.*;

// Where updates come from: an advisory source, endpoints, a WSUS server or a vulnerability parser.
@Entity
@Table(name = "pg_update_origin")
@Getter
@Setter
@Accessors(chain = true)
public class UpdateOrigin extends BaseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "pg_update_origin_seq")
    @SequenceGenerator(name = "pg_update_origin_seq", sequenceName = "pg_update_origin_seq", allocationSize = 1)
    private Long id;

    private String name;

    @Enumerated(EnumType.STRING)
    private OriginType type;

    @ManyToOne
    @JoinColumn(name = "source_id")
    private EndpointServer source;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastUpdateTime;

    private boolean deleted;

    // Equal by id once stored (origins are looked up in one transaction and matched in another).
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof UpdateOrigin && getId() != null
                && getId().equals(((UpdateOrigin) other).getId());
    }

    @Override
    public int hashCode() {
        return UpdateOrigin.class.hashCode();
    }
}
