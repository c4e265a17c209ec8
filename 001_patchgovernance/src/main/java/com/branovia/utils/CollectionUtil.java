package com.branovia.utils;

import com.branovia.commons.Identifiable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

// Set comparison and list merging helpers.
@Component
public class CollectionUtil {

    /**
     * Relation of {@code check} to {@code base}; null counts as empty.
     */
    public <E> IntersectionResult getIntersectionResult(Collection<E> base, Collection<E> check) {
        Set<E> baseSet = base == null ? Collections.emptySet() : new HashSet<>(base);
        Set<E> checkSet = check == null ? Collections.emptySet() : new HashSet<>(check);
        if (baseSet.isEmpty() || checkSet.isEmpty()) {
            return IntersectionResult.NOT_INTERSECT;
        }
        long common = checkSet.stream().filter(baseSet::contains).count();
        if (common == 0) {
            return IntersectionResult.NOT_INTERSECT;
        }
        boolean checkHoldsBase = common == baseSet.size();
        boolean baseHoldsCheck = common == checkSet.size();
        if (checkHoldsBase && baseHoldsCheck) {
            return IntersectionResult.EQUAL;
        }
        if (checkHoldsBase) {
            return IntersectionResult.INCLUDING;
        }
        return baseHoldsCheck ? IntersectionResult.INCLUDED : IntersectionResult.INTERSECT;
    }

    /**
     * Adds to {@code target} each element of {@code source} that has no match there. A null
     * matcher matches by equals; for each matched pair the optional onMatch gets (source, target).
     */
    public <T> void mergeLists(Collection<? extends T> source, Collection<T> target,
                               BiPredicate<? super T, ? super T> matcher, BiConsumer<? super T, ? super T> onMatch) {
        if (source == null || target == null) {
            return;
        }
        BiPredicate<? super T, ? super T> match = matcher == null ? Objects::equals : matcher;
        for (T item : source) {
            T found = target.stream().filter(t -> match.test(item, t)).findFirst().orElse(null);
            if (found == null) {
                target.add(item);
            } else if (onMatch != null) {
                onMatch.accept(item, found);
            }
        }
    }

    /**
     * True when both collections hold entities with the same ids (null collections count as empty).
     */
    public boolean equalEntityCollection(Collection<? extends Identifiable> first, Collection<? extends Identifiable> second) {
        Collection<? extends Identifiable> a = first == null ? Collections.emptyList() : first;
        Collection<? extends Identifiable> b = second == null ? Collections.emptyList() : second;
        if (a.size() != b.size()) {
            return false;
        }
        Set<Long> aIds = a.stream().map(Identifiable::getId).collect(Collectors.toSet());
        Set<Long> bIds = b.stream().map(Identifiable::getId).collect(Collectors.toSet());
        return aIds.equals(bIds);
    }
}
