/*
 * Builds summary-reconciliation export rows from a prepared map of bill-entry totals, one row per
 * map entry. setDataMap must be called before viewModelConvertToBodyRow, which reads only dataMap.
 * Each array is copied position by position into the layout from buildExportBodyRowMeta.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 汇总对账导出明细视图：按单据分录汇总的业务金额，每个单据分录一行。
 * <p>
 * dataMap 由 ReconServiceHelper.handleExportDetail 构建，key 为 "实体,单据ID,分录ID"，
 * value 为 Object[9]：[0]实体名称、[1]单据ID、[2]分录ID、[3]单据编号、[4 + 取值类型值]各取值类型金额合计。
 * 表体列：entityname, billid, entryid, billno, initamount, periodstartamount, debitamount, creditamount, closeamount。
 */
public class ReconciliationSummaryExportDetailView extends AbstarctReconciliationView {

    public static final String SUFFIX_AMOUNT = "amount";

    private static final RowMeta EXPORT_BODY_ROW_META = buildExportBodyRowMeta();

    private Map<String, Object[]> dataMap;

    private static RowMeta buildExportBodyRowMeta() {
        List<Field> fields = new ArrayList<>();
        fields.add(new Field("entityname", DataType.StringType));
        fields.add(new Field("billid", DataType.LongType));
        fields.add(new Field("entryid", DataType.LongType));
        fields.add(new Field("billno", DataType.StringType));
        // Amount columns follow each type's getValue rather than declaration order, so the values
        // must fill 0 to 4 for column 4 + value to hold that type's total.
        BizDataTypeEnum[] types = new BizDataTypeEnum[5];
        for (BizDataTypeEnum type : BizDataTypeEnum.values()) {
            types[type.getValue()] = type;
        }
        for (BizDataTypeEnum type : types) {
            fields.add(new Field(typeKey(type) + SUFFIX_AMOUNT, DataType.BigDecimalType));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    public void setDataMap(Map<String, Object[]> dataMap) {
        this.dataMap = dataMap;
    }


    /**
     * 每个 dataMap 条目一行（按 key 排序，结果稳定）；reconResult 不参与。
     */
    @Override
    public List<Row> viewModelConvertToBodyRow(String appId, List<BizResultModel> reconResult, TaskInfo taskInfo) {
        List<Row> rows = new ArrayList<>();
        if (dataMap == null || dataMap.isEmpty()) {
            return rows;
        }
        RowMeta meta = getReconBodyRowMeta();
        int cols = meta.getFieldCount();
        // The TreeMap copy orders rows by string key, so "e,10,1" sorts before "e,9,1".
        for (Object[] data : new TreeMap<>(dataMap).values()) {
            if (data == null) {
                continue;
            }
            Object[] values = new Object[cols];
            // Array elements beyond the column count are dropped and missing ones stay null; a
            // 7-element array leaves the last two amount columns null, which the loop below turns
            // into zero.
            for (int i = 0; i < cols && i < data.length; i++) {
                values[i] = data[i];
            }
            values[0] = values[0] == null ? null : values[0].toString();
            // Both id positions pass through ReconciliationUtil.pk before filling the Long columns
            // billid and entryid.
            values[1] = ReconciliationUtil.pk(values[1]);
            values[2] = ReconciliationUtil.pk(values[2]);
            values[3] = values[3] == null ? null : values[3].toString();
            for (int i = 4; i < cols; i++) {
                values[i] = values[i] == null ? BigDecimal.ZERO : values[i];
            }
            rows.add(new PersistedArrayRow(meta, values, false));
        }
        return rows;
    }

    @Override
    public RowMeta getReconBodyRowMeta() {
        return EXPORT_BODY_ROW_META;
    }
}
