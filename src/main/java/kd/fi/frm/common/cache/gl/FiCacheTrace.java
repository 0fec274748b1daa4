/*
 * Writes one info-level "[fi-cache]" diagnostic line per cache change and swallows any Throwable,
 * so a logging failure never reaches the caller.
 */
package kd.fi.frm.common.cache.gl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 缓存写入追踪日志
 */
public class FiCacheTrace {

    private static final Log logger = LogFactory.getLog(FiCacheTrace.class);

    private FiCacheTrace() {
    }

    public static void logChangeCache(int index, String stepTag, String detail) {
        try {
            // The step tag is appended directly after the index with no separator, so any spacing
            // has to come from the caller's tag.
            logger.info("[fi-cache] index=" + index + stepTag + " " + detail);
        } catch (Throwable ignore) {
            // 仅诊断日志
        }
    }
}
