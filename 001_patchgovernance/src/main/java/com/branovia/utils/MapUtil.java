package com.branovia.utils;

import java.util.Collection;
import java.util.List;
import java.util.Map;

// Walks parsed JSON trees (maps and lists).
public final class MapUtil {

    private MapUtil() {
    }

    /**
     * Adds to {@code result} every map in the tree (the root included, depth first) that has
     * {@code key}, and returns {@code result}. Nested maps and lists are searched, also under a
     * found key.
     */
    public static List<Map<String, Object>> findMapsWithKey(Map<String, Object> tree, String key, List<Map<String, Object>> result) {
        if (tree == null) {
            return result;
        }
        if (tree.containsKey(key)) {
            result.add(tree);
        }
        for (Object value : tree.values()) {
            collect(value, key, result);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Object node, String key, List<Map<String, Object>> result) {
        if (node instanceof Map) {
            findMapsWithKey((Map<String, Object>) node, key, result);
        } else if (node instanceof Collection) {
            for (Object item : (Collection<Object>) node) {
                collect(item, key, result);
            }
        }
    }
}
