/*
 * A group reducer that turns each group of rows into one output row. The constructor builds the
 * output row meta once, leaving out the id column and retyping every sum field to BigDecimal, and
 * records for each output column its input position and whether it is summed. reduce copies the
 * first row of the group, adds up the summed columns with null counted as zero, and emits a single
 * row.
 */
package kd.fi.frm.algox;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 分组汇总：每组输出一行，金额列（sumFields）为组内 BigDecimal 合计（空值按 0），其余列取组内第一行。
 * 结果行结构为输入行结构去掉 id 列（调用方随后会 addNullField("id")）。
 */
public class SumGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    /** 结果列 → 输入列序号 */
    private final int[] sourceIndex;
    /** 结果列是否为汇总列 */
    private final boolean[] sumColumn;

    /**
     * Example: input fields id, org, amount, qty with sumFields {amount} give output org, amount
     * (BigDecimal), qty, sourceIndex [1, 2, 3] and sumColumn [false, true, false].
     */
    public SumGroupReduceFunction(RowMeta inputRowMeta, Set<String> sumFields) {
        Set<String> sums = sumFields == null ? new HashSet<>(0) : sumFields;
        Field[] fields = inputRowMeta.getFields();
        List<Field> resultFields = new ArrayList<>(fields.length);
        List<Integer> index = new ArrayList<>(fields.length);
        for (int i = 0; i < fields.length; i++) {
            // The id column is matched case-insensitively, while sum fields are matched by exact
            // name, so "Amount" does not sum a field named "amount".
            if ("id".equalsIgnoreCase(fields[i].getName())) {
                continue;
            }
            // 汇总列统一为 BigDecimal
            resultFields.add(sums.contains(fields[i].getName()) ? new Field(fields[i].getName(), DataType.BigDecimalType) : fields[i]);
            index.add(i);
        }
        this.resultRowMeta = new RowMeta(resultFields.toArray(new Field[0]));
        this.sourceIndex = new int[index.size()];
        this.sumColumn = new boolean[index.size()];
        for (int i = 0; i < sourceIndex.length; i++) {
            sourceIndex[i] = index.get(i);
            sumColumn[i] = sums.contains(resultFields.get(i).getName());
        }
    }

    /**
     * Non-summed columns come only from the first row of the group; a summed column is written
     * over with its total after the loop.
     */
    @Override
    public void reduce(Iterable<RowX> values, Collector coll) {
        RowX result = null;
        BigDecimal[] totals = new BigDecimal[sourceIndex.length];
        for (RowX row : values) {
            if (result == null) {
                result = new RowX(sourceIndex.length);
                for (int i = 0; i < sourceIndex.length; i++) {
                    result.set(i, row.get(sourceIndex[i]));
                }
            }
            for (int i = 0; i < sourceIndex.length; i++) {
                if (sumColumn[i]) {
                    BigDecimal v = row.getBigDecimal(sourceIndex[i]);
                    // A null value counts as zero, e.g. amounts 10, null, 5 give 15, and a group
                    // whose amounts are all null totals 0 rather than null.
                    totals[i] = totals[i] == null ? nvl(v) : totals[i].add(nvl(v));
                }
            }
        }
        // An empty group emits no row at all.
        if (result == null) {
            return;
        }
        for (int i = 0; i < sourceIndex.length; i++) {
            if (sumColumn[i]) {
                result.set(i, totals[i]);
            }
        }
        coll.collect(result);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
