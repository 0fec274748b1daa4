/* Stand-in for the host ERP platform (kd.bos): single-pass row stream with algo operations (implemented by kd.bos.algo.impl.MemDataSet). */
package kd.bos.algo;

import java.util.Iterator;

/**
 * 单遍数据集：遍历（hasNext/next、iterator、for-each）会消费行；copy() 得到剩余行的独立副本且不影响原数据集；
 * isEmpty() 不消费；groupBy/join/union/select/addNullField/updateField/cache 消费原数据集并返回新结果。
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    GroupbyDataSet groupBy(String[] keys);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    DataSet union(DataSet other);

    DataSet select(String[] fields);

    DataSet addNullField(String name);

    DataSet updateField(String name, String expr);

    CachedDataSet cache(CacheHint hint);
}
