/* Stand-in for the host ERP platform (kd.bos): the in-memory DataSet — rows plus RowMeta, read once through a cursor. */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    /** 取出数据集剩余的全部行（会消费该数据集）；任何 DataSet 实现都可用。 */
    public static List<Object[]> readAll(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return ((MemDataSet) ds).drain();
        }
        List<Object[]> list = new ArrayList<>();
        int cols = ds.getRowMeta().getFieldCount();
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] values = new Object[cols];
            for (int i = 0; i < cols; i++) values[i] = row.get(i);
            list.add(values);
        }
        return list;
    }

    private synchronized List<Object[]> drain() {
        List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }

    private synchronized List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    @Override
    public synchronized boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public synchronized Row next() {
        if (pos >= rows.size()) throw new NoSuchElementException();
        return new PersistedArrayRow(meta, rows.get(pos++), false);
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public synchronized void close() {
        pos = rows.size();
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, remaining());
    }

    @Override
    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(meta, drain(), keys);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(meta, drain(), right.getRowMeta(), readAll(right), type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public DataSet union(DataSet other) {
        if (other.getRowMeta().getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union: column count differs " + meta + " / " + other.getRowMeta());
        }
        List<Object[]> all = drain();
        all.addAll(readAll(other));
        return new MemDataSet(meta, all);
    }

    @Override
    public DataSet select(String[] fields) {
        int[] idx = new int[fields.length];
        Field[] out = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].trim();
            idx[i] = meta.getFieldIndex(name, true);
            out[i] = new Field(name, meta.getField(idx[i]).getDataType());
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : drain()) {
            Object[] values = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) values[i] = row[idx[i]];
            result.add(values);
        }
        return new MemDataSet(new RowMeta(out), result);
    }

    @Override
    public DataSet addNullField(String name) {
        if (meta.getFieldIndex(name) >= 0) {
            throw new IllegalArgumentException("addNullField: field already exists: " + name);
        }
        Field[] fields = meta.getFields();
        Field[] out = new Field[fields.length + 1];
        System.arraycopy(fields, 0, out, 0, fields.length);
        out[fields.length] = new Field(name, DataType.ObjectType);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : drain()) {
            Object[] values = new Object[out.length];
            System.arraycopy(row, 0, values, 0, Math.min(row.length, fields.length));
            result.add(values);
        }
        return new MemDataSet(new RowMeta(out), result);
    }

    /**
     * 用表达式更新列。Stand-in 只支持常量表达式（整数 → Long、小数 → BigDecimal、'文本'、null、true/false）
     * 以及单个列名（复制该列的值）。
     */
    @Override
    public DataSet updateField(String name, String expr) {
        int target = meta.getFieldIndex(name, true);
        String e = expr == null ? "null" : expr.trim();
        int srcCol = -1;
        Object constant = null;
        DataType type;
        if (e.equalsIgnoreCase("null")) {
            type = meta.getField(target).getDataType();
        } else if (e.equalsIgnoreCase("true") || e.equalsIgnoreCase("false")) {
            constant = Boolean.valueOf(e.toLowerCase());
            type = DataType.BooleanType;
        } else if (e.length() >= 2 && e.startsWith("'") && e.endsWith("'")) {
            constant = e.substring(1, e.length() - 1).replace("''", "'");
            type = DataType.StringType;
        } else if (e.matches("[-+]?\\d+")) {
            constant = Long.valueOf(e);
            type = DataType.LongType;
        } else if (e.matches("[-+]?\\d*\\.\\d+([eE][-+]?\\d+)?")) {
            constant = new BigDecimal(e);
            type = DataType.BigDecimalType;
        } else if (meta.getFieldIndex(e) >= 0) {
            srcCol = meta.getFieldIndex(e);
            type = meta.getField(srcCol).getDataType();
        } else {
            throw new UnsupportedOperationException("updateField: expression not supported by the stand-in: " + expr);
        }
        Field[] fields = meta.getFields();
        fields[target] = new Field(fields[target].getName(), type);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : drain()) {
            Object[] values = row.clone();
            values[target] = srcCol >= 0 ? row[srcCol] : constant;
            result.add(values);
        }
        return new MemDataSet(new RowMeta(fields), result);
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return new CachedDataSet(meta, drain());
    }

    @Override
    public String toString() {
        return "MemDataSet" + meta + " rows=" + rows.size() + " pos=" + pos;
    }
}
