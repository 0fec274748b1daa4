/* Stand-in for the host ERP platform (kd.bos): output sink of an AlgoX job, read back through JobSession.readDataSet(getId()). */
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
    private final String id = "algoxout_" + UUID.randomUUID().toString().replace("-", "");
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta meta) {
        this.rowMeta = meta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
