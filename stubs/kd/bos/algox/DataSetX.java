/* Stand-in for the host ERP platform (kd.bos): an AlgoX data set, evaluated eagerly in-process (rows held in memory). */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    final JobSession session;
    final RowMeta meta;
    final List<Object[]> rows;

    DataSetX(JobSession session, RowMeta meta, List<Object[]> rows) {
        this.session = session;
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** 内连接，on(..) 后 select(左侧列, 右侧列) 得到结果。 */
    public JoinDataSetX join(DataSetX other) {
        return new JoinDataSetX(this, other);
    }

    public GroupbyDataSetX groupBy(String[] keys) {
        return new GroupbyDataSetX(this, keys);
    }

    /** 登记输出；commit 后可用 JobSession.readDataSet(out.getId()) 读取。 */
    public void output(DataSetOutput out) {
        session.registerOutput(out, new ArrayList<>(rows), meta);
    }
}
