/*
 * Represents one reconciliation result row. It holds the plan entry id and type, result code and
 * status, currency, accounts, amounts per value type, general ledger and business dimension maps
 * with their display strings, contributing rule entries, a row id, and detail lists grouped by
 * value type and key. The constructor copies id and type from a plan entry. The dimension maps
 * grow by merging through addAssist and addBizAssist, and details grow through
 * addResultDetailList, which groups by key type and appends on repeats. getBizAssistMap4Desc
 * builds a filtered copy for descriptions without touching the stored map.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.util.MapUtil;

/**
 * 对账结果行：一个方案分录 × 币别 × 维度组合的业务与总账金额及对账状态。
 */
public class BizResultModel {

    /** 方案分录 id */
    private Long planDetailId;
    /** 方案分录类型 */
    private AssistTypeEnum assistType;
    private ReconcilationResultEnum code;
    /** "0" 未对平，"1" 对平 */
    private String status;
    private Long currencyId;
    private Set<Long> accountIds = new LinkedHashSet<>();
    /** 取值类型 → 金额 */
    private Map<BizDataTypeEnum, BizResultDetailModel> detail = new EnumMap<>(BizDataTypeEnum.class);
    /** 总账侧核算维度：维度实体 → 值 id */
    private Map<String, Set<String>> assistMap = new HashMap<>();
    /** 业务侧维度：维度实体 → masterid */
    private Map<String, Set<String>> bizAssistMap = new HashMap<>();
    private String assistStr;
    private String bizAssistStr;
    /** 参与的取数规则分录 */
    private final Set<Long> ruleEntryIds = new LinkedHashSet<>();
    /** 维度组合标识 */
    private Long rowAssistId;
    /** 取值类型 → 汇总键 → 明细 */
    private final Map<BizDataTypeEnum, Map<BizDataKey, List<BizDataDetail>>> resultDetail =
            new EnumMap<>(BizDataTypeEnum.class);

    /** 占位结果（无明细） */
    public BizResultModel() {
    }

    /**
     * A null plan entry leaves planDetailId and assistType null, just as the no-arg constructor
     * does.
     */
    public BizResultModel(BizReconPlanDetailModel detailModel) {
        if (detailModel != null) {
            this.planDetailId = detailModel.getId();
            this.assistType = detailModel.getAssistType();
        }
    }

    public Long getPlanDetailId() {
        return planDetailId;
    }

    public void setPlanDetailId(Long planDetailId) {
        this.planDetailId = planDetailId;
    }

    public AssistTypeEnum getAssistType() {
        return assistType;
    }

    public void setAssistType(AssistTypeEnum assistType) {
        this.assistType = assistType;
    }

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Map<BizDataTypeEnum, BizResultDetailModel> getDetail() {
        return detail;
    }

    public void setDetail(Map<BizDataTypeEnum, BizResultDetailModel> detail) {
        // Stores the given map as is. Passing a HashMap gives up the enum-order iteration of the
        // default EnumMap.
        this.detail = detail;
    }

    public Map<String, Set<String>> getAssistMap() {
        return assistMap;
    }

    public void setAssistMap(Map<String, Set<String>> assistMap) {
        // Null becomes an empty HashMap, so addAssist always has a map to merge into.
        this.assistMap = assistMap == null ? new HashMap<>() : assistMap;
    }

    /** 合并核算维度（值集合取并集，复制到本对象自己的集合） */
    public void addAssist(Map<String, Set<String>> assist) {
        MapUtil.addAll(assistMap, assist);
    }

    public Map<String, Set<String>> getBizAssistMap() {
        return bizAssistMap;
    }

    /** 合并业务维度（值集合取并集，复制到本对象自己的集合） */
    public void addBizAssist(Map<String, Set<String>> bizAssist) {
        MapUtil.addAll(bizAssistMap, bizAssist);
    }

    /** 用于生成描述的业务维度：去掉表示空值的 "0" */
    public Map<String, Set<String>> getBizAssistMap4Desc() {
        // Builds a new map on each call and keeps every key even when all its values are filtered
        // out. For example, {bd_material: {"0","123"}} yields {bd_material: {"123"}}, and
        // {bd_material: {"0"}} yields {bd_material: {}}. Null and the literal "null" are dropped
        // as well.
        Map<String, Set<String>> desc = new HashMap<>(bizAssistMap.size());
        for (Map.Entry<String, Set<String>> entry : bizAssistMap.entrySet()) {
            Set<String> values = new HashSet<>();
            if (entry.getValue() != null) {
                for (String v : entry.getValue()) {
                    if (v != null && !"0".equals(v) && !"null".equals(v)) {
                        values.add(v);
                    }
                }
            }
            desc.put(entry.getKey(), values);
        }
        return desc;
    }

    public String getAssistStr() {
        return assistStr;
    }

    public void setAssistStr(String assistStr) {
        this.assistStr = assistStr;
    }

    public String getBizAssistStr() {
        return bizAssistStr;
    }

    public void setBizAssistStr(String bizAssistStr) {
        this.bizAssistStr = bizAssistStr;
    }

    public Set<Long> getRuleEntryIds() {
        return ruleEntryIds;
    }

    public Long getRowAssistId() {
        return rowAssistId;
    }

    public void setRowAssistId(Long rowAssistId) {
        this.rowAssistId = rowAssistId;
    }

    /** 按取值类型记录汇总键的明细；明细为空（非明细模式）时忽略 */
    public void addResultDetailList(BizDataKey key, List<BizDataDetail> details) {
        // A key without a type is skipped because details are grouped by key.getType().
        if (key == null || details == null || key.getType() == null) {
            return;
        }
        // The inner map for a value type is created on first use.
        Map<BizDataKey, List<BizDataDetail>> byKey = resultDetail.computeIfAbsent(key.getType(), t -> new HashMap<>());
        List<BizDataDetail> list = byKey.get(key);
        if (list == null) {
            // On the first call the list is copied, so later appends never change the caller's
            // list.
            byKey.put(key, new ArrayList<>(details));
        } else if (list != details) {
            // A repeat for the same key appends. For example, 2 rows and then 3 rows leaves 5 rows
            // under that key.
            list.addAll(details);
        }
    }

    public Map<BizDataTypeEnum, Map<BizDataKey, List<BizDataDetail>>> getResultDetail() {
        return resultDetail;
    }

    @Override
    public String toString() {
        // Leaves out the assist strings, rule entries and detail lists.
        return "BizResultModel{planDetailId=" + planDetailId + ", currencyId=" + currencyId + ", code=" + code
                + ", status=" + status + ", assist=" + assistMap + ", bizAssist=" + bizAssistMap
                + ", detail=" + detail + "}";
    }
}
