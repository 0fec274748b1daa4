/* Stand-in for the host ERP platform (kd.bos): join builder of DataSet.join/leftJoin (on keys, select columns from either side, finish). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.ValueUtils;

public class JoinDataSet {
    private final RowMeta leftMeta;
    private final List<Object[]> leftRows;
    private final RowMeta rightMeta;
    private final List<Object[]> rightRows;
    private final JoinType type;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private String[] selectFields;

    /** 由 DataSet.join 调用；两侧的行已取出。 */
    public JoinDataSet(RowMeta leftMeta, List<Object[]> leftRows, RowMeta rightMeta, List<Object[]> rightRows, JoinType type) {
        this.leftMeta = leftMeta;
        this.leftRows = leftRows;
        this.rightMeta = rightMeta;
        this.rightRows = rightRows;
        this.type = type == null ? JoinType.INNER : type;
    }

    /** 关联条件 left.leftField = right.rightField，可多次调用（多列关联）。 */
    public JoinDataSet on(String leftField, String rightField) {
        leftMeta.getFieldIndex(leftField, true);
        rightMeta.getFieldIndex(rightField, true);
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /** 输出列（不带前缀的列名，先在左侧找，再在右侧找）。 */
    public JoinDataSet select(String[] fields) {
        this.selectFields = fields.clone();
        return this;
    }

    public DataSet finish() {
        if (leftKeys.isEmpty()) throw new IllegalStateException("join without on(..)");
        // 输出列: 每列来自左侧(side 0)或右侧(side 1)
        List<String> names = new ArrayList<>();
        if (selectFields != null) {
            for (String f : selectFields) names.add(f.trim());
        } else {
            Set<String> all = new LinkedHashSet<>();
            for (String n : leftMeta.getFieldNames()) all.add(n);
            for (String n : rightMeta.getFieldNames()) all.add(n);
            names.addAll(all);
        }
        int n = names.size();
        int[] side = new int[n];
        int[] idx = new int[n];
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            String name = names.get(i);
            int li = leftMeta.getFieldIndex(name);
            if (li >= 0) {
                side[i] = 0;
                idx[i] = li;
                fields[i] = new Field(name, leftMeta.getField(li).getDataType());
            } else {
                int ri = rightMeta.getFieldIndex(name, true);
                side[i] = 1;
                idx[i] = ri;
                fields[i] = new Field(name, rightMeta.getField(ri).getDataType());
            }
        }
        int[] lk = new int[leftKeys.size()];
        int[] rk = new int[rightKeys.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = leftMeta.getFieldIndex(leftKeys.get(i), true);
            rk[i] = rightMeta.getFieldIndex(rightKeys.get(i), true);
        }
        Map<List<Object>, List<Integer>> rightIndex = new HashMap<>();
        for (int r = 0; r < rightRows.size(); r++) {
            List<Object> key = ValueUtils.joinKey(rightRows.get(r), rk);
            if (key != null) rightIndex.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        boolean[] rightMatched = new boolean[rightRows.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] left : leftRows) {
            List<Object> key = ValueUtils.joinKey(left, lk);
            List<Integer> matches = key == null ? null : rightIndex.get(key);
            if (matches != null && !matches.isEmpty()) {
                for (int r : matches) {
                    rightMatched[r] = true;
                    out.add(combine(left, rightRows.get(r), side, idx));
                }
            } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                out.add(combine(left, null, side, idx));
            }
        }
        if (type == JoinType.FULL) {
            for (int r = 0; r < rightRows.size(); r++) {
                if (!rightMatched[r]) out.add(combine(null, rightRows.get(r), side, idx));
            }
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private static Object[] combine(Object[] left, Object[] right, int[] side, int[] idx) {
        Object[] row = new Object[side.length];
        for (int i = 0; i < side.length; i++) {
            Object[] src = side[i] == 0 ? left : right;
            row[i] = src == null ? null : src[idx[i]];
        }
        return row;
    }
}
