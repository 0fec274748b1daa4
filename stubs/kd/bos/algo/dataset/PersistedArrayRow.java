/* Stand-in for the host ERP platform (kd.bos): a detached row (values array + RowMeta), the Row class MemDataSet hands out. */
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.ValueUtils;

public class PersistedArrayRow implements Row, Serializable {
    private static final long serialVersionUID = 1L;

    private final RowMeta meta;
    private final Object[] values;

    public PersistedArrayRow(RowMeta meta, Object[] values, boolean b) {
        this.meta = meta;
        this.values = values;
    }

    private int index(String field) {
        return meta.getFieldIndex(field, true);
    }

    @Override
    public Object get(String field) {
        return values[index(field)];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public String getString(String field) {
        return ValueUtils.toStr(get(field));
    }

    @Override
    public Long getLong(String field) {
        return ValueUtils.toLong(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return ValueUtils.toBigDecimal(get(field));
    }

    @Override
    public Integer getInteger(String field) {
        return ValueUtils.toInteger(get(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
