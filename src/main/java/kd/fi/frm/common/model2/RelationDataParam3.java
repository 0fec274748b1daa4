/*
 * Holds the inputs of one detail-table reconciliation run: the scheme entry, application,
 * accounting organisation, book type, account table, period, optional currency, the display
 * switches and three dimension maps. Most members are plain accessors. The class-wide detail limit
 * is read once from a system property. getBizAssistMapAsObject gives callers a widened copy of the
 * business-side dimensions. RelationResult reads exportDetail and showAll together with this limit
 * to decide whether row capping applies.
 */
package kd.fi.frm.common.model2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 明细表（业务单据与凭证关联）对账参数（GLDataService3），由明细表界面/接口构造。
 */
public class RelationDataParam3 {

    /** 明细行显示上限（导出明细或显示全部时不限制），可用系统属性 prop.fi.frm.detail.limit 调整 */
    private static final int DETAIL_LIMIT = Integer.getInteger("prop.fi.frm.detail.limit", 5000);

    /** 方案分录 id */
    private Long id;
    private String appId;
    private Long acctOrgID;
    private Long acctBookTypeID;
    private Long accountTableId;
    private Long periodid;
    /** 原币对账的币别，空或 0 表示本位币 */
    private Long currency;
    private boolean exportDetail;
    private boolean showAll;
    /** 执行双向关联修复 */
    private boolean relation;
    /**
     * Insertion-ordered set, so account ids keep the order in which callers added them.
     */
    private Set<Long> accountIds = new LinkedHashSet<>();
    /** 总账侧核算维度：维度实体 → 值 id */
    private Map<String, Set<Long>> assistMap = new HashMap<>();
    /** 业务侧维度：维度实体 → masterid */
    private Map<String, Set<Long>> bizAssistMap = new HashMap<>();
    /** 方案分录的维度值范围（弹性域字段标识 → 值 id） */
    private Map<String, Set<Long>> assistValueRange = new HashMap<>();

    public RelationDataParam3() {
    }

    public static int getDetailLimit() {
        return DETAIL_LIMIT;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(Long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }

    public Long getAcctBookTypeID() {
        return acctBookTypeID;
    }

    public void setAcctBookTypeID(Long acctBookTypeID) {
        this.acctBookTypeID = acctBookTypeID;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public boolean isExportDetail() {
        return exportDetail;
    }

    public void setExportDetail(boolean exportDetail) {
        this.exportDetail = exportDetail;
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public boolean isRelation() {
        return relation;
    }

    public void setRelation(boolean relation) {
        this.relation = relation;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    /**
     * Unlike setBizAssistMap and setAssistValueRange, this setter and setAssistMap store null as
     * given, so their getters can then return null.
     */
    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Map<String, Set<Long>> getAssistMap() {
        return assistMap;
    }

    public void setAssistMap(Map<String, Set<Long>> assistMap) {
        this.assistMap = assistMap;
    }

    public Map<String, Set<Long>> getBizAssistMap() {
        return bizAssistMap;
    }

    public void setBizAssistMap(Map<String, Set<Long>> bizAssistMap) {
        this.bizAssistMap = bizAssistMap == null ? new HashMap<>() : bizAssistMap;
    }

    /**
     * 业务侧维度的 Object 形式（值为 Long）：每次返回新的集合，调用方可向其中追加 id。
     */
    public Map<String, Set<Object>> getBizAssistMapAsObject() {
        Map<String, Set<Object>> result = new HashMap<>();
        // A null map yields an empty result rather than an exception.
        if (bizAssistMap == null) {
            return result;
        }
        for (Map.Entry<String, Set<Long>> entry : bizAssistMap.entrySet()) {
            Set<Object> ids = new HashSet<>();
            // A dimension whose set is null still appears in the result, mapped to an empty set.
            if (entry.getValue() != null) {
                for (Object id : entry.getValue()) {
                    if (id != null) {
                        // Null ids are dropped. A value that is not already a Long is converted by
                        // parsing its trimmed string form, which throws NumberFormatException for
                        // non-numeric text. Example: k → {1001, null} becomes k → {1001L}.
                        ids.add(id instanceof Long ? id : Long.valueOf(String.valueOf(id).trim()));
                    }
                }
            }
            result.put(entry.getKey(), ids);
        }
        return result;
    }

    public Map<String, Set<Long>> getAssistValueRange() {
        return assistValueRange;
    }

    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) {
        this.assistValueRange = assistValueRange == null ? new HashMap<>() : assistValueRange;
    }
}
