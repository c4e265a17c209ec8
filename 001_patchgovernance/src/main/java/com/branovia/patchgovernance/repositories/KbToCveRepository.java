/*
 * Looks up mappings between KB articles and CVEs by sets of article ids, optionally also filtered
 * by CVE ids.
 */
package com.branovia.patchgovernance.repositories;

import com.branovia.patchgovernance.entities.KbToCve;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KbToCveRepository extends JpaRepository<KbToCve, Long> {
    List<KbToCve> findByCveInAndKbArticleIn(Set<String> cves, Set<String> exploitedKbs);

    List<KbToCve> findAllByKbArticleIn(Set<String> kbs);
}
