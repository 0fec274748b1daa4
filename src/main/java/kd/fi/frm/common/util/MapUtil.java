/*
 * Merges one key-to-set map into another, keeping the target's sets separate from the source's.
 */
package kd.fi.frm.common.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map 工具
 */
public class MapUtil {

    private MapUtil() {
    }

    /**
     * 按 key 将 source 的集合并入 target 自己的集合（复制，不共享集合实例）
     */
    public static <K, V> void addAll(Map<K, Set<V>> target, Map<K, Set<V>> source) {
        if (target == null || source == null || source.isEmpty()) {
            return;
        }
        for (Map.Entry<K, Set<V>> entry : source.entrySet()) {
            Set<V> values = target.get(entry.getKey());
            // A missing key, or one mapped to null, gets a fresh HashSet; an existing target set
            // is extended in place, and a null source set still leaves an empty set under its key.
            if (values == null) {
                values = new HashSet<>();
                target.put(entry.getKey(), values);
            }
            if (entry.getValue() != null) {
                values.addAll(entry.getValue());
            }
        }
    }
}
