/*
 * Bundles the inputs for fetching general ledger balances by account. These are org, account
 * table, period, book type, an init flag, currency mode and ids, amount type, balance basis and
 * account groups. The only logic is in the collection setters, which replace null with an empty
 * collection.
 */
package kd.fi.frm.common.model.gldata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 按科目取总账余额的参数（GLDataService）。
 */
public class GLDataParam {

    private Long acctOrgID;
    private Long accountTableID;
    /**
     * Stored as a Long, unlike GLDataParam2 which uses long. Compare values with equals, because
     * == on two Long objects compares references.
     */
    private Long periodid;
    private Long acctBookTypeID;
    private boolean init;
    /**
     * Defaults to true, so a param not told otherwise asks for local currency.
     */
    private boolean localCurrency = true;
    /** 方案分录指定了币别，按 currencyIds 过滤 */
    private boolean specialCurrency;
    /**
     * Empty by default. The setter stores the given set rather than a copy.
     */
    private Set<Long> currencyIds = new LinkedHashSet<>();
    /**
     * Defaults to DEBIT_CREDIT_CLOSE, whereas BizReconPlanModel defaults to DEBIT_CREDIT. Copy the
     * plan's value explicitly if the two must match.
     */
    private ReconAmountTypeEnum reconAmountType = ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE;
    /**
     * Has no default and stays null until set.
     */
    private BalanceBasisEnum balanceBasis;
    private List<GLAccountConfig> accountConfigs = new ArrayList<>();

    public GLDataParam() {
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

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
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

    public boolean isSpecialCurrency() {
        return specialCurrency;
    }

    public void setSpecialCurrency(boolean specialCurrency) {
        this.specialCurrency = specialCurrency;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds == null ? new LinkedHashSet<>() : currencyIds;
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

    public List<GLAccountConfig> getAccountConfigs() {
        return accountConfigs;
    }

    public void setAccountConfigs(List<GLAccountConfig> accountConfigs) {
        // Null becomes an empty list. A non-null list is shared with the caller.
        this.accountConfigs = accountConfigs == null ? new ArrayList<>() : accountConfigs;
    }
}
