/*
 * Handles in-conditions that carry many values. isBig picks only top-level, non-nested in-filters
 * whose value collection exceeds BIG_SIZE. getNormalQFilter replaces each such filter that also
 * exceeds CHUNK_SIZE with an OR of smaller in-filters on the same property. A BigFilter instance
 * holds one property name and a private copy of its values.
 */
package kd.fi.frm.algox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 大字段条件：值个数很多的 in 条件（核算维度ID集合、单据ID集合等）。
 * <ul>
 * <li>普通查询：{@link #getNormalQFilter(QFilter[])} 把大 in 条件拆成多个以 OR 连接的小 in 条件，含义不变；</li>
 * <li>AlgoX 查询：DataInputFactory 把大 in 条件从查询条件中取出，值单独作为输入，再按 ori_ai_bigfield 关联。</li>
 * </ul>
 */
public class BigFilter {

    /** in 条件值个数超过该值视为大字段条件 */
    public static final int BIG_SIZE = Integer.getInteger("prop.fi.frm.algox.bigfilter.size", 1000);

    /** 普通查询拆分 in 条件时每段的值个数 */
    public static final int CHUNK_SIZE = Integer.getInteger("prop.fi.frm.bigfilter.chunk", 1000);

    private final String bigProp;
    private final List<Object> values;

    public BigFilter(String bigProp, Collection<?> values) {
        this.bigProp = bigProp;
        // The values are copied, so later changes to the caller's collection do not reach this
        // filter; null becomes an empty list.
        this.values = values == null ? new ArrayList<>(0) : new ArrayList<>(values);
    }

    /** 大 in 条件的属性（关联后需要去掉的列名） */
    public Object getBigProp() {
        return bigProp;
    }

    /** 大 in 条件的值 */
    public List<Object> getValues() {
        // Callers get a read-only view backed by the internal copy.
        return Collections.unmodifiableList(values);
    }

    /**
     * 是否为可单独取出的大 in 条件：顶层 in 条件、无嵌套、值为集合且个数超过 {@link #BIG_SIZE}。
     */
    static boolean isBig(QFilter filter) {
        // Expression values, non-"in" comparisons, filters without a property and filters with
        // nested conditions are never treated as big, so split, which rebuilds a filter from
        // property and values only, cannot drop nested conditions.
        if (filter == null || filter.isExpressValue() || !"in".equals(filter.getCP())
                || filter.getProperty() == null || !filter.getNests(false).isEmpty()) {
            return false;
        }
        Object value = filter.getValue();
        return value instanceof Collection && ((Collection<?>) value).size() > BIG_SIZE;
    }

    /**
     * 普通（非 AlgoX）查询的过滤条件：去掉空元素，值很多的 in 条件拆为 OR 连接的多段 in 条件，含义不变。
     */
    public static QFilter[] getNormalQFilter(QFilter[] filters) {
        if (filters == null) {
            return new QFilter[0];
        }
        List<QFilter> list = new ArrayList<>(filters.length);
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            // A filter is split only when it is big and larger than CHUNK_SIZE; all other non-null
            // filters pass through unchanged and in their original order.
            list.add(isBig(filter) && ((Collection<?>) filter.getValue()).size() > CHUNK_SIZE ? split(filter) : filter);
        }
        return list.toArray(new QFilter[0]);
    }

    /**
     * Cuts the values into CHUNK_SIZE pieces in their original order and ORs each later piece onto
     * the first filter; e.g. 2500 values with chunk 1000 give p in (1..1000) or p in (1001..2000)
     * or p in (2001..2500).
     */
    private static QFilter split(QFilter filter) {
        List<Object> values = new ArrayList<>((Collection<?>) filter.getValue());
        QFilter result = null;
        for (int from = 0; from < values.size(); from += CHUNK_SIZE) {
            List<Object> chunk = new ArrayList<>(values.subList(from, Math.min(values.size(), from + CHUNK_SIZE)));
            QFilter part = new QFilter(filter.getProperty(), "in", chunk);
            if (result == null) {
                result = part;
            } else {
                result.or(part);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "BigFilter[" + bigProp + " in (" + values.size() + " values)]";
    }
}
