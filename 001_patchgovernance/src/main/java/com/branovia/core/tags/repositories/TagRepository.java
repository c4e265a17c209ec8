/*
 * Standard Spring Data JPA storage and lookup of Tag entities by Long id.
 */
package com.branovia.core.tags.repositories;

import com.branovia.model.Tag;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TagRepository extends JpaRepository<Tag, Long> {
}
