/*
 * Lazily builds and caches which applications have a separate business book, then answers which
 * field on a given bill refers to that book or to its type. getAppConfig loads the built-in table
 * once, keeping only entries whose book entity and both of its fields exist in current metadata,
 * and records the matching bill field names in BILL_FIELDS. getBillBookField and
 * getBillBookTypeField check a bill entity against that configuration and memoise the answer per
 * entity key.
 */
package kd.fi.frm.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.MainEntityType;

/**
 * 业务账簿配置缓存（DAP 配置）：应用编码 → 业务账簿配置，以及单据上的账簿字段。
 * 只收录当前环境中账簿实体元数据存在的应用。
 */
public class DapCache {

    /** 内置配置：应用 → {账簿实体, 组织字段, 账簿类型字段, 单据账簿字段, 单据账簿类型字段} */
    private static final String[][] BUILTIN = {
        {"cal", "cal_bd_costaccount", "calorg", "accountbookstype", "costaccount", "accountbookstype"},
    };

    /**
     * Volatile so that the double-checked locking in getAppConfig publishes the fully built,
     * unmodifiable map to other threads; null means not loaded yet.
     */
    private static volatile Map<String, AppBookConfig> appConfig;
    private static final Map<String, String[]> BILL_FIELDS = new ConcurrentHashMap<>();
    private static final Map<String, String> BOOK_FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> BOOK_TYPE_FIELD_CACHE = new ConcurrentHashMap<>();

    private DapCache() {
    }

    /**
     * 应用编码 → 业务账簿配置（缓存）
     */
    public static Map<String, AppBookConfig> getAppConfig() {
        Map<String, AppBookConfig> cfg = appConfig;
        if (cfg == null) {
            synchronized (DapCache.class) {
                cfg = appConfig;
                // Re-read under the lock so that two threads racing past the first null check load
                // the configuration only once.
                if (cfg == null) {
                    cfg = loadAppConfig();
                    appConfig = cfg;
                }
            }
        }
        return cfg;
    }

    /** 清空缓存（测试/重新加载元数据时用） */
    public static void clear() {
        appConfig = null;
        BOOK_FIELD_CACHE.clear();
        BOOK_TYPE_FIELD_CACHE.clear();
    }

    private static Map<String, AppBookConfig> loadAppConfig() {
        Map<String, AppBookConfig> map = new LinkedHashMap<>();
        for (String[] item : BUILTIN) {
            MainEntityType bookType = ReconciliationUtil.getEntityType(item[1]);
            // An entry is dropped when the book entity or either of its fields cannot be found, so
            // applications absent from the environment never appear in the map.
            if (bookType == null || bookType.findProperty(item[2]) == null || bookType.findProperty(item[3]) == null) {
                continue;
            }
            map.put(item[0], new AppBookConfig(item[0], item[1], item[2], item[3]));
            BILL_FIELDS.put(item[0], new String[]{item[4], item[5]});
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * 单据上引用业务账簿的字段，没有时返回空串
     */
    public static String getBillBookField(String entityKey) {
        if (entityKey == null) {
            return "";
        }
        // computeIfAbsent caches the empty string too, so a bill with no book field is not
        // searched again until clear() runs.
        return BOOK_FIELD_CACHE.computeIfAbsent(entityKey, k -> findBillField(k, 0));
    }

    /**
     * 单据上引用账簿类型的字段，没有时返回空串
     */
    public static String getBillBookTypeField(String entityKey) {
        if (entityKey == null) {
            return "";
        }
        return BOOK_TYPE_FIELD_CACHE.computeIfAbsent(entityKey, k -> findBillField(k, 1));
    }

    private static String findBillField(String entityKey, int index) {
        Map<String, AppBookConfig> cfg = getAppConfig();
        if (cfg.isEmpty()) {
            return "";
        }
        MainEntityType billType = ReconciliationUtil.getEntityType(entityKey);
        if (billType == null) {
            return "";
        }
        for (String app : cfg.keySet()) {
            String[] fields = BILL_FIELDS.get(app);
            // Index 0 is the bill's book field and index 1 its book-type field; applications are
            // tried in table order, and the first whose field exists on the bill wins.
            if (fields != null && billType.findProperty(fields[index]) != null) {
                return fields[index];
            }
        }
        return "";
    }
}
