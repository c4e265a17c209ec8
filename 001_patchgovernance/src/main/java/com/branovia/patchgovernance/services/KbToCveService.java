/*
 * Stores links between KB articles and CVEs and reads them back grouped by KB article. Batch
 * insertion identifies each pair by a key joining the CVE and the KB article with a colon, and it
 * skips pairs whose key is already stored.
 */
package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.KbToCve;
import com.branovia.patchgovernance.repositories.KbToCveRepository;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class KbToCveService {
    private final KbToCveRepository repository;

    @Transactional
    public void insertIfNotExistsBatch(Set<KbToCve> newEntries) {
        var newEntryIds = newEntries.stream()
                .map(entry -> entry.getCve() + ":" + entry.getKbArticle())
                .collect(Collectors.toSet());
        // Filtering the CVE and KB columns separately returns a superset of the wanted pairs. New
        // pairs (C1,K1) and (C2,K2) also fetch a stored (C1,K2), so the key comparison below makes
        // the exact check.
        var existingEntries = repository.findByCveInAndKbArticleIn(
                newEntries.stream().map(KbToCve::getCve).collect(Collectors.toSet()),
                newEntries.stream().map(KbToCve::getKbArticle).collect(Collectors.toSet())
        );
        var existingEntryIds = existingEntries.stream()
                .map(entry -> entry.getCve() + ":" + entry.getKbArticle())
                .collect(Collectors.toSet());
        // Only pairs whose key is not already stored are inserted.
        var entriesToInsert = newEntries.stream()
                .filter(entry -> !existingEntryIds.contains(entry.getCve() + ":" + entry.getKbArticle()))
                .collect(Collectors.toList());

        repository.saveAll(entriesToInsert);
    }

    public Map<String, List<String>> getMapByKbs(Set<String> kbArticles) {
        // Each KB article maps to the CVEs linked to it. KB articles with no rows are absent from
        // the map rather than mapped to an empty list.
        return repository.findAllByKbArticleIn(kbArticles).stream().collect(
                Collectors.groupingBy(KbToCve::getKbArticle,
                        Collectors.mapping(KbToCve::getCve, Collectors.toList()))
        );
    }

    public KbToCveService(final KbToCveRepository repository) {
        this.repository = repository;
    }
}
