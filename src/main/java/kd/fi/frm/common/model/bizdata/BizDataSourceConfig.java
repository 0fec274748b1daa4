/*
 * Carries one rule entry's fetch settings in two layers. The persisted fields are ids, value type,
 * amount formula, bill filter, period and date fields, dimension path maps, allowed value
 * combinations and task size. The runtime handles are transient and marked @JsonIgnore, so they
 * are not written to or read from the JSON message and stay empty or null until compiled again on
 * the receiving side. The setters for collections replace null with an empty ordered collection,
 * and the getters for runtime collections recreate them when null. As a result, callers can add to
 * any collection getter's result without a null check.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.entity.EntityType;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.SourceFieldGetHandle;

/**
 * 取数规则分录配置：一个业务对象、一个取值类型的取数方式。
 * 由 BizDataService.compile() 就地编译（取值句柄、金额所在实体），这些运行期成员不参与 JSON；
 * 以 JSON 随 MQ 消息（bizConfig）传给消费端。
 */
public class BizDataSourceConfig {

    /** 取数规则分录 id */
    private Long ruleEntryId;
    /** 对账任务分录 id（方案分录的执行记录） */
    private Long taskEntryId;
    /** 取值类型 */
    private BizDataTypeEnum type;
    /** 金额类型 */
    private Long amountTypeID;
    /** 金额取值公式 */
    private String amountExp;
    /** 单据过滤条件 */
    private BillFilterCondition billFilter;
    /** 期间字段 */
    private String periodField;
    /** 业务日期字段 */
    private String bizDateField;
    /** 维度实体 → 单据字段路径 */
    private Map<String, String> dimPropMap = new LinkedHashMap<>();
    /** 维度实体 → 维度 masterid 字段路径 */
    private Map<String, String> dimPropMasterIdMap = new LinkedHashMap<>();
    /** 允许的维度值组合（维度实体 → 值） */
    private Set<Map<String, Object>> assIdSetList = new LinkedHashSet<>();
    /** 预估数据量，用于大任务优先调度 */
    private int taskSize;

    // ---------- 运行期（编译结果） ----------
    private transient AmountGetHandle amountGetHandle;
    /**
     * Set only through its setter here; like the other runtime fields it is absent from the JSON
     * form.
     */
    private transient ConditionGetHandle billFilterGetHandle;
    /**
     * Runtime handles for reading dimension values. This is a HashMap, so unlike dimPropMap it
     * keeps no insertion order.
     */
    private transient Map<String, SourceFieldGetHandle<Object>> dimPropGetHandle = new HashMap<>();
    /**
     * Runtime handles for dimension masterid values. Like dimPropGetHandle it is an unordered
     * HashMap that is not serialized to JSON.
     */
    private transient Map<String, SourceFieldGetHandle<Object>> dimPropMasterIdGetHandle = new HashMap<>();
    private transient EntityType selectedSourceEntity;
    /**
     * An ArrayList, so entity keys keep the order they were added in and duplicates are not
     * removed.
     */
    private transient List<String> selectedEntityKeys = new ArrayList<>();

    public BizDataSourceConfig() {
    }

    public Long getRuleEntryId() {
        return ruleEntryId;
    }

    public void setRuleEntryId(Long ruleEntryId) {
        this.ruleEntryId = ruleEntryId;
    }

    public Long getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(Long taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public BizDataTypeEnum getType() {
        return type;
    }

    public void setType(BizDataTypeEnum type) {
        this.type = type;
    }

    public Long getAmountTypeID() {
        return amountTypeID;
    }

    public void setAmountTypeID(Long amountTypeID) {
        this.amountTypeID = amountTypeID;
    }

    public String getAmountExp() {
        return amountExp;
    }

    public void setAmountExp(String amountExp) {
        this.amountExp = amountExp;
    }

    public BillFilterCondition getBillFilter() {
        return billFilter;
    }

    public void setBillFilter(BillFilterCondition billFilter) {
        this.billFilter = billFilter;
    }

    public String getPeriodField() {
        return periodField;
    }

    public void setPeriodField(String periodField) {
        this.periodField = periodField;
    }

    public String getBizDateField() {
        return bizDateField;
    }

    public void setBizDateField(String bizDateField) {
        this.bizDateField = bizDateField;
    }

    public Map<String, String> getDimPropMap() {
        return dimPropMap;
    }

    public void setDimPropMap(Map<String, String> dimPropMap) {
        // Null becomes a fresh LinkedHashMap so the getter never returns null after this call. A
        // non-null map is stored as given, not copied, so later changes by the caller show up
        // here.
        this.dimPropMap = dimPropMap == null ? new LinkedHashMap<>() : dimPropMap;
    }

    public Map<String, String> getDimPropMasterIdMap() {
        return dimPropMasterIdMap;
    }

    public void setDimPropMasterIdMap(Map<String, String> dimPropMasterIdMap) {
        // Same null handling as setDimPropMap. The given map is stored without copying.
        this.dimPropMasterIdMap = dimPropMasterIdMap == null ? new LinkedHashMap<>() : dimPropMasterIdMap;
    }

    public Set<Map<String, Object>> getAssIdSetList() {
        return assIdSetList;
    }

    public void setAssIdSetList(Set<Map<String, Object>> assIdSetList) {
        // Elements are maps, so two combinations with equal entries count as one. A map changed
        // after it is added to the set can no longer be found by hash lookup.
        this.assIdSetList = assIdSetList == null ? new LinkedHashSet<>() : assIdSetList;
    }

    public int getTaskSize() {
        return taskSize;
    }

    public void setTaskSize(int taskSize) {
        this.taskSize = taskSize;
    }

    // ================= 运行期 =================

    @JsonIgnore
    public AmountGetHandle getAmountGetHandle() {
        // Null until the compile step sets it. Jackson skips it because both accessors carry
        // @JsonIgnore.
        return amountGetHandle;
    }

    @JsonIgnore
    public void setAmountGetHandle(AmountGetHandle amountGetHandle) {
        this.amountGetHandle = amountGetHandle;
    }

    @JsonIgnore
    public void setBillFilterGetHandle(ConditionGetHandle billFilterGetHandle) {
        this.billFilterGetHandle = billFilterGetHandle;
    }

    @JsonIgnore
    public Map<String, SourceFieldGetHandle<Object>> getDimPropGetHandle() {
        // Recreated when null so callers can put handles straight into the returned map.
        if (dimPropGetHandle == null) {
            dimPropGetHandle = new HashMap<>();
        }
        return dimPropGetHandle;
    }

    @JsonIgnore
    public Map<String, SourceFieldGetHandle<Object>> getDimPropMasterIdGetHandle() {
        // Same lazy re-creation as getDimPropGetHandle, for the masterid handles.
        if (dimPropMasterIdGetHandle == null) {
            dimPropMasterIdGetHandle = new HashMap<>();
        }
        return dimPropMasterIdGetHandle;
    }

    @JsonIgnore
    public EntityType getSelectedSourceEntity() {
        return selectedSourceEntity;
    }

    @JsonIgnore
    public void setSelectedSourceEntity(EntityType selectedSourceEntity) {
        this.selectedSourceEntity = selectedSourceEntity;
    }

    /** 金额公式涉及的实体标识（编译时填充） */
    @JsonIgnore
    public List<String> getSelectedEntityKeys() {
        // Recreated when null so the compile step can append entity keys without checking first.
        if (selectedEntityKeys == null) {
            selectedEntityKeys = new ArrayList<>();
        }
        return selectedEntityKeys;
    }

    @Override
    public String toString() {
        // Lists only the ids, type and amount settings. The filter, dimension maps and compiled
        // handles are left out.
        return "BizDataSourceConfig{ruleEntryId=" + ruleEntryId + ", taskEntryId=" + taskEntryId + ", type=" + type
                + ", amountTypeID=" + amountTypeID + ", amountExp=" + amountExp + "}";
    }
}
