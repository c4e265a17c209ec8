/*
 * Spring Data JPA access to AppUser rows, with queries derived from method names.
 */
package com.branovia.core.users.repositories;

import com.branovia.model.AppUser;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AppUserRepository extends JpaRepository<AppUser, Long> {

    AppUser findByUsername(String username);

    /**
     * Lowest-id user flagged as system user, or null when none exists.
     */
    AppUser findFirstBySystemUserTrueOrderByIdAsc();
}
