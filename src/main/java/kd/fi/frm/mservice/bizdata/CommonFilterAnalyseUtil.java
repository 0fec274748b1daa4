/*
 * Rewrites a filter expression by replacing four bracketed functions (leafid, leaf, getbasedataid,
 * getbasedata) with literal value lists read from the database. dealLeafFormular checks for each
 * function's marker in that fixed order, hands the whole expression to the matching private
 * rewriter, and logs the text before and after. Each rewriter pulls out the distinct argument
 * strings between the function name and the next "]", splits them on commas, treats the first
 * token as the entity to query, and splices a comma-joined result back in place of the call. When
 * nothing matches, a placeholder value is inserted instead of an empty string.
 */
package kd.fi.frm.mservice.bizdata;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.util.ReconciliationUtil;

public class CommonFilterAnalyseUtil {

	/**
	 * Used only by dealLeafFormular, which logs one info message per function type it rewrites.
	 */
	private static final Log logger = LogFactory.getLog(CommonFilterAnalyseUtil.class);
    /**
     * 解析表达式中的leafid、leaf、getbasedataid、getbasedata函数
     */
    protected static String dealLeafFormular(BizDataSourceConfig cfg, String expr, String entityKey) {
        // A null expression fails every check and is returned as null; an expression without any
        // marker comes back unchanged.
        if (expr != null && expr.indexOf("leafid[") > -1) {
            StringBuilder logMsg = new StringBuilder();
            String msg = ResManager.loadKDString("1.对账取数规则处理leafid函数:查询实体("/*dev-ignore*/, "BizDataService_9", "fi-frm-mservice", new Object[0]);
            // The message is started before the rewrite so it captures the original text.
            // cfg.getType() is dereferenced here, so cfg and its type must be non-null whenever a
            // marker is present.
            logMsg.append(msg).append(entityKey).append(ResManager.loadKDString("，取值类型："/*dev-ignore*/, "BizDataService_5", "fi-frm-mservice", new Object[0])).append(cfg.getType().getName()).append(ResManager.loadKDString("，取数规则分录ID："/*dev-ignore*/, "BizDataService_7", "fi-frm-mservice", new Object[0])).append(cfg.getRuleEntryId()).append(")\r\n").append(ResManager.loadKDString("，处理前表达式为："/*dev-ignore*/, "BizDataService_10", "fi-frm-mservice", new Object[0])).append(expr);
            // Reassigning expr means the later checks see the already rewritten text.
            expr = dealAllLeafIdFilter(expr);
            logMsg.append(ResManager.loadKDString("，处理后表达式为："/*dev-ignore*/, "BizDataService_11", "fi-frm-mservice", new Object[0])).append(expr);
            logger.info(logMsg.toString());
        }

        // "leafid[" does not contain "leaf[", so this check is not triggered by leafid calls.
        if (expr != null && expr.indexOf("leaf[") > -1) {
            StringBuilder logMsg = new StringBuilder();
            String msg = ResManager.loadKDString("2.对账取数规则处理leaf函数:查询实体("/*dev-ignore*/, "BizDataService_12", "fi-frm-mservice", new Object[0]);
            logMsg.append(msg).append(entityKey).append(ResManager.loadKDString("，取值类型："/*dev-ignore*/, "BizDataService_5", "fi-frm-mservice", new Object[0])).append(cfg.getType().getName()).append(ResManager.loadKDString("，取数规则分录ID："/*dev-ignore*/, "BizDataService_7", "fi-frm-mservice", new Object[0])).append(cfg.getRuleEntryId()).append(")\r\n").append(ResManager.loadKDString("，处理前表达式为："/*dev-ignore*/, "BizDataService_10", "fi-frm-mservice", new Object[0])).append(expr);
            expr = dealAllLeafFilter(expr);
            logMsg.append(ResManager.loadKDString("，处理后表达式为："/*dev-ignore*/, "BizDataService_11", "fi-frm-mservice", new Object[0])).append(expr);

            logger.info(logMsg.toString());
        }

        // "getbasedataid[" does not contain "getbasedata[", so the two checks below are
        // independent of each other.
        if (expr != null && expr.indexOf("getbasedataid[") > -1) {
            StringBuilder logMsg = new StringBuilder();
            String msg = ResManager.loadKDString("3.对账取数规则处理getBaseDataId函数:查询实体("/*dev-ignore*/, "BizDataService_18", "fi-frm-mservice", new Object[0]);
            logMsg.append(msg).append(entityKey).append(ResManager.loadKDString("，取值类型："/*dev-ignore*/, "BizDataService_5", "fi-frm-mservice", new Object[0])).append(cfg.getType().getName()).append(ResManager.loadKDString("，取数规则分录ID："/*dev-ignore*/, "BizDataService_7", "fi-frm-mservice", new Object[0])).append(cfg.getRuleEntryId()).append(")\r\n").append(ResManager.loadKDString("，处理前表达式为："/*dev-ignore*/, "BizDataService_10", "fi-frm-mservice", new Object[0])).append(expr);
            expr = dealBaseDataIdFilter(expr);
            logMsg.append(ResManager.loadKDString("，处理后表达式为："/*dev-ignore*/, "BizDataService_11", "fi-frm-mservice", new Object[0])).append(expr);

            logger.info(logMsg.toString());
        }

        if (expr != null && expr.indexOf("getbasedata[") > -1) {
            StringBuilder logMsg = new StringBuilder();
            String msg = ResManager.loadKDString("4.对账取数规则处理getBaseData函数:查询实体("/*dev-ignore*/, "BizDataService_19", "fi-frm-mservice", new Object[0]);
            logMsg.append(msg).append(entityKey).append(ResManager.loadKDString("，取值类型："/*dev-ignore*/, "BizDataService_5", "fi-frm-mservice", new Object[0])).append(cfg.getType().getName()).append(ResManager.loadKDString("，取数规则分录ID："/*dev-ignore*/, "BizDataService_7", "fi-frm-mservice", new Object[0])).append(cfg.getRuleEntryId()).append(")\r\n").append(ResManager.loadKDString("，处理前表达式为："/*dev-ignore*/, "BizDataService_10", "fi-frm-mservice", new Object[0])).append(expr);
            expr = dealBaseDataFilter(expr);
            logMsg.append(ResManager.loadKDString("，处理后表达式为："/*dev-ignore*/, "BizDataService_11", "fi-frm-mservice", new Object[0])).append(expr);

            logger.info(logMsg.toString());
        }

        // The result may still contain a function whose argument the regex could not capture, for
        // example an empty "leaf[]".
        return expr;
    }

    /**
     * 处理表达式中的所有leaf函数，替换为叶子节点编码
     */
    private static String dealAllLeafFilter(String expression) {
        // The lazy group stops at the first "]", so an argument cannot itself contain a closing
        // bracket. Because the result is a Set, identical calls are resolved once, and
        // String.replace then substitutes every occurrence.
        Set<String> paramSet = ReconciliationUtil.resolveExpression(expression, "(?<=leaf\\[)(.+?)(?=\\])");
        Iterator<String> iter = paramSet.iterator();
        while (iter != null && iter.hasNext()) {
            String resolveExres = iter.next();
            // Argument layout is entity key first, then the node numbers. For example,
            // leaf[myentity,'A01','A02'] gives childs = [myentity, 'A01', 'A02'].
            String[] childs = StringUtils.split(resolveExres, ",");
            Set<String> numbers = new HashSet<>(childs.length - 1);
            for (int i = 1; i < childs.length; i++) {
                // Quotes are stripped before trimming, so " 'A01'" ends up as A01 in the number
                // set.
                if (childs[i].contains("'")) {
                    childs[i] = childs[i].replaceAll("'", "");
                }
                numbers.add(childs[i].trim());
            }
            QFilter filter = new QFilter("number", "in", numbers);
            if (childs[0].contains("'")) {
                childs[0] = childs[0].replaceAll("'", "");
            }
            // Returns the primary keys of the entity rows whose number is in the set. These are
            // the parent nodes whose leaves are wanted.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(childs[0], new QFilter[] {filter}, null, -1);
            Set<Long> parentIds = new HashSet<>(ids.size());
            for (Object id : ids) {
                // Keys are converted through their text form, so they must be numeric strings.
                parentIds.add(Long.parseLong(id.toString()));
            }
            // getLeafs maps each parent id to its leaf ids. The sets are merged, so a leaf shared
            // by two parents appears once.
            Map<Long, Set<Long>> leafIds = ReconciliationUtil.getLeafs(childs[0], parentIds);
            Set<Long> allLeafIds = new HashSet<>();
            for (Set<Long> leaf : leafIds.values()) {
                allLeafIds.addAll(leaf);
            }
            // Leaf ids are turned back into numbers because this function substitutes codes, not
            // ids.
            DataSet ds = QueryServiceHelper.queryDataSet(CommonFilterAnalyseUtil.class.getSimpleName(), childs[0], "number", new QFilter[] {new QFilter("id","in",allLeafIds)}, null);
            try {
                Row row = null;
                StringBuilder sbRet = new StringBuilder();
                while (ds.hasNext()) {
                    row = ds.next();
                    // Each number is quoted and followed by a comma, for example 'A0101','A0102',
                    // and the trailing comma is removed below.
                    sbRet.append('\'').append(row.getString("number")).append('\'').append(',');
                }
                if (sbRet.length() > 0) {
                    sbRet.deleteCharAt(sbRet.length() - 1);
                }else{
                    // 找不到的给一个默认值，避免返回空串，查出多余数据
                    sbRet.append("'0_0'");
                }
                // If the call was written inside quotes, such as 'leaf[...]', the quotes are
                // replaced too, so the list is not wrapped in a second pair. Only one form is
                // replaced per argument: if the quoted form is present, bare occurrences of the
                // same call stay as they are.
                if (expression.contains("'leaf[" + resolveExres + "]'")) {
                    expression = expression.replace("'leaf[" + resolveExres + "]'", sbRet.toString());
                } else {
                    expression = expression.replace("leaf[" + resolveExres + "]", sbRet.toString());
                }
            } finally {
                // The DataSet is closed even when reading a row throws.
                if (ds != null) {
                    ds.close();
                }
            }
        }
        return expression;
    }

    /**
     * 处理表达式中的所有leafid函数，替换为叶子节点id
     */
    private static String dealAllLeafIdFilter(String expression) {
        // Same argument layout as leaf, but the substitution is the leaf ids themselves, so no
        // second query for numbers is needed.
        Set<String> paramSet = ReconciliationUtil.resolveExpression(expression, "(?<=leafid\\[)(.+?)(?=\\])");
        Iterator<String> iter = paramSet.iterator();
        // Declared outside the loop but cleared at the end of each pass, so every call receives
        // only its own leaves.
        Set<Long> allLeafIds = new HashSet<>(10);
        while (iter != null && iter.hasNext()) {
            String resolveExres = iter.next();
            String[] childs = StringUtils.split(resolveExres, ",");
            Set<String> numbers = new HashSet<>(childs.length - 1);
            for (int i = 1; i < childs.length; i++) {
                if (childs[i].contains("'")) {
                    childs[i] = childs[i].replaceAll("'", "");
                }
                numbers.add(childs[i].trim());
            }
            QFilter filter = new QFilter("number", "in", numbers);
            if (childs[0].contains("'")) {
                childs[0] = childs[0].replaceAll("'", "");
            }
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(childs[0], new QFilter[] {filter}, null, -1);
            Set<Long> parentIds = new HashSet<>(ids.size());
            for (Object id : ids) {
                // Keys must be numeric strings here as well, otherwise Long.valueOf throws.
                parentIds.add(Long.valueOf(id.toString()));
            }
            Map<Long, Set<Long>> leafIds = ReconciliationUtil.getLeafs(childs[0], parentIds);
            for (Set<Long> leaf : leafIds.values()) {
                allLeafIds.addAll(leaf);
            }
            StringBuilder sbRet = new StringBuilder();
            // Ids are joined without quotes because they are numeric. For example, leaves 11 and
            // 12 give 11,12.
            for (Long id : allLeafIds) {
                sbRet.append(id).append(',');
            }
            if (sbRet.length() > 0) {
                sbRet.deleteCharAt(sbRet.length() - 1);
            }else{
                // 找不到的给一个默认id，避免返回空串，查出多余数据
                sbRet.append('0');
            }

            // Quoted calls are replaced together with their quotes, for example 'leafid[...]'
            // becomes 11,12.
            if (expression.contains("'leafid[" + resolveExres + "]'")) {
                expression = expression.replace("'leafid[" + resolveExres + "]'", sbRet.toString());
            } else {
                expression = expression.replace("leafid[" + resolveExres + "]", sbRet.toString());
            }
            // Clearing the set keeps leaves from one argument out of the next argument's list.
            allLeafIds.clear();
        }
        return expression;
    }

    /**
     * 处理表达式中的所有getbasedataid函数，替换为基础资料id
     */
    private static String dealBaseDataIdFilter(String expression) {
        Set<String> paramSet = ReconciliationUtil.resolveExpression(expression, "(?<=getbasedataid\\[)(.+?)(?=\\])");
        Iterator<String> iter = paramSet.iterator();
        while (iter != null && iter.hasNext()) {
            String resolveExres = iter.next();
            // Argument layout is entity key, field name, then values. For example,
            // getbasedataid[myentity,number,'A01','A02'] filters myentity on number in (A01, A02).
            // At least two tokens are required, otherwise childs[1] is out of range.
            String[] childs = StringUtils.split(resolveExres, ",");
            Set<String> numbers = new HashSet<>(childs.length - 1);
            // Values start at index 2 because index 1 holds the field name.
            for (int i = 2; i < childs.length; i++) {
                if (childs[i].contains("'")) {
                    childs[i] = childs[i].replaceAll("'", "");
                }
                numbers.add(childs[i].trim());
            }
            if (childs[1].contains("'")) {
                childs[1] = childs[1].replaceAll("'", "");
            }
            // The field name comes from the expression itself, so any field of the entity can be
            // matched, not just number.
            QFilter filter = new QFilter(childs[1], "in", numbers);
            if (childs[0].contains("'")) {
                childs[0] = childs[0].replaceAll("'", "");
            }
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(childs[0], new QFilter[] {filter}, null, -1);
            StringBuilder sbRet = new StringBuilder();
            // The matched primary keys are inserted directly, unquoted and without any leaf
            // expansion, for example 101,102.
            for (Object id : ids) {
                sbRet.append(id).append(',');
            }
            if (sbRet.length() > 0) {
                sbRet.deleteCharAt(sbRet.length() - 1);
            }else{
                // 找不到的给一个默认id，避免返回空串，查出多余数据
                sbRet.append("-1");
            }
            // Same quoted-or-bare replacement rule as in the other rewriters.
            if (expression.contains("'getbasedataid[" + resolveExres + "]'")) {
                expression = expression.replace("'getbasedataid[" + resolveExres + "]'", sbRet.toString());
            } else {
                expression = expression.replace("getbasedataid[" + resolveExres + "]", sbRet.toString());
            }
        }
        return expression;
    }

    /**
     * 处理表达式中的所有getbasedata函数，替换为基础资料指定字段的值
     */
    private static String dealBaseDataFilter(String expression) {
        Set<String> paramSet = ReconciliationUtil.resolveExpression(expression, "(?<=getbasedata\\[)(.+?)(?=\\])");
        Iterator<String> iter = paramSet.iterator();
        while (iter != null && iter.hasNext()) {
            String resolveExres = iter.next();
            // Same layout as getbasedataid, but the result is the quoted values of the named field
            // for the matching rows, not their ids.
            String[] childs = StringUtils.split(resolveExres, ",");
            Set<String> numbers = new HashSet<>(childs.length - 1);
            for (int i = 2; i < childs.length; i++) {
                if (childs[i].contains("'")) {
                    childs[i] = childs[i].replaceAll("'", "");
                }
                numbers.add(childs[i].trim());
            }
            if (childs[0].contains("'")) {
                childs[0] = childs[0].replaceAll("'", "");
            }
            if (childs[1].contains("'")) {
                childs[1] = childs[1].replaceAll("'", "");
            }
            QFilter filter = new QFilter(childs[1], "in", numbers);
            // The first query finds the matching ids. The second query reads the field by id, so
            // the output lists one value per matched row.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(childs[0], new QFilter[] {filter}, null, -1);
            // An empty id list gives an empty DataSet, which leads to the '0_0' fallback below.
            DataSet ds = QueryServiceHelper.queryDataSet(CommonFilterAnalyseUtil.class.getSimpleName(), childs[0], childs[1], new QFilter[] {new QFilter("id","in",ids)}, null);
            try {
                Row row = null;
                StringBuilder sbRet = new StringBuilder();
                while (ds.hasNext()) {
                    row = ds.next();
                    // For example, getbasedata[myentity,number,'A01'] yields 'A01' if such a row
                    // exists, in the order the DataSet returns rows.
                    sbRet.append('\'').append(row.getString(childs[1])).append('\'').append(',');
                }
                if (sbRet.length() > 0) {
                    sbRet.deleteCharAt(sbRet.length() - 1);
                }else{
                    // 找不到的给一个默认值，避免返回空串，查出多余数据
                    sbRet.append("'0_0'");
                }
                // Quoted calls such as 'getbasedata[...]' are replaced together with their quotes,
                // since each value is already quoted.
                if (expression.contains("'getbasedata[" + resolveExres + "]'")) {
                    expression = expression.replace("'getbasedata[" + resolveExres + "]'", sbRet.toString());
                } else {
                    expression = expression.replace("getbasedata[" + resolveExres + "]", sbRet.toString());
                }
            } finally {
                // Closed in finally, so the DataSet is released even if reading or replacing
                // fails.
                if (ds != null) {
                    ds.close();
                }
            }
        }
        return expression;
    }
}
