/* Stand-in for the host ERP platform (kd.bos): user function of DataSetX.groupBy(..).reduceGroup(..) — gets the rows of one group, emits result rows. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * 分组归约函数。reduce 每组调用一次：values 为该组的行（RowX 为副本，可修改），
 * 通过 coll.collect(row) 输出结果行，每行宽度须等于结果 RowMeta 的列数。
 */
public abstract class GroupReduceFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> values, Collector coll);

    /** 结果行的 RowMeta；返回 null（默认）表示与输入 RowMeta 相同。 */
    public RowMeta getResultRowMeta() {
        return null;
    }
}
