/* Stand-in for the host ERP platform (kd.bos): an AlgoX job session; operations run eagerly in-process, commit publishes the registered outputs. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {
    private final String name;
    private final String description;
    private final Map<String, Object[]> pending = new ConcurrentHashMap<>();
    private final Map<String, Object[]> committed = new ConcurrentHashMap<>();

    JobSession(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /** 读取各输入（Input.createDataSet()）的全部行，依次合并为一个 DataSetX（列以第一个输入为准）。 */
    public DataSetX fromInput(Input... inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("fromInput: no input");
        }
        RowMeta meta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            DataSet ds = input.createDataSet();
            try {
                if (meta == null) {
                    meta = ds.getRowMeta();
                } else if (ds.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                    throw new IllegalArgumentException("fromInput: inputs differ in columns " + meta + " / " + ds.getRowMeta());
                }
                rows.addAll(MemDataSet.readAll(ds));
            } finally {
                ds.close();
            }
        }
        return new DataSetX(this, meta, rows);
    }

    void registerOutput(DataSetOutput out, List<Object[]> rows, RowMeta meta) {
        pending.put(out.getId(), new Object[]{meta, rows});
    }

    /** 提交作业。Stand-in 的运算已在调用链中完成，这里只发布已登记的输出。 */
    public void commit(int timeout, TimeUnit unit) {
        committed.putAll(pending);
        pending.clear();
    }

    /** 读取 commit 后的输出；每次调用得到新的数据集。 */
    @SuppressWarnings("unchecked")
    public DataSet readDataSet(String outputId) {
        Object[] out = committed.get(outputId);
        if (out == null) {
            throw new IllegalStateException("AlgoX output " + outputId + " not committed in session " + name);
        }
        return new MemDataSet((RowMeta) out[0], (List<Object[]>) out[1]);
    }

    /** 关闭会话，释放已登记和已提交的输出。 */
    public void close() {
        pending.clear();
        committed.clear();
    }

    @Override
    public String toString() {
        return "JobSession[" + name + ", " + description + "]";
    }
}
