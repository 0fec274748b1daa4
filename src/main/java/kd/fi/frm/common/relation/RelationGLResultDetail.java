/*
 * Serializable value object for one business bill linked to a voucher line, holding its
 * organisation, amount, dimension description, id, number and entity. RelationGLResult groups
 * lists of these by value type.
 */
package kd.fi.frm.common.relation;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 凭证分录关联的一行业务单据。
 */
public class RelationGLResultDetail implements Serializable {

    private static final long serialVersionUID = 4584716001983645318L;

    /** 业务组织 */
    private Long orgId;
    /**
     * Starts at zero, and setAmount turns null into zero, so amount is never null and can be
     * summed directly. The other fields start null and may stay null.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    /** 维度描述 */
    private String assist;
    private Long billId;
    private String billno;
    /** 单据实体标识 */
    private String entity;

    public RelationGLResultDetail() {
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    public String getAssist() {
        return assist;
    }

    public void setAssist(String assist) {
        this.assist = assist;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    @Override
    public String toString() {
        // The summary leaves out orgId and assist.
        return "{entity=" + entity + ", billId=" + billId + ", billno=" + billno + ", amount=" + amount + "}";
    }
}
