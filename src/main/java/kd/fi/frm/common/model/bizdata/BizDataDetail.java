/*
 * Serializable record of where one business line's amount came from: bill id and number, entry id,
 * amount and data type. Setters normalize nulls: a null entry id becomes 0 and a null amount
 * becomes zero.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 业务单据（分录）明细：明细对账和导出明细时记录每一行业务金额的来源。
 */
public class BizDataDetail implements Serializable {

    private static final long serialVersionUID = -5049406311296722374L;

    /**
     * Boxed and left null when unset, unlike entryId, which is a primitive.
     */
    private Long billid;
    /** 分录 id，未知时为 0 */
    private long entryId;
    private String billno;
    private BigDecimal amount = BigDecimal.ZERO;
    private BizDataTypeEnum bizDataType;

    public BizDataDetail() {
    }

    public Long getBillid() {
        return billid;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public long getEntryId() {
        return entryId;
    }

    /**
     * Takes a boxed value but stores a primitive, mapping null to the 0 "unknown entry" marker.
     */
    public void setEntryId(Long entryId) {
        this.entryId = entryId == null ? 0L : entryId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        // Keeps getAmount from returning null, so callers can sum amounts directly.
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    public BizDataTypeEnum getBizDataType() {
        return bizDataType;
    }

    public void setBizDataType(BizDataTypeEnum bizDataType) {
        this.bizDataType = bizDataType;
    }

    @Override
    public String toString() {
        return "BizDataDetail{billid=" + billid + ", entryId=" + entryId + ", billno=" + billno
                + ", amount=" + amount + ", type=" + bizDataType + "}";
    }
}
