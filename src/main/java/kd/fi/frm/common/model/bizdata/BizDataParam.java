/*
 * Carries one business object's extraction settings between the message producer and consumer.
 * These cover entity and app, period, accounting org, output type, currency and org fields,
 * filters, and the list of rule-entry source configs. taskInfo is marked transient and excluded by
 * @JsonIgnore, so after parsing the consumer must set it again before anything reads the task.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 一个业务对象的业务取数参数（每个业务对象一个，含该对象的全部取数规则分录配置）。
 * 以 JSON 随 MQ 消息（bizParam）传给消费端；任务信息不参与 JSON，由消费端重新设置。
 */
public class BizDataParam {

    /** 业务对象（实体标识） */
    private String entityKey;
    /** 业务对象所属应用编码，如 ar、ap、cal */
    private String appNumber;
    /** 业务应用 id */
    private String appId;
    private Long periodid;
    private Long acctOrgID;
    private DataTypeEnum dataType;
    private boolean init;
    /** 忽略维度值为空的数据 */
    private boolean ignoreEmpty;
    /** 单据币别字段 */
    private String currencyField;
    /** 方案分录指定的币别，空表示账簿本位币 */
    private Set<Long> currencyIds = new LinkedHashSet<>();
    /** 单据业务组织字段 */
    private String bizOrgField;
    /** 取数规则分录配置 */
    private List<BizDataSourceConfig> sourceConfigs = new ArrayList<>();
    /** 业务辅助维度过滤：维度实体 → 允许的值 */
    private Map<String, Set<Object>> bizAssistIdSetMap = new HashMap<>();
    /** 维度过滤：维度实体 → 允许的值（只放非空集合） */
    private Map<String, Set<Object>> assIdSetMap = new HashMap<>();
    /** 只取这些单据 */
    private Set<Long> billIdSet;
    /** 排除这些单据（已关联凭证） */
    private Set<Long> recordIds;

    private transient TaskInfo taskInfo;

    public BizDataParam() {
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public Long getAcctOrgID() {
        return acctOrgID;
    }

    public void setAcctOrgID(Long acctOrgID) {
        this.acctOrgID = acctOrgID;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        // Null is replaced with an empty set so callers can iterate without a check. A non-null
        // set is kept as the same instance rather than copied.
        this.currencyIds = currencyIds == null ? new LinkedHashSet<>() : currencyIds;
    }

    public String getBizOrgField() {
        return bizOrgField;
    }

    public void setBizOrgField(String bizOrgField) {
        this.bizOrgField = bizOrgField;
    }

    public List<BizDataSourceConfig> getSourceConfigs() {
        return sourceConfigs;
    }

    public void setSourceConfigs(List<BizDataSourceConfig> sourceConfigs) {
        // Null becomes an empty list, and a non-null list is kept as the same instance rather than
        // copied.
        this.sourceConfigs = sourceConfigs == null ? new ArrayList<>() : sourceConfigs;
    }

    public Map<String, Set<Object>> getBizAssistIdSetMap() {
        return bizAssistIdSetMap;
    }

    public void setBizAssistIdSetMap(Map<String, Set<Object>> bizAssistIdSetMap) {
        // Unlike the neighbouring setters, this one stores null as given, so getBizAssistIdSetMap
        // can return null afterwards.
        this.bizAssistIdSetMap = bizAssistIdSetMap;
    }

    public Map<String, Set<Object>> getAssIdSetMap() {
        return assIdSetMap;
    }

    public void setAssIdSetMap(Map<String, Set<Object>> assIdSetMap) {
        // Null becomes an empty map so callers can iterate it directly; a given map is kept as is.
        this.assIdSetMap = assIdSetMap == null ? new HashMap<>() : assIdSetMap;
    }

    public Set<Long> getBillIdSet() {
        return billIdSet;
    }

    public void setBillIdSet(Set<Long> billIdSet) {
        // Stored as given, so null stays distinct from an empty set.
        this.billIdSet = billIdSet;
    }

    public Set<Long> getRecordIds() {
        return recordIds;
    }

    public void setRecordIds(Set<Long> recordIds) {
        // Stored as given, so null stays distinct from an empty set.
        this.recordIds = recordIds;
    }

    @JsonIgnore
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    @JsonIgnore
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    @Override
    public String toString() {
        // Logs only the number of configs. The setter turns null into an empty list, which lets
        // size() run here without a null check.
        return "BizDataParam{entityKey=" + entityKey + ", appNumber=" + appNumber + ", periodid=" + periodid
                + ", acctOrgID=" + acctOrgID + ", dataType=" + dataType + ", configs=" + sourceConfigs.size() + "}";
    }
}
