/* Stand-in for the host ERP platform (kd.bos): a DataSet snapshot kept in the process-wide algo cache, reopened by id through Algo.getCacheDataSet. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.PersistedArrayRow;

public class CachedDataSet {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private final String cacheId;
    private final RowMeta meta;
    private final List<Object[]> rows;

    /** 保存行快照并登记到缓存（id 不含逗号）。由 DataSet.cache 调用。 */
    public CachedDataSet(RowMeta meta, List<Object[]> rows) {
        this.cacheId = "algocache_" + UUID.randomUUID().toString().replace("-", "");
        this.meta = meta;
        this.rows = Collections.unmodifiableList(new ArrayList<>(rows));
        CACHE.put(cacheId, this);
    }

    static CachedDataSet lookup(String cacheId) {
        CachedDataSet ds = cacheId == null ? null : CACHE.get(cacheId.trim());
        if (ds == null) {
            throw new IllegalArgumentException("Algo cache not found: " + cacheId);
        }
        return ds;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** 行 [start, start+count)，越界部分忽略。 */
    public List<Row> getList(int start, int count) {
        List<Row> list = new ArrayList<>();
        int end = (int) Math.min((long) start + Math.max(count, 0), rows.size());
        for (int i = Math.max(start, 0); i < end; i++) {
            list.add(new PersistedArrayRow(meta, rows.get(i), false));
        }
        return list;
    }
}
