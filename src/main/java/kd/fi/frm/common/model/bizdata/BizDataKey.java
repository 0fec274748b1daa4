/*
 * Identifies one aggregation bucket of business amounts. Equality and hash cover type, amount
 * type, currency, entity, business org, the dimension-id map and the rule-entry ids. dimDataMap
 * and ruleEntryIds are exposed as mutable collections and take part in hashCode, so they must be
 * complete before the key goes into a map; changing them afterwards strands the key in the wrong
 * hash bucket. getDimKeys expands the dimension map into every value combination.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 业务数据汇总键：取值类型 × 金额类型 × 币别 × 维度值（明细模式下再加业务实体和业务组织）。
 * 作为 HashMap 键使用，按值比较；Java 序列化后（MQ 中间结果缓存）重新作为键使用。
 * equals/hashCode 不含 dimMasterIdDataMap 和 catNames：这两项在键已放入 Map 后仍会被修改。
 */
public class BizDataKey implements Serializable {

    private static final long serialVersionUID = 3316853457016547001L;

    private BizDataTypeEnum type;
    private Long amountTypeID;
    private String entityKey;
    private Long bizOrgID;
    private Long currencyId;
    /** 维度实体 → 维度值 id（字符串，"0" 表示空） */
    private HashMap<String, Set<String>> dimDataMap = new HashMap<>();
    /** 维度实体 → 维度值 masterid（字符串） */
    private Map<String, Set<String>> dimMasterIdDataMap = new HashMap<>();
    /** 产生该键的取数规则分录 */
    private LinkedHashSet<Long> ruleEntryIds = new LinkedHashSet<>();
    /** 维度描述 */
    private String catNames;

    public BizDataKey() {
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

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Long getBizOrgID() {
        return bizOrgID;
    }

    public void setBizOrgID(Long bizOrgID) {
        this.bizOrgID = bizOrgID;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Null ids are skipped. The linked set keeps insertion order, but equality between keys
     * ignores that order because Set.equals compares contents only.
     */
    public void addRuleEntryId(Long ruleEntryId) {
        if (ruleEntryId != null) {
            ruleEntryIds.add(ruleEntryId);
        }
    }

    public Set<Long> getRuleEntryIds() {
        return ruleEntryIds;
    }

    public Map<String, Set<String>> getDimDataMap() {
        return dimDataMap;
    }

    public Map<String, Set<String>> getDimMasterIdDataMap() {
        return dimMasterIdDataMap;
    }

    public void setDimMasterIdDataMap(Map<String, Set<String>> dimMasterIdDataMap) {
        // Makes a shallow copy: the outer map is new but the value sets are shared with the
        // caller. Null becomes an empty map.
        this.dimMasterIdDataMap = dimMasterIdDataMap == null ? new HashMap<>() : new HashMap<>(dimMasterIdDataMap);
    }

    /** dimMasterIdDataMap 的 Long 形式；无法解析的值（如 "null"）忽略，空集合的维度保留 */
    public Map<String, Set<Long>> getDimMasterIdLongMap() {
        // Every dimension key is carried into the result. Values for which
        // ReconciliationUtil.toLong returns null are dropped, and a null or empty value set
        // becomes an empty set.
        Map<String, Set<Long>> result = new HashMap<>(dimMasterIdDataMap.size());
        for (Map.Entry<String, Set<String>> entry : dimMasterIdDataMap.entrySet()) {
            Set<Long> ids = new HashSet<>();
            if (entry.getValue() != null) {
                for (String v : entry.getValue()) {
                    Long id = ReconciliationUtil.toLong(v);
                    if (id != null) {
                        ids.add(id);
                    }
                }
            }
            result.put(entry.getKey(), ids);
        }
        return result;
    }

    /**
     * 维度值组合："维度实体:值" 列表，按 dimDataMap 做笛卡尔积（维度按名称排序），每个组合一个列表。
     * 没有维度时返回一个空列表。
     */
    public List<List<String>> getDimKeys() {
        // Starts from one empty combination. For each dimension in sorted name order, every value
        // is appended to every existing prefix, and dimensions without values are skipped rather
        // than emptying the product. Example: {dept:[a,b], cust:[x]} gives [[cust:x, dept:a],
        // [cust:x, dept:b]].
        List<List<String>> result = new ArrayList<>();
        result.add(new ArrayList<>());
        for (Map.Entry<String, Set<String>> entry : new TreeMap<>(dimDataMap).entrySet()) {
            Set<String> values = entry.getValue();
            if (values == null || values.isEmpty()) {
                continue;
            }
            List<List<String>> next = new ArrayList<>(result.size() * values.size());
            for (List<String> prefix : result) {
                for (String v : values) {
                    List<String> combo = new ArrayList<>(prefix);
                    combo.add(entry.getKey() + ":" + v);
                    next.add(combo);
                }
            }
            result = next;
        }
        return result;
    }

    public String getCatNames() {
        return catNames;
    }

    public void setCatNames(String catNames) {
        this.catNames = catNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BizDataKey)) {
            return false;
        }
        BizDataKey other = (BizDataKey) o;
        // The enum is compared by identity and the collections by content, so two separately built
        // keys with the same values are equal.
        return type == other.type
                && Objects.equals(amountTypeID, other.amountTypeID)
                && Objects.equals(currencyId, other.currencyId)
                && Objects.equals(entityKey, other.entityKey)
                && Objects.equals(bizOrgID, other.bizOrgID)
                && Objects.equals(dimDataMap, other.dimDataMap)
                && Objects.equals(ruleEntryIds, other.ruleEntryIds);
    }

    @Override
    public int hashCode() {
        // Must hash exactly the fields compared in equals. Any field added to one must be added to
        // the other, or equal keys could land in different buckets.
        return Objects.hash(type, amountTypeID, currencyId, entityKey, bizOrgID, dimDataMap, ruleEntryIds);
    }

    @Override
    public String toString() {
        // Dimensions are printed through a TreeMap so that log lines list them in a stable sorted
        // order.
        return "BizDataKey{type=" + type + ", amountType=" + amountTypeID + ", currency=" + currencyId
                + (entityKey == null ? "" : ", entity=" + entityKey)
                + (bizOrgID == null ? "" : ", bizOrg=" + bizOrgID)
                + ", dims=" + new TreeMap<>(dimDataMap) + ", rules=" + ruleEntryIds + "}";
    }
}
