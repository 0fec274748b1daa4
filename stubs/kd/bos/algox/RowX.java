/* Stand-in for the host ERP platform (kd.bos): a mutable AlgoX row (values by column index). */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.algo.impl.ValueUtils;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    /** 使用给定数组的副本。 */
    public RowX(Object[] values) {
        this.values = values.clone();
    }

    public int size() {
        return values.length;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return ValueUtils.toStr(values[index]);
    }

    public Long getLong(int index) {
        return ValueUtils.toLong(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return ValueUtils.toBigDecimal(values[index]);
    }

    public RowX copy() {
        return new RowX(values);
    }

    /** 值数组的副本。 */
    public Object[] values() {
        return values.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
