/*
 * Accumulates figures for one voucher and account pair: the voucher's debit and credit, the debit
 * and credit of the business bills linked to it, the linked bill ids per entity, and the bill
 * details grouped by value type. The four amount fields start at zero and their setters turn null
 * into zero, so addBizAmount can add to them without null checks. addBizAmount and addBill can be
 * called repeatedly, and each call adds to what earlier calls stored.
 */
package kd.fi.frm.common.relation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;

/**
 * 一条凭证 × 科目的总账金额，以及关联的业务单据与业务金额。可 Java 序列化（用于深拷贝）。
 */
public class RelationGLResult implements Serializable {

    private static final long serialVersionUID = -1460357127474452011L;

    private Long voucherId;
    private Long accountId;
    private String vchNum;
    private String voucherType;
    private String sourceType;
    /** 凭证借方 */
    private BigDecimal dedit = BigDecimal.ZERO;
    /** 凭证贷方 */
    private BigDecimal credit = BigDecimal.ZERO;
    /** 关联业务借方合计 */
    private BigDecimal bizDedit = BigDecimal.ZERO;
    /** 关联业务贷方合计 */
    private BigDecimal bizCredit = BigDecimal.ZERO;
    /** 单据实体 → 关联单据 id */
    private HashMap<String, Set<Long>> billMap = new HashMap<>();
    /** 取值类型 → 关联单据明细 */
    private Map<BizDataTypeEnum, List<RelationGLResultDetail>> details = new EnumMap<>(BizDataTypeEnum.class);

    public RelationGLResult() {
    }

    /**
     * Keeps every amount field non-null, which addBizAmount relies on when it calls add.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(Long voucherId) {
        this.voucherId = voucherId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getVchNum() {
        return vchNum;
    }

    public void setVchNum(String vchNum) {
        this.vchNum = vchNum;
    }

    public String getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(String voucherType) {
        this.voucherType = voucherType;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public BigDecimal getDedit() {
        return dedit;
    }

    public void setDedit(BigDecimal dedit) {
        this.dedit = nz(dedit);
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = nz(credit);
    }

    public BigDecimal getBizDedit() {
        return bizDedit;
    }

    public void setBizDedit(BigDecimal bizDedit) {
        this.bizDedit = nz(bizDedit);
    }

    public BigDecimal getBizCredit() {
        return bizCredit;
    }

    public void setBizCredit(BigDecimal bizCredit) {
        this.bizCredit = nz(bizCredit);
    }

    /** 累加关联单据的业务金额（借方计入 bizDedit，贷方计入 bizCredit）；参数可为空 */
    public void addBizAmount(Map<BizDataTypeEnum, BigDecimal> typeAmount) {
        if (typeAmount == null) {
            return;
        }
        // Only the Debit and Credit keys are read; any other value type in the map is ignored.
        // Example: with bizDedit 100 and bizCredit 0, the map {Debit: 30, Credit: 5} gives 130 and
        // 5, and a second call with {Debit: 20} gives 150 and 5.
        BigDecimal debit = typeAmount.get(BizDataTypeEnum.Debit);
        if (debit != null) {
            bizDedit = bizDedit.add(debit);
        }
        BigDecimal creditAmt = typeAmount.get(BizDataTypeEnum.Credit);
        if (creditAmt != null) {
            bizCredit = bizCredit.add(creditAmt);
        }
    }

    /** 记录关联单据；单据 id 为空（无关联）时忽略 */
    public void addBill(String entity, Long billId) {
        if (billId == null) {
            return;
        }
        // Ids are collected in a set per entity, so adding the same bill twice keeps one entry. A
        // null entity is a valid HashMap key and groups its bills under null.
        billMap.computeIfAbsent(entity, k -> new HashSet<>()).add(billId);
    }

    /**
     * Returns the live map, so changes the caller makes show up in this result and in toString.
     */
    public Map<String, Set<Long>> getBillMap() {
        return billMap;
    }

    public Map<BizDataTypeEnum, List<RelationGLResultDetail>> getDetails() {
        return details;
    }

    /** 保存传入的 Map 本身（调用方随后向其中放入明细） */
    public void setDetails(Map<BizDataTypeEnum, List<RelationGLResultDetail>> details) {
        this.details = details == null ? new EnumMap<>(BizDataTypeEnum.class) : details;
    }

    @Override
    public String toString() {
        return "RelationGLResult{voucher=" + voucherId + ", account=" + accountId + ", vchNum=" + vchNum
                + ", debit=" + dedit + ", credit=" + credit + ", bizDebit=" + bizDedit + ", bizCredit=" + bizCredit
                + ", bills=" + billMap + "}";
    }
}
