/*
 * Logs an OQL-like text of a query about to run, tagged with its rule entry id, without executing
 * anything. trace guards buildOQL, so a formatting failure becomes a warning and never reaches the
 * querying code.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;

/**
 * 取数 OQL 追踪：记录即将执行的查询（只记录，不执行）
 */
public class TraceOQLUtil {

    private static final Log logger = LogFactory.getLog(TraceOQLUtil.class);

    private TraceOQLUtil() {
    }

    public static void trace(String entityKey, BizDataSourceConfig cfg, String selectFields, QFilter[] filters,
                             String orderBy, int top) {
        try {
            logger.info(buildOQL(entityKey, cfg == null ? null : cfg.getRuleEntryId(), selectFields, filters, orderBy, top));
        } catch (Throwable e) {
            logger.warn("trace oql failed: " + e.getMessage());
        }
    }

    /**
     * For example, entity gl_voucher, rule entry 7, fields "id", filters [f1, null, f2], order
     * "id" and top 100 give "[frm-oql] ruleEntryId=7 : select top 100 id from gl_voucher where
     * (f1) and (f2) order by id". Here f1 and f2 stand for each filter's toString text. A top of 0
     * or less and a blank order are omitted.
     */
    static String buildOQL(String entityKey, Long ruleEntryId, String selectFields, QFilter[] filters,
                           String orderBy, int top) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("[frm-oql] ruleEntryId=").append(ruleEntryId).append(" : select ");
        if (top > 0) {
            sb.append("top ").append(top).append(' ');
        }
        sb.append(selectFields).append(" from ").append(entityKey);
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add("(" + filter + ")");
                }
            }
        }
        if (!conditions.isEmpty()) {
            sb.append(" where ").append(String.join(" and ", conditions));
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sb.append(" order by ").append(orderBy);
        }
        return sb.toString();
    }
}
