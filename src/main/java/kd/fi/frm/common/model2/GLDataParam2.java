/*
 * Bundles the inputs for fetching general ledger balances by dimension. Compared with GLDataParam
 * it adds a single currencyId, an assist type, and account groups of GLAccountConfig2, and it
 * stores the period as a primitive long. Apart from the null handling in setPeriodid and
 * setAccountConfigs, every member is a plain accessor.
 */
package kd.fi.frm.common.model2;

import java.util.ArrayList;
import java.util.List;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 按核算维度取总账余额的参数（GLDataService2）。
 * 期间 id 用基本类型 long：调用方以 == 与 Row.getLong 的 Long 比较，需按数值比较。
 */
public class GLDataParam2 {

    private Long acctOrgID;
    private Long accountTableID;
    /**
     * The primitive field reads 0 before any setter call.
     */
    private long periodid;
    private Long acctBookTypeID;
    private boolean init;
    /**
     * Defaults to true, so local currency is requested unless turned off.
     */
    private boolean localCurrency = true;
    /**
     * A single currency that stays null until set, unlike the id set in GLDataParam.
     */
    private Long currencyId;
    private AssistTypeEnum type;
    private List<GLAccountConfig2> accountConfigs = new ArrayList<>();
    /**
     * Defaults to DEBIT_CREDIT_CLOSE, whereas balanceBasis below has no default and stays null
     * until set.
     */
    private ReconAmountTypeEnum reconAmountType = ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE;
    private BalanceBasisEnum balanceBasis;

    public GLDataParam2() {
    }

    public Long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(Long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }

    public Long getAccountTableID() {
        return accountTableID;
    }

    public void setAccountTableID(Long accountTableID) {
        this.accountTableID = accountTableID;
    }

    public long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        // Null maps to 0L, so unboxing never throws here. After setPeriodid(null), getPeriodid()
        // returns 0.
        this.periodid = periodid == null ? 0L : periodid;
    }

    public Long getAcctBookTypeID() {
        return acctBookTypeID;
    }

    public void setAcctBookTypeID(Long acctBookTypeID) {
        this.acctBookTypeID = acctBookTypeID;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isLocalCurrency() {
        return localCurrency;
    }

    public void setLocalCurrency(boolean localCurrency) {
        this.localCurrency = localCurrency;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public AssistTypeEnum getType() {
        return type;
    }

    public void setType(AssistTypeEnum type) {
        this.type = type;
    }

    public List<GLAccountConfig2> getAccountConfigs() {
        return accountConfigs;
    }

    public void setAccountConfigs(List<GLAccountConfig2> accountConfigs) {
        // Null becomes an empty list. A non-null list is stored as given and shared with the
        // caller.
        this.accountConfigs = accountConfigs == null ? new ArrayList<>() : accountConfigs;
    }

    public ReconAmountTypeEnum getReconAmountType() {
        return reconAmountType;
    }

    public void setReconAmountType(ReconAmountTypeEnum reconAmountType) {
        this.reconAmountType = reconAmountType;
    }

    public BalanceBasisEnum getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(BalanceBasisEnum balanceBasis) {
        this.balanceBasis = balanceBasis;
    }
}
