/*
 * Turns a rule entry's bill filter into one OQL text. Designer filter rows are converted row by
 * row and joined with AND to the free-form expression. Each row is read into a map through Jackson
 * field access, so several attribute names are accepted for the operator, value and logic. Rows
 * with no field, an unknown operator or a missing required value are skipped, and brackets are
 * balanced. A row's logic joins it to the next kept row. Values become literals by type: numbers
 * bare, booleans '1' or '0', dates as DATE('...'), con_ tokens bare and other text quoted.
 */
package kd.fi.frm.common.model.bizdata;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 取数规则分录的单据过滤条件（BizDataSourceConfig.getBillFilter()）。
 * <ul>
 * <li>filterCondition：设计器过滤条件（行：字段、比较符、值、括号、逻辑）；</li>
 * <li>expression：过滤公式（OQL 文本，如 "billstatus = 'C' and bizdate &lt;= con_enddata"）；
 * 编译（BizDataService.compile）之后改为 Base64 序列化的 QFilter，filterCondition 置空。</li>
 * </ul>
 * buildFullFormula 把两者合成一段 QFilter.of 能解析的 OQL 文本。
 * <p>
 * 过滤行的比较符支持运算符文本（= &lt;&gt; != &gt; &gt;= &lt; &lt;= in, not in, like, not like, is null, is not null）
 * 及名称形式（EQUAL、NOTEQUAL、GREATER、GREATEROREQUAL、LESS、LESSOREQUAL、IN、NOTIN、CONTAINS、NOTCONTAINS、
 * STARTSWITH、ENDSWITH、ISNULL、ISNOTNULL）；逻辑 "0"/"and" 为并且，"1"/"or" 为或者，连接本行与下一行。
 */
public class BillFilterCondition {

    private static final Log logger = LogFactory.getLog(BillFilterCondition.class);

    /** 公式里原样保留的系统变量（由 BizDataService 替换为期间值或日期参数） */
    private static final Pattern CON_TOKEN = Pattern.compile("con_[A-Za-z_]+");
    /**
     * Text of a four-digit year, month and day with optional hours, minutes and seconds; literal
     * wraps a match in DATE('...').
     */
    private static final Pattern DATE_TEXT = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}( \\d{1,2}:\\d{1,2}:\\d{1,2})?");

    /** 读取过滤行属性用（按字段读取，不依赖 getter） */
    private static final ObjectMapper ROW_READER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private String expression;
    private FilterCondition filterCondition;

    public BillFilterCondition() {
    }

    public BillFilterCondition(String expression, FilterCondition filterCondition) {
        this.expression = expression;
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    /**
     * 合成完整过滤公式：过滤条件行转成的 OQL 与 expression 以 AND 连接。
     * 没有过滤条件行时原样返回 expression（编译后即 Base64 的 QFilter）。
     */
    public String buildFullFormula(MainEntityType entityType) {
        String condition = buildConditionFormula(entityType);
        boolean hasExpr = expression != null && !expression.trim().isEmpty();
        // With no row condition the expression is returned unchanged, even if null or blank.
        // Example: rows giving billstatus = 'C' and expression bizdate <= con_enddata produce
        // (billstatus = 'C') AND (bizdate <= con_enddata).
        if (condition.isEmpty()) {
            return expression;
        }
        if (!hasExpr) {
            return condition;
        }
        // Both parts are bracketed so an OR inside either cannot bind across the AND.
        return "(" + condition + ") AND (" + expression.trim() + ")";
    }

    private String buildConditionFormula(MainEntityType entityType) {
        if (filterCondition == null) {
            return "";
        }
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int open = 0;
        String pendingLogic = null;
        for (SimpleFilterRow row : rows) {
            if (row == null || row.getFieldName() == null || row.getFieldName().trim().isEmpty()) {
                continue;
            }
            Map<String, Object> attrs = readRow(row);
            String field = row.getFieldName().trim();
            // Only the first dotted segment is checked, and a miss is only logged; the row is
            // still converted.
            if (entityType != null && entityType.findProperty(field.split("\\.")[0]) == null) {
                logger.info("bill filter field [" + field + "] not found on entity " + entityType.getName());
            }
            String cond = buildRowFormula(field, attrs);
            // A skipped row adds no brackets and leaves pendingLogic unchanged, so the previous
            // kept row's logic joins to the next kept row.
            if (cond == null) {
                continue;
            }
            // The joining word comes from the previous kept row, so the last row's logic is never
            // used.
            if (pendingLogic != null) {
                sb.append(' ').append(pendingLogic).append(' ');
            }
            int left = countBrackets(attrs.get("leftBracket"), '(');
            for (int i = 0; i < left; i++) {
                sb.append('(');
            }
            open += left;
            sb.append(cond);
            // Closing brackets are capped at the number open, so a stray ')' is never written, and
            // the loop after the rows closes whatever stays open. Example: row 1 with "((" and OR,
            // then row 2 with ")" gives ((A OR B) and then one more ')'.
            int right = Math.min(open, countBrackets(attrs.get("rightBracket"), ')'));
            for (int i = 0; i < right; i++) {
                sb.append(')');
            }
            open -= right;
            pendingLogic = toLogic(first(attrs, "logic", "logicOperator"));
        }
        for (; open > 0; open--) {
            sb.append(')');
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readRow(SimpleFilterRow row) {
        // Jackson reads the row's fields directly, private ones included, and with
        // FAIL_ON_EMPTY_BEANS off an empty row gives an empty map. A row that cannot be converted
        // also becomes an empty map, which buildRowFormula rejects, so that row is skipped.
        try {
            return ROW_READER.convertValue(row, Map.class);
        } catch (RuntimeException e) {
            return Collections.emptyMap();
        }
    }

    /**
     * Returns the first non-null attribute among the given names, so earlier names take
     * precedence.
     */
    private static Object first(Map<String, Object> attrs, String... names) {
        for (String name : names) {
            Object v = attrs.get(name);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static int countBrackets(Object text, char bracket) {
        if (text == null) {
            return 0;
        }
        int n = 0;
        // Counts every occurrence of the bracket character and ignores all other characters, so "(
        // (" counts 2.
        for (char c : String.valueOf(text).toCharArray()) {
            if (c == bracket) {
                n++;
            }
        }
        return n;
    }

    private static String toLogic(Object logic) {
        if (logic == null) {
            return "AND";
        }
        String l = String.valueOf(logic).trim().toLowerCase(Locale.ROOT);
        // Anything other than 1, or, or || after trimming and lower-casing, null included, means
        // AND.
        return "1".equals(l) || "or".equals(l) || "||".equals(l) ? "OR" : "AND";
    }

    /** 单行条件；无法识别的比较符返回 null（忽略该行） */
    private static String buildRowFormula(String field, Map<String, Object> attrs) {
        Object cp = first(attrs, "compareType", "compare", "operator", "cp");
        Object rawValue = first(attrs, "value", "values", "filterValue");
        List<Object> values = readValues(rawValue);
        // A value with no operator is treated as equality below.
        if (cp == null && values.isEmpty()) {
            // 只有字段没有比较符和值的行无法构成条件
            return null;
        }
        // Upper-cases the operator and drops underscores, so not_in becomes NOTIN and
        // greater_or_equal becomes GREATEROREQUAL; "not in" with a space matches the NOT IN case.
        String op = cp == null ? "=" : String.valueOf(cp).trim().toUpperCase(Locale.ROOT).replace("_", "");
        // 单值比较取整段文本，逗号只分隔 in 的多值
        Object single = values.isEmpty() ? null : rawValue instanceof String ? rawValue : values.get(0);
        switch (op) {
            case "=":
            case "==":
            case "EQUAL":
            case "EQ":
                // With no value, equality becomes IS NULL and inequality IS NOT NULL, while
                // ordering and LIKE operators drop the row.
                return single == null ? field + " IS NULL" : field + " = " + literal(single);
            case "<>":
            case "!=":
            case "NOTEQUAL":
            case "NE":
                return single == null ? field + " IS NOT NULL" : field + " <> " + literal(single);
            case ">":
            case "GREATER":
            case "GT":
                return single == null ? null : field + " > " + literal(single);
            case ">=":
            case "GREATEROREQUAL":
            case "GE":
                return single == null ? null : field + " >= " + literal(single);
            case "<":
            case "LESS":
            case "LT":
                return single == null ? null : field + " < " + literal(single);
            case "<=":
            case "LESSOREQUAL":
            case "LE":
                return single == null ? null : field + " <= " + literal(single);
            case "IN":
                // IN uses every value: a designer value "B,C" gives field IN ('B','C').
                return values.isEmpty() ? null : field + " IN (" + literals(values) + ")";
            case "NOT IN":
            case "NOTIN":
                return values.isEmpty() ? null : field + " NOT IN (" + literals(values) + ")";
            case "LIKE":
            case "CONTAINS":
                // CONTAINS wraps the text in % on both sides, STARTSWITH adds it only after and
                // ENDSWITH only before, unless the text already holds %.
                return single == null ? null : field + " LIKE " + likeLiteral(single, true, true);
            case "NOT LIKE":
            case "NOTLIKE":
            case "NOTCONTAINS":
                return single == null ? null : field + " NOT LIKE " + likeLiteral(single, true, true);
            case "STARTSWITH":
                return single == null ? null : field + " LIKE " + likeLiteral(single, false, true);
            case "ENDSWITH":
                return single == null ? null : field + " LIKE " + likeLiteral(single, true, false);
            case "IS NULL":
            case "ISNULL":
            case "EMPTY":
                return field + " IS NULL";
            case "IS NOT NULL":
            case "ISNOTNULL":
            case "NOTEMPTY":
                return field + " IS NOT NULL";
            default:
                // Unknown operators are logged and the row is dropped.
                logger.info("bill filter compare type [" + cp + "] not supported, row ignored: " + field);
                return null;
        }
    }

    /** 值可能是单值、集合/数组，或 {value: x} 形式的过滤值对象 */
    private static List<Object> readValues(Object raw) {
        List<Object> result = new ArrayList<>();
        if (raw == null) {
            return result;
        }
        if (raw instanceof Collection) {
            for (Object o : (Collection<?>) raw) {
                addValue(result, o);
            }
        } else if (raw instanceof Object[]) {
            for (Object o : (Object[]) raw) {
                addValue(result, o);
            }
        } else {
            addValue(result, raw);
        }
        return result;
    }

    private static void addValue(List<Object> result, Object o) {
        if (o instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) o;
            // Takes the value entry whenever that key exists, even if its value is null, and the
            // id entry otherwise; a null result adds nothing.
            Object v = m.containsKey("value") ? m.get("value") : m.get("id");
            if (v != null) {
                result.add(v);
            }
        } else if (o != null) {
            // Only strings are split, and only when a comma comes after the first character and no
            // '[' is present: "B,C" gives B and C, ",B" stays whole, and empty parts are dropped.
            String s = String.valueOf(o);
            // 设计器多值以逗号分隔存放（如 "B,C"）
            if (o instanceof String && s.indexOf(',') > 0 && !s.contains("[")) {
                for (String part : s.split(",")) {
                    if (!part.trim().isEmpty()) {
                        result.add(part.trim());
                    }
                }
            } else {
                result.add(o);
            }
        }
    }

    private static String literals(List<Object> values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(literal(v));
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v instanceof BigDecimal) {
            // toPlainString avoids exponent form, so 1E+3 prints as 1000.
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            // Booleans become the quoted texts '1' and '0'.
            return ((Boolean) v) ? "'1'" : "'0'";
        }
        if (v instanceof Date) {
            // Dates are formatted in the JVM default time zone to whole seconds.
            return "DATE('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "')";
        }
        String s = String.valueOf(v).trim();
        // The match is made on the trimmed text, and con_ tokens are left bare so they can be
        // replaced later.
        if (CON_TOKEN.matcher(s).matches()) {
            return s;
        }
        if (DATE_TEXT.matcher(s).matches()) {
            return "DATE('" + s + "')";
        }
        return quote(s);
    }

    private static String likeLiteral(Object v, boolean leading, boolean trailing) {
        String s = String.valueOf(v);
        // Text that already contains % is used as typed, and unlike literal it is not trimmed.
        if (!s.contains("%")) {
            s = (leading ? "%" : "") + s + (trailing ? "%" : "");
        }
        return quote(s);
    }

    private static String quote(String s) {
        // Single quotes are doubled, so it's becomes 'it''s'.
        return "'" + s.replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        return "BillFilterCondition{expression=" + expression + ", filterCondition=" + filterCondition + "}";
    }
}
