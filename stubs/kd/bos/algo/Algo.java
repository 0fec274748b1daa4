/* Stand-in for the host ERP platform (kd.bos): algo context — DataSet builders and the cache lookup. */
package kd.bos.algo;

public class Algo {
    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    /** 按 id 重新打开 DataSet.cache 缓存的数据；不存在时抛 IllegalArgumentException。 */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.lookup(cacheId);
    }

    @Override
    public String toString() {
        return "Algo[" + name + "]";
    }
}
