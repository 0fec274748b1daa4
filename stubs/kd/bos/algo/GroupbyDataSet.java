/* Stand-in for the host ERP platform (kd.bos): group-by builder of a DataSet (SUM aggregates; no aggregate = distinct). */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.ValueUtils;

public class GroupbyDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private final int[] keyIdx;
    private final String[] keys;
    private final List<String> sumFields = new ArrayList<>();

    /** 由 DataSet.groupBy 调用；rows 为已取出的行。 */
    public GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] keys) {
        this.meta = meta;
        this.rows = rows;
        this.keys = keys.clone();
        this.keyIdx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = meta.getFieldIndex(keys[i], true);
        }
    }

    /** 追加一个 SUM 聚合（修改自身并返回自身）；结果列保持原列名，空值按 0 计，类型 BigDecimal。 */
    public GroupbyDataSet sum(String field) {
        meta.getFieldIndex(field, true);
        sumFields.add(field);
        return this;
    }

    public DataSet finish() {
        int[] sumIdx = new int[sumFields.size()];
        for (int i = 0; i < sumIdx.length; i++) {
            sumIdx[i] = meta.getFieldIndex(sumFields.get(i), true);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>(keyIdx.length);
            for (int k : keyIdx) key.add(ValueUtils.keyOf(row[k]));
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[keyIdx.length + sumIdx.length];
                for (int i = 0; i < keyIdx.length; i++) out[i] = row[keyIdx[i]];
                for (int i = 0; i < sumIdx.length; i++) out[keyIdx.length + i] = BigDecimal.ZERO;
                groups.put(key, out);
            }
            for (int i = 0; i < sumIdx.length; i++) {
                BigDecimal v = ValueUtils.toBigDecimal(row[sumIdx[i]]);
                if (v != null) out[keyIdx.length + i] = ((BigDecimal) out[keyIdx.length + i]).add(v);
            }
        }
        Field[] fields = new Field[keyIdx.length + sumIdx.length];
        for (int i = 0; i < keyIdx.length; i++) {
            fields[i] = new Field(keys[i], meta.getField(keyIdx[i]).getDataType());
        }
        for (int i = 0; i < sumIdx.length; i++) {
            fields[keyIdx.length + i] = new Field(sumFields.get(i), DataType.BigDecimalType);
        }
        return new MemDataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }
}
