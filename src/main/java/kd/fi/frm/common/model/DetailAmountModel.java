/*
 * Holds one currency's detail reconciliation totals: matched debit and credit, plus unmatched
 * business-document and voucher amounts on each side. setCurrency copies the currency's key,
 * number and name into plain fields, because the DynamicObject itself is transient and is dropped
 * when the model is serialized. After deserialization getCurrency returns null, but getCurrencyId
 * and the printed currency number remain. Every amount setter maps null to zero through nz, so
 * amounts set through them are never null.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 明细表对账合计金额，以 Base64 存入结果缓存（ai_gldata3_amountCache_任务id）。
 * 金额默认 0；币别对象不参与 Java 序列化，只保留 id/编码/名称。
 */
public class DetailAmountModel implements Serializable {

    private static final long serialVersionUID = -2410470993118862247L;

    private transient DynamicObject currency;
    private Long currencyId;
    private String currencyNumber;
    private String currencyName;
    /** 数据超过显示上限，未全部展示 */
    private boolean notAllData;
    /** 已匹配的借方合计 */
    private BigDecimal balanceDebitAmount = BigDecimal.ZERO;
    /** 已匹配的贷方合计 */
    private BigDecimal balanceCreditAmount = BigDecimal.ZERO;
    /** 未匹配业务单据借方合计 */
    private BigDecimal bizDebitAmount = BigDecimal.ZERO;
    /** 未匹配业务单据贷方合计 */
    private BigDecimal bizCreditAmount = BigDecimal.ZERO;
    /** 未匹配凭证借方合计 */
    private BigDecimal glDebitAmount = BigDecimal.ZERO;
    /** 未匹配凭证贷方合计 */
    private BigDecimal glCreditAmount = BigDecimal.ZERO;

    public DetailAmountModel() {
    }

    /**
     * Turns a null amount into zero so that totals can be added without null checks.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
        if (currency != null) {
            // The id is kept only when the primary key is a Number, narrowed with longValue(). A
            // key of any other type, or a missing key, leaves currencyId null.
            Object pk = currency.getPkValue();
            this.currencyId = pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : null;
            // These reads run after the id is copied. If one throws, the id is still kept and any
            // field not yet read keeps its previous value.
            try {
                this.currencyNumber = currency.getString("number");
                this.currencyName = currency.getString("name");
            } catch (RuntimeException e) {
                // 币别对象未带编码/名称时忽略
            }
        } else {
            // Clearing the currency also resets the copied fields, so stale id, number or name
            // values do not outlive it.
            this.currencyId = null;
            this.currencyNumber = null;
            this.currencyName = null;
        }
    }

    public Long getCurrencyId() {
        return currencyId;
    }



    public boolean isNotAllData() {
        return notAllData;
    }

    public void setNotAllData(boolean notAllData) {
        this.notAllData = notAllData;
    }

    public BigDecimal getBalanceDebitAmount() {
        return balanceDebitAmount;
    }

    public void setBalanceDebitAmount(BigDecimal balanceDebitAmount) {
        this.balanceDebitAmount = nz(balanceDebitAmount);
    }

    public BigDecimal getBalanceCreditAmount() {
        return balanceCreditAmount;
    }

    public void setBalanceCreditAmount(BigDecimal balanceCreditAmount) {
        this.balanceCreditAmount = nz(balanceCreditAmount);
    }

    public BigDecimal getBizDebitAmount() {
        return bizDebitAmount;
    }

    public void setBizDebitAmount(BigDecimal bizDebitAmount) {
        this.bizDebitAmount = nz(bizDebitAmount);
    }

    public BigDecimal getBizCreditAmount() {
        return bizCreditAmount;
    }

    public void setBizCreditAmount(BigDecimal bizCreditAmount) {
        this.bizCreditAmount = nz(bizCreditAmount);
    }

    public BigDecimal getGlDebitAmount() {
        return glDebitAmount;
    }

    public void setGlDebitAmount(BigDecimal glDebitAmount) {
        this.glDebitAmount = nz(glDebitAmount);
    }

    public BigDecimal getGlCreditAmount() {
        return glCreditAmount;
    }

    public void setGlCreditAmount(BigDecimal glCreditAmount) {
        this.glCreditAmount = nz(glCreditAmount);
    }

    @Override
    public String toString() {
        // Prints the copied currency number rather than the object, so the text is the same before
        // and after serialization.
        return "DetailAmountModel{currency=" + currencyNumber + ", balanceDebit=" + balanceDebitAmount
                + ", balanceCredit=" + balanceCreditAmount + ", bizDebit=" + bizDebitAmount
                + ", bizCredit=" + bizCreditAmount + ", glDebit=" + glDebitAmount
                + ", glCredit=" + glCreditAmount + ", notAllData=" + notAllData + "}";
    }
}
