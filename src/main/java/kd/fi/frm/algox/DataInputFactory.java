/*
 * Builds AlgoX inputs that read one entity's business data, with one ORM query for each date
 * segment from the range holder. The constructor picks at most one large IN condition that appears
 * in every segment. It removes that condition from each segment's filters and keeps its property
 * and values in bigFilter. createQueryBizDataInput then adds that property to the select list
 * under the alias ori_ai_bigfield and turns the column into text keys. createQueryBigDataInput
 * supplies the distinct condition values as a one-column in-memory input for the caller to join
 * on. Both sides go through toKey, so a queried 10.00 meets a condition value 10 as the key "10".
 */
package kd.fi.frm.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * AlgoX 取数输入工厂。
 * <ul>
 * <li>业务数据输入：每个日期段一个 ORM 查询输入（实体、select 串、该段过滤条件）；</li>
 * <li>有大字段条件时，从各段条件中去掉它，业务数据多查一列 ori_ai_bigfield（该属性的值），
 * 大字段条件的值（去重）作为单独的内存输入，由调用方按 ori_ai_bigfield 关联。</li>
 * </ul>
 * ori_ai_bigfield 两侧统一为文本键（数值去掉末尾 0 的文本），保证关联时类型一致。
 */
public class DataInputFactory {

    private static final Log logger = LogFactory.getLog(DataInputFactory.class);

    /**
     * Alias of the join column on both the query side and the in-memory side; isColumnName treats
     * it as taken, so a condition on a property with this name is never chosen.
     */
    public static final String BIG_FIELD = "ori_ai_bigfield";

    private final DataRangeHolder holder;
    /**
     * Stays null when no common large condition exists; segments then keep all their filters and
     * no value input is produced.
     */
    private BigFilter bigFilter;
    /** 去掉大字段条件后的各段过滤条件 */
    private final List<QFilter[]> rangeFilters = new ArrayList<>();

    /**
     * All filter analysis runs here, so the holder must already return its split filters and
     * select string when the factory is built.
     */
    public DataInputFactory(DataRangeHolder holder) {
        this.holder = holder;
        init();
    }

    private void init() {
        List<QFilter[]> splitFilters = holder.getSplitFilters();
        // No segments still means one query: a single empty filter array gives one unfiltered
        // input and keeps splitFilters.get(0) valid in findCommonBigFilter.
        if (splitFilters.isEmpty()) {
            splitFilters = new ArrayList<>(1);
            splitFilters.add(new QFilter[0]);
        }
        QFilter big = findCommonBigFilter(splitFilters);
        if (big != null) {
            bigFilter = new BigFilter(big.getProperty(), (Collection<?>) big.getValue());
            logger.info("AlgoX取数：大字段条件单独查询后关联，{}", bigFilter);
        }
        for (QFilter[] filters : splitFilters) {
            List<QFilter> list = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    // Removal uses sameFilter rather than identity, so equal copies of the chosen
                    // condition in other segments are dropped too; null entries are dropped as
                    // well.
                    if (f == null || (big != null && sameFilter(big, f))) {
                        continue;
                    }
                    list.add(f);
                }
            }
            // One entry per segment in the same order, so the input array length equals the
            // segment count.
            rangeFilters.add(list.toArray(new QFilter[0]));
        }
    }

    /**
     * 各段都含有的、值最多的大 in 条件；其属性不能与查询结果的列名重名（关联后按属性名去列）。
     */
    private QFilter findCommonBigFilter(List<QFilter[]> splitFilters) {
        // Candidates come only from the first segment; a null first segment means no candidate.
        QFilter[] first = splitFilters.get(0);
        if (first == null) {
            return null;
        }
        QFilter best = null;
        for (QFilter f : first) {
            if (!BigFilter.isBig(f) || isColumnName(f.getProperty())) {
                continue;
            }
            boolean inAll = true;
            // The loop also visits the first segment, which matches its own filter by identity;
            // any null segment makes every candidate fail.
            for (QFilter[] other : splitFilters) {
                boolean found = false;
                if (other != null) {
                    for (QFilter o : other) {
                        if (o != null && sameFilter(f, o)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    inAll = false;
                    break;
                }
            }
            // The strict comparison keeps the earlier candidate on a tie. Example: if org IN (3
            // values) and account IN (50 values) are both in every segment, account is chosen.
            if (inAll && (best == null
                    || ((Collection<?>) f.getValue()).size() > ((Collection<?>) best.getValue()).size())) {
                best = f;
            }
        }
        return best;
    }

    private boolean isColumnName(String prop) {
        if (BIG_FIELD.equalsIgnoreCase(prop)) {
            return true;
        }
        String select = holder.getSelectString();
        if (select == null) {
            return false;
        }
        // Each select item's column name is its last whitespace-separated token, so "org.number
        // orgnum" gives orgnum and "amount" gives amount; matching ignores case.
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String column = parts[parts.length - 1];
            if (column.equalsIgnoreCase(prop)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameFilter(QFilter a, QFilter b) {
        // Equal when identical, or when property, operator and value match and b has no nested
        // filters; only b's nests are checked.
        return a == b || (a.getProperty().equals(b.getProperty()) && a.getCP().equals(b.getCP())
                && b.getNests(false).isEmpty() && a.getValue().equals(b.getValue()));
    }

    /**
     * 业务数据输入：每个日期段一个输入。有大字段条件时多一列 ori_ai_bigfield。
     */
    public Input[] createQueryBizDataInput() {
        String algoKey = getClass().getName() + "." + holder.getEntityKey();
        String select = holder.getSelectString();
        Input[] inputs = new Input[rangeFilters.size()];
        for (int i = 0; i < inputs.length; i++) {
            if (bigFilter == null) {
                inputs[i] = new OrmInput(algoKey, holder.getEntityKey(), select, rangeFilters.get(i));
            } else {
                // Example: select "billno,amount" with big property customer becomes
                // "billno,amount,customer ori_ai_bigfield".
                String bigSelect = select + "," + bigFilter.getBigProp() + " " + BIG_FIELD;
                inputs[i] = new BigFieldKeyInput(new OrmInput(algoKey, holder.getEntityKey(), bigSelect, rangeFilters.get(i)));
            }
        }
        return inputs;
    }

    /**
     * 大字段条件值输入：单列 ori_ai_bigfield，值去重；无大字段条件时为空数组。可重复调用。
     */
    public Input[] createQueryBigDataInput() {
        if (bigFilter == null) {
            return new Input[0];
        }
        // Keyed by toKey, so values 1 and 1.0 collapse into one row "1"; the linked map keeps
        // first-seen order, and null keys are skipped.
        Map<Object, Object[]> distinct = new LinkedHashMap<>();
        for (Object value : bigFilter.getValues()) {
            Object key = toKey(value);
            if (key != null) {
                distinct.putIfAbsent(key, new Object[]{key});
            }
        }
        // The column is typed as text to match the converted key column produced by
        // BigFieldKeyInput.
        RowMeta meta = new RowMeta(new Field[]{new Field(BIG_FIELD, DataType.StringType)});
        return new Input[]{new CollectionInput(meta, distinct.values())};
    }

    public BigFilter getBigFilter() {
        return bigFilter;
    }

    /** 关联键：数值统一为去掉末尾 0 的文本，其他取文本 */
    static String toKey(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // The number's text is parsed, and zero always gives "0" whatever its scale. Examples:
            // 100 gives "100" because toPlainString undoes the 1E+2 form, and 12.50 gives "12.5".
            BigDecimal d = new BigDecimal(value.toString());
            return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        // Non-numbers are keyed by their trimmed text, so " A01" and "A01" meet.
        return value.toString().trim();
    }

    /**
     * 把查询结果的 ori_ai_bigfield 列转换为关联键文本。
     */
    private static class BigFieldKeyInput implements Input {
        private final Input delegate;

        BigFieldKeyInput(Input delegate) {
            this.delegate = delegate;
        }

        @Override
        public DataSet createDataSet() {
            // The whole delegate result is read into memory, because every row's key column must
            // be rewritten before the caller joins on it.
            DataSet ds = delegate.createDataSet();
            try {
                RowMeta meta = ds.getRowMeta();
                int idx = meta.getFieldIndex(BIG_FIELD);
                Field[] fields = meta.getFields();
                // The key column becomes a text field so its type matches the value input.
                fields[idx] = new Field(BIG_FIELD, DataType.StringType);
                List<Object[]> rows = new ArrayList<>();
                for (Object[] row : MemDataSet.readAll(ds)) {
                    // Each row is cloned before its key is replaced, so the rows read from the
                    // source are left unchanged.
                    Object[] copy = row.clone();
                    copy[idx] = toKey(copy[idx]);
                    rows.add(copy);
                }
                return new MemDataSet(new RowMeta(fields), rows);
            } finally {
                // The source data set is closed in every case, including when the conversion
                // throws.
                ds.close();
            }
        }

        @Override
        public String toString() {
            return "BigFieldKeyInput" + Arrays.toString(new Object[]{delegate});
        }
    }
}
