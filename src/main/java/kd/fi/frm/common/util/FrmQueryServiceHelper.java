/*
 * Runs an ORM query with analysis logging. Null filters are stripped, and the equivalent OQL is
 * built for debug and FrmLogger output. QueryServiceHelper executes the query, an optional row
 * limit is applied in memory, and the resulting data set goes to FrmLogger before being returned.
 * Failures inside FrmLogger are swallowed, so logging never stops data fetching.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.FrmLogger;

/**
 * 带分析日志的查询：去掉空过滤条件后委托 QueryServiceHelper
 */
public class FrmQueryServiceHelper {

    private static final Log logger = LogFactory.getLog(FrmQueryServiceHelper.class);

    private FrmQueryServiceHelper() {
    }

    public static DataSet queryDataSet(FrmLogger frmLogger, String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBy) {
        // A top of -1 means no row limit.
        return queryDataSet(frmLogger, algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(FrmLogger frmLogger, String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBy, int top) {
        QFilter[] realFilters = removeNull(filters);
        // The OQL text is used only for logging; the query itself goes through QueryServiceHelper
        // with the same cleaned filters.
        String oql = TraceOQLUtil.buildOQL(entityName, null, selectFields, realFilters, orderBy, top);
        if (logger.isDebugEnabled()) {
            logger.debug(oql);
        }
        if (frmLogger != null) {
            try {
                frmLogger.log(oql);
            } catch (Throwable ignore) {
                // 日志不影响取数
            }
        }
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, realFilters, orderBy);
        // The limit is not passed to QueryServiceHelper, so the full result is fetched and then
        // cut here; a top of 0 or less keeps every row.
        if (top > 0) {
            ds = top(ds, top);
        }
        // Runs after truncation, so the logged data matches what the caller receives.
        if (frmLogger != null) {
            try {
                // 分析模式下打印数据（不消费 ds）
                frmLogger.logDataSet(entityName, ds);
            } catch (Throwable ignore) {
                // 日志不影响取数
            }
        }
        return ds;
    }

    /** 去掉数组中的 null */
    public static QFilter[] removeNull(QFilter[] filters) {
        // A null array gives an empty array, so callers always get a non-null filter array.
        if (filters == null) {
            return new QFilter[0];
        }
        List<QFilter> list = new ArrayList<>(filters.length);
        for (QFilter f : filters) {
            if (f != null) {
                list.add(f);
            }
        }
        return list.toArray(new QFilter[0]);
    }

    /** 取前 top 行 */
    private static DataSet top(DataSet ds, int top) {
        RowMeta meta = ds.getRowMeta();
        int cols = meta.getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        // Copies at most top rows into memory and closes the source in finally, even if reading
        // fails; e.g. a top of 2 on a five-row result keeps the first two rows in query order.
        try {
            while (ds.hasNext() && rows.size() < top) {
                Row row = ds.next();
                Object[] values = new Object[cols];
                for (int i = 0; i < cols; i++) {
                    values[i] = row.get(i);
                }
                rows.add(values);
            }
        } finally {
            ds.close();
        }
        return new MemDataSet(meta, rows);
    }
}
