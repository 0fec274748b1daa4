/*
 * Decides whether a reconciliation line is out of balance by comparing business and general-ledger
 * amounts for the amount types the balance basis selects. amountEqualCheck picks the types and
 * differ does each comparison against the detail map.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizResultDetailModel;

/**
 * 按平账依据判断业务金额与总账金额是否相等
 */
public class ReconciliationAmountTypeUtil {

    private ReconciliationAmountTypeUtil() {
    }

    /**
     * @return true 表示未对平
     */
    public static Boolean amountEqualCheck(boolean initFlag, Map<BizDataTypeEnum, BizResultDetailModel> detailMap,
                                           BalanceBasisEnum balanceBasis) {
        // The init flag takes precedence over any basis, and then only the Init amounts are
        // compared.
        if (initFlag) {
            return differ(detailMap, BizDataTypeEnum.Init);
        }
        // A null basis compares all four of PeriodStart, Debit, Credit and Close; each || chain
        // stops at the first type that differs.
        BalanceBasisEnum basis = balanceBasis == null ? BalanceBasisEnum.ALL : balanceBasis;
        switch (basis) {
            case DEBIT:
                return differ(detailMap, BizDataTypeEnum.Debit);
            case CREDIT:
                return differ(detailMap, BizDataTypeEnum.Credit);
            case DEBIT_CREDIT:
                // For example, with Debit at 100 against 100 and Credit at business 50 with no GL
                // amount, the Credit check sees 50 against 0 and the method returns true.
                return differ(detailMap, BizDataTypeEnum.Debit) || differ(detailMap, BizDataTypeEnum.Credit);
            case OPENING:
                return differ(detailMap, BizDataTypeEnum.PeriodStart);
            case CLOSE:
                return differ(detailMap, BizDataTypeEnum.Close);
            case ALL:
            default:
                return differ(detailMap, BizDataTypeEnum.PeriodStart) || differ(detailMap, BizDataTypeEnum.Debit)
                        || differ(detailMap, BizDataTypeEnum.Credit) || differ(detailMap, BizDataTypeEnum.Close);
        }
    }

    /** 缺失项或空金额按 0 处理，按数值比较（不比较精度） */
    private static boolean differ(Map<BizDataTypeEnum, BizResultDetailModel> detailMap, BizDataTypeEnum type) {
        BizResultDetailModel detail = detailMap == null ? null : detailMap.get(type);
        BigDecimal biz = detail == null || detail.getBizAmount() == null ? BigDecimal.ZERO : detail.getBizAmount();
        BigDecimal gl = detail == null || detail.getGlAmount() == null ? BigDecimal.ZERO : detail.getGlAmount();
        return biz.compareTo(gl) != 0;
    }
}
