package com.branovia.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

// Runs work over a large collection in chunks, keeping IN lists and bound parameters of each
// query within what the database accepts.
@Component
public class MaxDbQueryHandler {

    static final int MAX_PARAMS_PER_QUERY = 1000;

    /**
     * Hands the items to {@code work} in consecutive chunks of at most MAX_PARAMS_PER_QUERY, in
     * iteration order; nothing is called for a null or empty collection.
     */
    public <T> void doWork(Collection<T> items, Consumer<List<T>> work) {
        if (items == null || items.isEmpty()) {
            return;
        }
        List<T> all = new ArrayList<>(items);
        for (int from = 0; from < all.size(); from += MAX_PARAMS_PER_QUERY) {
            int to = Math.min(from + MAX_PARAMS_PER_QUERY, all.size());
            work.accept(new ArrayList<>(all.subList(from, to)));
        }
    }
}
