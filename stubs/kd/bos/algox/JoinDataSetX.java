/* Stand-in for the host ERP platform (kd.bos): inner-join builder of DataSetX (on keys, then select the columns of each side). */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ValueUtils;

public class JoinDataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        left.meta.getFieldIndex(leftField, true);
        right.meta.getFieldIndex(rightField, true);
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /** 输出 左侧 fields 列 + 右侧 otherFields 列（内连接，null 键不关联）。 */
    public DataSetX select(String[] fields, String[] otherFields) {
        if (leftKeys.isEmpty()) throw new IllegalStateException("join without on(..)");
        int[] li = new int[fields.length];
        int[] ri = new int[otherFields.length];
        Field[] out = new Field[fields.length + otherFields.length];
        for (int i = 0; i < fields.length; i++) {
            li[i] = left.meta.getFieldIndex(fields[i], true);
            out[i] = new Field(fields[i], left.meta.getField(li[i]).getDataType());
        }
        for (int i = 0; i < otherFields.length; i++) {
            ri[i] = right.meta.getFieldIndex(otherFields[i], true);
            out[fields.length + i] = new Field(otherFields[i], right.meta.getField(ri[i]).getDataType());
        }
        int[] lk = indexes(left.meta, leftKeys);
        int[] rk = indexes(right.meta, rightKeys);
        Map<List<Object>, List<Object[]>> rightIndex = new HashMap<>();
        for (Object[] r : right.rows) {
            List<Object> key = ValueUtils.joinKey(r, rk);
            if (key != null) rightIndex.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] l : left.rows) {
            List<Object> key = ValueUtils.joinKey(l, lk);
            List<Object[]> matches = key == null ? null : rightIndex.get(key);
            if (matches == null) continue;
            for (Object[] r : matches) {
                Object[] values = new Object[out.length];
                for (int i = 0; i < li.length; i++) values[i] = l[li[i]];
                for (int i = 0; i < ri.length; i++) values[li.length + i] = r[ri[i]];
                result.add(values);
            }
        }
        return new DataSetX(left.session, new RowMeta(out), result);
    }

    private static int[] indexes(RowMeta meta, List<String> names) {
        int[] idx = new int[names.size()];
        for (int i = 0; i < idx.length; i++) idx[i] = meta.getFieldIndex(names.get(i), true);
        return idx;
    }
}
