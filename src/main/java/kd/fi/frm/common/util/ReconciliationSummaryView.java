package kd.fi.frm.common.util;

/**
 * 汇总（及仅状态）对账结果视图：沿用基类的表头/表体行结构。
 */
public class ReconciliationSummaryView extends AbstarctReconciliationView {
}
