/*
 * Plain data holder for one row of the detail table. It carries business-bill columns
 * (organisation, entity, number, assist text, amount, direction, currency) beside voucher columns
 * (number, type, account, id, direction, amount) and the difference between them. It has no
 * behaviour beyond getters and setters, so whoever builds the table fills a row and readers take
 * it back column by column. Every field starts null and no setter substitutes a default. A row
 * that only has a bill side therefore leaves the voucher fields null, and the reverse.
 */
package kd.fi.frm.common.model2;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 明细表的一行：业务单据侧和/或凭证侧。由 ReconciliationDetailView 转成结果行
 * （列 id、entryid、billorg、billentity、entryname、billno、billid、billassist、billamount、bizdc、currency、
 * bizamt、diff、sourcetype、vchnum、vouchertype、acctnum、vchid、dc、glamt）。
 */
public class GLDataParam3Model {

    /** 行 id：单据 id、凭证 id，或合并行的哈希 id */
    private Long id;
    /**
     * Entry id of the bill line; it stays null unless a caller sets it, for example on a
     * voucher-only row.
     */
    private Long entryId;
    private String billOrg;
    private String billEntity;
    /** 单据实体标识，凭证行为空 */
    private String entryName;
    private String billNo;
    /**
     * The bill id is kept as text, while id and vchId are Long, so callers moving an id between
     * these fields must parse or format it.
     */
    private String billId;
    private String billAssist;
    private BigDecimal billAmount;
    /** 业务借贷："2" 借，"3" 贷 */
    private String bizDc;
    /**
     * The currency is held as a loaded DynamicObject rather than as an id.
     */
    private DynamicObject currency;
    private BigDecimal bizAmt;
    /** 差额（业务 − 总账） */
    private BigDecimal diff;
    private String sourceType;
    private String vchNum;
    private String voucherType;
    private String acctNum;
    private Long vchId;
    /** 凭证借贷："2" 借，"3" 贷 */
    private String dc;
    /**
     * General-ledger amount of the voucher side. Like bizAmt and billAmount it may be null. diff
     * is a separate stored value and is not recomputed when either amount is set.
     */
    private BigDecimal glamt;

    public GLDataParam3Model() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getBillOrg() {
        return billOrg;
    }

    public void setBillOrg(String billOrg) {
        this.billOrg = billOrg;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillAssist() {
        return billAssist;
    }

    public void setBillAssist(String billAssist) {
        this.billAssist = billAssist;
    }

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(BigDecimal billAmount) {
        this.billAmount = billAmount;
    }

    public String getBizDc() {
        return bizDc;
    }

    public void setBizDc(String bizDc) {
        this.bizDc = bizDc;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public BigDecimal getDiff() {
        return diff;
    }

    public void setDiff(BigDecimal diff) {
        this.diff = diff;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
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

    public String getAcctNum() {
        return acctNum;
    }

    public void setAcctNum(String acctNum) {
        this.acctNum = acctNum;
    }

    public Long getVchId() {
        return vchId;
    }

    public void setVchId(Long vchId) {
        this.vchId = vchId;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public BigDecimal getGlamt() {
        return glamt;
    }

    public void setGlamt(BigDecimal glamt) {
        this.glamt = glamt;
    }
}
