/*
 * Turns detail-reconciliation models, one per bill line or voucher line, into algo rows under a
 * fixed 22-column layout. convertToRows places each model value at the position of its column and
 * reads the currency's id, number and name from its DynamicObject. getReconBodyRowMeta supplies
 * the layout that those positions must match.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.common.model2.GLDataParam3Model;

/**
 * 明细对账（单据与凭证明细表）结果视图：每个 GLDataParam3Model 一行。
 * <p>
 * 表体列：id, entryid, billorg, billentity, entryname, billno, billid, billassist, billamount, bizdc,
 * currency（币别ID）, currencynumber, currencyname, bizamt, diff, sourcetype, vchnum, vouchertype, acctnum, vchid, dc, glamt。
 * 单据行 vchid 为空；凭证行 entryname 为空（ReconDetailRelationRepair 依赖）。
 */
public class ReconciliationDetailView extends AbstarctReconciliationView {

    /**
     * Column order here is the contract for convertToRows: each value array is positional, so
     * adding, removing or reordering a field needs the same change in the array built there.
     */
    private static final RowMeta DETAIL_ROW_META = new RowMeta(new Field[]{
            new Field("id", DataType.LongType),
            new Field("entryid", DataType.LongType),
            new Field("billorg", DataType.StringType),
            new Field("billentity", DataType.StringType),
            new Field("entryname", DataType.StringType),
            new Field("billno", DataType.StringType),
            new Field("billid", DataType.StringType),
            new Field("billassist", DataType.StringType),
            new Field("billamount", DataType.BigDecimalType),
            new Field("bizdc", DataType.StringType),
            new Field("currency", DataType.LongType),
            new Field("currencynumber", DataType.StringType),
            new Field("currencyname", DataType.StringType),
            new Field("bizamt", DataType.BigDecimalType),
            new Field("diff", DataType.BigDecimalType),
            new Field("sourcetype", DataType.StringType),
            new Field("vchnum", DataType.StringType),
            new Field("vouchertype", DataType.StringType),
            new Field("acctnum", DataType.StringType),
            new Field("vchid", DataType.LongType),
            new Field("dc", DataType.StringType),
            new Field("glamt", DataType.BigDecimalType)
    });

    /**
     * 明细模型转换为行，返回可修改的列表（调用方会移除已双向核验的行）。
     */
    public List<Row> convertToRows(List<GLDataParam3Model> listData) {
        // Null input gives an empty list rather than null, so callers can still remove from the
        // result.
        List<Row> rows = new ArrayList<>(listData == null ? 0 : listData.size());
        if (listData == null) {
            return rows;
        }
        // The layout comes through getReconBodyRowMeta, so an override of it must keep these 22
        // columns in this order.
        RowMeta meta = getReconBodyRowMeta();
        // Null models are skipped, so the result can be shorter than the input list.
        for (GLDataParam3Model model : listData) {
            if (model == null) {
                continue;
            }
            // Currency id, number and name all come from this one object; a null currency leaves
            // all three cells null.
            DynamicObject currency = model.getCurrency();
            Object[] values = new Object[]{
                    model.getId(),
                    model.getEntryId(),
                    model.getBillOrg(),
                    model.getBillEntity(),
                    model.getEntryName(),
                    model.getBillNo(),
                    model.getBillId(),
                    model.getBillAssist(),
                    model.getBillAmount(),
                    model.getBizDc(),
                    currency == null ? null : ReconciliationUtil.pk(currency.getPkValue()),
                    safeString(currency, "number"),
                    safeString(currency, "name"),
                    model.getBizAmt(),
                    model.getDiff(),
                    model.getSourceType(),
                    model.getVchNum(),
                    model.getVoucherType(),
                    model.getAcctNum(),
                    model.getVchId(),
                    model.getDc(),
                    model.getGlamt()
            };
            rows.add(new PersistedArrayRow(meta, values, false));
        }
        return rows;
    }

    @Override
    public RowMeta getReconBodyRowMeta() {
        return DETAIL_ROW_META;
    }

    /** 读取币别的编码/名称；币别为空或没有该属性时返回 null */
    private static String safeString(DynamicObject obj, String prop) {
        if (obj == null) {
            return null;
        }
        // Any RuntimeException from getString becomes null, so one currency lacking number or name
        // leaves an empty cell instead of aborting the whole list.
        try {
            return obj.getString(prop);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
