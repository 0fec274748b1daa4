/*
 * Holds a reconciliation plan's header and its list of entries. The header is made up of identity,
 * app, org, book type, period, account table, rule, amount type, balance basis and the close-check
 * flag. Apart from setDetail turning null into an empty list and toString, every member is a plain
 * accessor. The entry list is returned live by getDetail, so edits through it change this plan
 * directly.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.ArrayList;
import java.util.List;

import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * 对账方案：某账簿类型、核算组织、业务应用、期间适用的方案及其分录。
 * 每次加载都是新对象（调用方会修改分录列表）。
 */
public class BizReconPlanModel {

    private Long id;
    private String number;
    private String name;
    /** 业务应用 id */
    private String appId;
    private Long orgId;
    private Long bookTypeId;
    private Long periodId;
    /** 科目表 */
    private Long accoutTableId;
    /** 取数规则 */
    private Long ruleId;
    /**
     * Both enums hold DEBIT_CREDIT until set, so an unconfigured plan reads that value instead of
     * null. The setters accept whatever is passed.
     */
    private ReconAmountTypeEnum reconAmountType = ReconAmountTypeEnum.DEBIT_CREDIT;
    private BalanceBasisEnum balanceBasis = BalanceBasisEnum.DEBIT_CREDIT;
    /** 作为关账检查参数 */
    private boolean closeParam;
    /**
     * An ArrayList keeps entries in load order and allows the same entry twice.
     */
    private List<BizReconPlanDetailModel> detail = new ArrayList<>();

    public BizReconPlanModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getAccoutTableId() {
        return accoutTableId;
    }

    public void setAccoutTableId(Long accoutTableId) {
        this.accoutTableId = accoutTableId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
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

    public boolean isCloseParam() {
        return closeParam;
    }

    public void setCloseParam(boolean closeParam) {
        this.closeParam = closeParam;
    }

    public List<BizReconPlanDetailModel> getDetail() {
        return detail;
    }

    public void setDetail(List<BizReconPlanDetailModel> detail) {
        // Null becomes a new empty list. A non-null list is stored as given, so the caller and the
        // plan share it.
        this.detail = detail == null ? new ArrayList<>() : detail;
    }

    @Override
    public String toString() {
        // Prints the number of entries, not the entries themselves.
        return "BizReconPlanModel{id=" + id + ", number=" + number + ", appId=" + appId + ", ruleId=" + ruleId
                + ", reconAmountType=" + reconAmountType + ", balanceBasis=" + balanceBasis
                + ", details=" + detail.size() + "}";
    }
}
