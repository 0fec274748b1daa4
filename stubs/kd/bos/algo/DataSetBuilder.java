/* Stand-in for the host ERP platform (kd.bos): collects rows into an in-memory DataSet. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** 追加一行（复制数组）。 */
    public synchronized DataSetBuilder append(Object[] row) {
        Object[] values = new Object[meta.getFieldCount()];
        if (row != null) System.arraycopy(row, 0, values, 0, Math.min(row.length, values.length));
        rows.add(values);
        return this;
    }

    public synchronized DataSet build() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }
}
