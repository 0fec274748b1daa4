/*
 * Holds the business and general ledger amounts for one value type. Both start at zero, and the
 * setters map null to zero, so the getters never return null and sums need no guard. Detail lists
 * are recorded per summary key alongside the amounts.
 */
package kd.fi.frm.common.model.bizdata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对账结果中一个取值类型的金额：业务金额与总账金额（默认 0）。
 */
public class BizResultDetailModel {

    private BigDecimal bizAmount = BigDecimal.ZERO;
    private BigDecimal glAmount = BigDecimal.ZERO;
    /** 业务金额对应的明细 */
    private final Map<BizDataKey, List<BizDataDetail>> resultDetail = new HashMap<>();

    public BizResultDetailModel() {
    }

    public BigDecimal getBizAmount() {
        return bizAmount;
    }

    public void setBizAmount(BigDecimal bizAmount) {
        this.bizAmount = bizAmount == null ? BigDecimal.ZERO : bizAmount;
    }

    public BigDecimal getGlAmount() {
        return glAmount;
    }

    public void setGlAmount(BigDecimal glAmount) {
        this.glAmount = glAmount == null ? BigDecimal.ZERO : glAmount;
    }


    /** 记录业务金额对应的明细；明细为空（非明细模式）时忽略 */
    public void addResultDetail(BizDataKey key, List<BizDataDetail> details) {
        // Null details are skipped, so a run without detail mode leaves the map empty. A repeated
        // key replaces the earlier list instead of appending to it, unlike
        // BizResultModel.addResultDetailList.
        if (key == null || details == null) {
            return;
        }
        resultDetail.put(key, details);
    }

    public Map<BizDataKey, List<BizDataDetail>> getResultDetail() {
        return resultDetail;
    }

    @Override
    public String toString() {
        return "{biz=" + bizAmount + ", gl=" + glAmount + "}";
    }
}
