/*
 * Turns reconciliation result models into algo rows and stores row lists as cached data sets,
 * returning the cache ID. Two fixed layouts are built once in static fields: a body layout with
 * one row per result model, and a header layout with one summary row per task. Both layouts end
 * with three amount columns per BizDataTypeEnum value, in declaration order. Callers convert with
 * viewModelConvertToBodyRow or viewModelConvertToHeaderRow, then pass the rows and the matching
 * RowMeta to cacheRowList. Values are written strictly by position, so any change to a layout must
 * be mirrored in the converter that fills it.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizResultDetailModel;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 对账结果视图：把对账结果模型转换为行（Row），并以算法缓存数据集的形式保存，返回缓存ID。
 * <p>
 * 表体行（body）：每个 BizResultModel 一行，列见 {@link #getReconBodyRowMeta()}；
 * 表头行（header）：每个任务一行统计信息，列见 {@link #getReconHeaderRowMeta()}。
 * 缓存ID可用 {@code Algo.getCacheDataSet(id)} 重新打开。
 */
public abstract class AbstarctReconciliationView {

    private static final Log logger = LogFactory.getLog(AbstarctReconciliationView.class);

    /** 金额列后缀：业务金额、总账金额、差额 */
    public static final String SUFFIX_BIZ = "bizamt";
    public static final String SUFFIX_GL = "glamt";
    public static final String SUFFIX_DIFF = "diff";

    /**
     * Built once at class load; the converters fill values by position against these layouts, so
     * the field order here and the fill order in the converters must agree.
     */
    private static final RowMeta BODY_ROW_META = buildBodyRowMeta();
    private static final RowMeta HEADER_ROW_META = buildHeaderRowMeta();

    /**
     * 表体列：appid, orgid, orgname, planid, plandetailid, accountids, currencyid, assiststr, bizassiststr,
     * rowassistid, ruleentryids, status, code，然后每个取值类型（init/periodstart/debit/credit/close）
     * 依次三列 &lt;type&gt;bizamt、&lt;type&gt;glamt、&lt;type&gt;diff。
     */
    private static RowMeta buildBodyRowMeta() {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("appid", DataType.StringType));
        fields.add(new Field("orgid", DataType.LongType));
        fields.add(new Field("orgname", DataType.StringType));
        fields.add(new Field("planid", DataType.LongType));
        fields.add(new Field("plandetailid", DataType.LongType));
        fields.add(new Field("accountids", DataType.StringType));
        fields.add(new Field("currencyid", DataType.LongType));
        fields.add(new Field("assiststr", DataType.StringType));
        fields.add(new Field("bizassiststr", DataType.StringType));
        fields.add(new Field("rowassistid", DataType.LongType));
        fields.add(new Field("ruleentryids", DataType.StringType));
        fields.add(new Field("status", DataType.StringType));
        fields.add(new Field("code", DataType.StringType));
        return withAmountFields(fields);
    }

    /**
     * 表头列：taskid, batchno, appid, orgid, orgname, planid, code, status, rowcount, passcount, failcount，
     * 然后每个取值类型依次 &lt;type&gt;bizamt、&lt;type&gt;glamt、&lt;type&gt;diff（本批结果的合计）。
     */
    private static RowMeta buildHeaderRowMeta() {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("taskid", DataType.LongType));
        fields.add(new Field("batchno", DataType.StringType));
        fields.add(new Field("appid", DataType.StringType));
        fields.add(new Field("orgid", DataType.LongType));
        fields.add(new Field("orgname", DataType.StringType));
        fields.add(new Field("planid", DataType.LongType));
        fields.add(new Field("code", DataType.StringType));
        fields.add(new Field("status", DataType.StringType));
        fields.add(new Field("rowcount", DataType.IntegerType));
        fields.add(new Field("passcount", DataType.IntegerType));
        fields.add(new Field("failcount", DataType.IntegerType));
        return withAmountFields(fields);
    }

    /** 每个取值类型依次加 <type>bizamt、<type>glamt、<type>diff 三列 */
    private static RowMeta withAmountFields(List<Field> fields) {
        // Iterates the enum in declaration order, the same order the converters use when appending
        // amounts, so adding an enum constant adds three columns to both layouts.
        for (BizDataTypeEnum type : BizDataTypeEnum.values()) {
            String prefix = typeKey(type);
            fields.add(new Field(prefix + SUFFIX_BIZ, DataType.BigDecimalType));
            fields.add(new Field(prefix + SUFFIX_GL, DataType.BigDecimalType));
            fields.add(new Field(prefix + SUFFIX_DIFF, DataType.BigDecimalType));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /** 取值类型的列名前缀：枚举名小写，如 debit、periodstart */
    public static String typeKey(BizDataTypeEnum type) {
        // Uses Enum.name(), so a constant named DEBIT would yield the columns debitbizamt,
        // debitglamt and debitdiff.
        return type.name().toLowerCase();
    }

    /**
     * 构建对账结果视图单据行：每个结果模型一行。
     */
    public List<Row> viewModelConvertToBodyRow(String appId, List<BizResultModel> reconResult, TaskInfo taskInfo) {
        List<Row> rows = new ArrayList<>();
        // Null or empty input yields an empty list rather than null, so cacheRowList can still
        // build an empty data set from it.
        if (reconResult == null || reconResult.isEmpty()) {
            return rows;
        }
        RowMeta meta = getReconBodyRowMeta();
        for (BizResultModel model : reconResult) {
            if (model == null) {
                continue;
            }
            // The array is sized from the layout and filled by a running index i that must end
            // exactly at getFieldCount(); the first four columns come from the task, which may be
            // null.
            Object[] values = new Object[meta.getFieldCount()];
            int i = 0;
            values[i++] = appId;
            values[i++] = taskInfo == null ? null : taskInfo.getOrgId();
            values[i++] = taskInfo == null ? null : taskInfo.getOrgName();
            values[i++] = taskInfo == null ? null : taskInfo.getPlanId();
            values[i++] = model.getPlanDetailId();
            values[i++] = joinIds(model.getAccountIds());
            values[i++] = model.getCurrencyId();
            values[i++] = model.getAssistStr();
            values[i++] = model.getBizAssistStr();
            values[i++] = model.getRowAssistId();
            values[i++] = joinIds(model.getRuleEntryIds());
            values[i++] = model.getStatus();
            // The result code is stored as its enum name, matching the string type of the code
            // column.
            values[i++] = model.getCode() == null ? null : model.getCode().name();
            Map<BizDataTypeEnum, BizResultDetailModel> detail = model.getDetail();
            for (BizDataTypeEnum type : BizDataTypeEnum.values()) {
                // A type missing from the model's detail map still fills its three columns with
                // zero, so every row carries the full set of amounts; diff is biz minus gl, e.g.
                // biz 100 and gl 80.5 give 19.5.
                BizResultDetailModel d = detail == null ? null : detail.get(type);
                BigDecimal biz = d == null ? BigDecimal.ZERO : nvl(d.getBizAmount());
                BigDecimal gl = d == null ? BigDecimal.ZERO : nvl(d.getGlAmount());
                values[i++] = biz;
                values[i++] = gl;
                values[i++] = biz.subtract(gl);
            }
            rows.add(new PersistedArrayRow(meta, values, false));
        }
        return rows;
    }

    /**
     * 构建统计表头信息：任务级一行（组织、应用、方案、总体结果、行数与金额合计）。
     */
    public List<Row> viewModelConvertToHeaderRow(String appId, List<BizResultModel> reconResult, TaskInfo taskInfo) {
        // Always returns exactly one row, even when reconResult is null or empty; in that case the
        // counts stay 0 and all totals are zero.
        List<Row> rows = new ArrayList<>(1);
        RowMeta meta = getReconHeaderRowMeta();
        int rowCount = 0;
        int passCount = 0;
        int failCount = 0;
        // Every type is pre-seeded with a zero {biz, gl} pair, so totals.get never returns null
        // for a non-null key taken from a model's detail map.
        Map<BizDataTypeEnum, BigDecimal[]> totals = new TreeMap<>();
        for (BizDataTypeEnum type : BizDataTypeEnum.values()) {
            totals.put(type, new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        }
        // The overall code starts from the task's own code and is replaced by the first non-Pass
        // model code only while it is still null or Pass. E.g. a null task code with models Pass,
        // fail, error ends as fail: once fail is set, the later error no longer replaces it.
        ReconcilationResultEnum code = taskInfo == null ? null : taskInfo.getCode();
        if (reconResult != null) {
            for (BizResultModel model : reconResult) {
                if (model == null) {
                    continue;
                }
                rowCount++;
                if (ReconcilationResultEnum.Pass == model.getCode()) {
                    passCount++;
                } else {
                    // Any model whose code is not Pass, including a null code, counts as failed.
                    failCount++;
                    if (code == null || code == ReconcilationResultEnum.Pass) {
                        code = model.getCode();
                    }
                }
                Map<BizDataTypeEnum, BizResultDetailModel> detail = model.getDetail();
                if (detail == null) {
                    continue;
                }
                for (Map.Entry<BizDataTypeEnum, BizResultDetailModel> entry : detail.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    BigDecimal[] sum = totals.get(entry.getKey());
                    sum[0] = sum[0].add(nvl(entry.getValue().getBizAmount()));
                    sum[1] = sum[1].add(nvl(entry.getValue().getGlAmount()));
                }
            }
        }
        // The task defaults to Pass only when no code was found and at least one model was
        // counted; with zero rows the code stays null and status falls back to the task's own
        // status.
        if (code == null && rowCount > 0) {
            code = ReconcilationResultEnum.Pass;
        }
        Object[] values = new Object[meta.getFieldCount()];
        int i = 0;
        values[i++] = taskInfo == null ? null : taskInfo.getId();
        values[i++] = taskInfo == null ? null : taskInfo.getBatchNo();
        values[i++] = appId;
        values[i++] = taskInfo == null ? null : taskInfo.getOrgId();
        values[i++] = taskInfo == null ? null : taskInfo.getOrgName();
        values[i++] = taskInfo == null ? null : taskInfo.getPlanId();
        values[i++] = code == null ? null : code.name();
        // Status maps Pass to "1", fail to "0" and any other code to "3", matching the TaskInfo
        // status values; e.g. error gives "3".
        values[i++] = code == null ? (taskInfo == null ? null : taskInfo.getStatus())
                : (ReconcilationResultEnum.Pass == code ? "1" : (ReconcilationResultEnum.fail == code ? "0" : "3"));
        values[i++] = rowCount;
        values[i++] = passCount;
        values[i++] = failCount;
        for (BizDataTypeEnum type : BizDataTypeEnum.values()) {
            BigDecimal[] sum = totals.get(type);
            values[i++] = sum[0];
            values[i++] = sum[1];
            // The header diff is computed from the summed amounts, which equals the sum of the
            // body diffs for the same models.
            values[i++] = sum[0].subtract(sum[1]);
        }
        rows.add(new PersistedArrayRow(meta, values, false));
        return rows;
    }

    /**
     * 行列表存入算法缓存，返回缓存ID（ID 不含逗号：多个表体ID在结果缓存中以逗号拼接）。
     *
     * @param rows    行（可为空列表）
     * @param rowMeta 行结构
     * @param type    行类别（body/header/data），仅用于日志
     */
    public String cacheRowList(List<Row> rows, RowMeta rowMeta, String type) {
        // Each row is copied by column index up to the layout's field count, so rows must have
        // been built against this same rowMeta. Null rows are skipped, and a null or empty list
        // still gives a cached data set with an ID.
        int cols = rowMeta.getFieldCount();
        // The algo context is named after the concrete subclass plus the type label, e.g.
        // "<subclass name>.body".
        DataSetBuilder builder = Algo.create(getClass().getName() + "." + type).createDataSetBuilder(rowMeta);
        int count = 0;
        if (rows != null) {
            for (Row row : rows) {
                if (row == null) {
                    continue;
                }
                Object[] values = new Object[cols];
                for (int i = 0; i < cols; i++) {
                    values[i] = row.get(i);
                }
                builder.append(values);
                count++;
            }
        }
        DataSet dataSet = builder.build();
        // Caching with the default hint materialises the data set, so the class documentation's
        // Algo.getCacheDataSet can reopen it by this ID after the method returns.
        CachedDataSet cached = dataSet.cache(CacheHint.getDefault());
        String cacheId = cached.getCacheId();
        logger.info("对账结果视图缓存[{}]: rows={}, cacheId={}", type, count, cacheId);
        return cacheId;
    }

    public RowMeta getReconBodyRowMeta() {
        return BODY_ROW_META;
    }

    public RowMeta getReconHeaderRowMeta() {
        return HEADER_ROW_META;
    }

    protected static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** ID 集合按数值升序（先比长度）以逗号拼接，空集合返回空串 */
    protected static String joinIds(Collection<?> ids) {
        if (ids == null || ids.isEmpty()) {
            return "";
        }
        // Sorting by length first and then lexicographically orders non-negative integer IDs
        // numerically without parsing, e.g. {12, 3, 100} joins as "3,12,100". Equal strings
        // collapse, so a duplicate ID appears once, and null entries are dropped.
        Set<String> sorted = new TreeSet<>((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        for (Object id : ids) {
            if (id != null) {
                sorted.add(String.valueOf(id));
            }
        }
        return String.join(",", sorted);
    }
}
