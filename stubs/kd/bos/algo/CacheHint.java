/* Stand-in for the host ERP platform (kd.bos): cache policy for DataSet.cache (the stand-in keeps cached sets in memory for the process lifetime). */
package kd.bos.algo;

public class CacheHint {
    private static final CacheHint DEFAULT = new CacheHint();

    public static CacheHint getDefault() {
        return DEFAULT;
    }
}
