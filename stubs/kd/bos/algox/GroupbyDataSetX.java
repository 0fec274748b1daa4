/* Stand-in for the host ERP platform (kd.bos): group builder of DataSetX — runs a GroupReduceFunction once per group. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ValueUtils;

public class GroupbyDataSetX {
    private final DataSetX source;
    private final int[] keyIdx;

    GroupbyDataSetX(DataSetX source, String[] keys) {
        this.source = source;
        this.keyIdx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = source.meta.getFieldIndex(keys[i], true);
        }
    }

    /** 每组调用一次 fn.reduce；结果 RowMeta 为 fn.getResultRowMeta()（null 时沿用输入的）。 */
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            List<Object> key = new ArrayList<>(keyIdx.length);
            for (int k : keyIdx) key.add(ValueUtils.keyOf(row[k]));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(new RowX(row));
        }
        RowMeta resultMeta = fn.getResultRowMeta() != null ? fn.getResultRowMeta() : source.meta;
        int width = resultMeta.getFieldCount();
        List<Object[]> out = new ArrayList<>();
        Collector coll = row -> {
            if (row.size() != width) {
                throw new IllegalStateException("reduceGroup: emitted row has " + row.size() + " values, result meta " + resultMeta + " has " + width);
            }
            out.add(row.values());
        };
        for (List<RowX> group : groups.values()) {
            fn.reduce(group, coll);
        }
        return new DataSetX(source.session, resultMeta, out);
    }
}
