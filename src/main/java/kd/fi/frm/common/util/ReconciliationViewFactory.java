/*
 * Supplies the view that converts reconciliation results into rows; every call builds a new
 * ReconciliationSummaryView, and the argument does not change the choice.
 */
package kd.fi.frm.common.util;

import kd.fi.frm.common.enums.DataTypeEnum;

/**
 * 对账结果视图工厂：按任务的输出类型取视图。
 * 仅状态（OnlyStatus）与汇总（Summary）使用同一行结构：每个方案分录×币别×维度一行，含状态与各取值类型金额。
 * 明细类型（Detail）的结果走 DetailDataFormat/ReconciliationDetailView，这里同样返回汇总视图，保证不返回 null。
 * 视图无状态，每次新建。
 */
public class ReconciliationViewFactory {

    private ReconciliationViewFactory() {
    }

    public static AbstarctReconciliationView getReconciliationView(DataTypeEnum dataType) {
        return new ReconciliationSummaryView();
    }
}
