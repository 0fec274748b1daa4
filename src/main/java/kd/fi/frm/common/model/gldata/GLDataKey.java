/*
 * Holds the grouping key for general-ledger balances, made of an ordered set of account ids, a
 * currency id and a map from dimension keys to value texts, and compares by value so it can serve
 * as a hash-map key. setDimDataMap turns every value into text and clears the cached entity view.
 * getFlexDimDataMap builds that view once through ReconciliationUtil.getFlexMap, keeps it in a
 * transient field and returns a deep copy on every call, so callers cannot alter the cache.
 * equals, hashCode and toString read only the three serialized fields.
 */
package kd.fi.frm.common.model.gldata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 总账余额分组键：科目 × 币别 × 核算维度值。按值比较，作为 HashMap 键。
 * <p>
 * dimDataMap 的键是核算维度弹性域字段标识（gl_balance 的 assgrp.value 键），
 * 也可能直接是维度实体标识（无核算维度的科目补 "0" 时）；getFlexDimDataMap 统一转成
 * "维度实体标识 → 值 id 集合"，与业务侧 BizResultModel.getBizAssistMap() 同一键空间。
 * 注意：键放入 Map 后若再调用 setDimDataMap，其哈希值会变化（调用方在遍历中补默认值时不再按键查找）。
 */
public class GLDataKey implements Serializable {

    private static final long serialVersionUID = 8212458766913436742L;

    /**
     * Set equality ignores order, so keys holding the same accounts in a different order are
     * equal; the linked set only fixes the iteration order that toString prints.
     */
    private Set<Long> accountIds = new LinkedHashSet<>();
    private Long currencyId;
    /** 维度键（弹性域字段标识或维度实体标识）→ 值 id，"0" 表示空 */
    private HashMap<String, Object> dimDataMap = new HashMap<>();
    /** getFlexDimDataMap 的缓存 */
    private transient Map<String, Set<String>> flexDimDataMap;

    public GLDataKey() {
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        // The incoming set is copied, so later changes to the caller's set cannot alter a key
        // already stored in a map; null becomes an empty set.
        this.accountIds = accountIds == null ? new LinkedHashSet<>() : new LinkedHashSet<>(accountIds);
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Returns the stored map itself, not a copy; entries put through it skip valueText and leave
     * any cached entity view as it was.
     */
    public Map<String, Object> getDimDataMap() {
        return dimDataMap;
    }

    /** 值统一存为 id 文本（空值为 "0"），使不同来源的同一维度值相等 */
    public void setDimDataMap(Map<String, Object> dimDataMap) {
        HashMap<String, Object> normalized = new HashMap<>();
        if (dimDataMap != null) {
            for (Map.Entry<String, Object> entry : dimDataMap.entrySet()) {
                normalized.put(entry.getKey(), valueText(entry.getValue()));
            }
        }
        this.dimDataMap = normalized;
        // Dropping the cache makes the next getFlexDimDataMap call rebuild the view from the new
        // keys.
        this.flexDimDataMap = null;
    }

    /**
     * 维度实体标识 → 值 id 字符串集合。弹性域字段标识经 ReconciliationUtil.getFlexMap 转为维度实体标识，
     * 无法转换的键原样保留。
     */
    public Map<String, Set<String>> getFlexDimDataMap() {
        Map<String, Set<String>> cached = flexDimDataMap;
        if (cached != null) {
            return copy(cached);
        }
        Map<String, String> keyToEntity = null;
        if (!dimDataMap.isEmpty()) {
            keyToEntity = ReconciliationUtil.getFlexMap(dimDataMap.keySet(), null);
        }
        Map<String, Set<String>> result = new HashMap<>(dimDataMap.size());
        for (Map.Entry<String, Object> entry : dimDataMap.entrySet()) {
            String entity = keyToEntity == null ? null : keyToEntity.get(entry.getKey());
            // A key that getFlexMap cannot translate stays as it is, for example an entity key
            // filled with "0" for an account without dimensions.
            if (entity == null || entity.isEmpty()) {
                entity = entry.getKey();
            }
            // Flex fields that map to the same entity merge into one set, so fields a and b that
            // both map to entity X, with values "5" and "0", give X → {"5", "0"}.
            result.computeIfAbsent(entity, k -> new HashSet<>()).add(String.valueOf(entry.getValue()));
        }
        flexDimDataMap = result;
        return copy(result);
    }

    private static Map<String, Set<String>> copy(Map<String, Set<String>> src) {
        Map<String, Set<String>> c = new HashMap<>(src.size());
        for (Map.Entry<String, Set<String>> e : src.entrySet()) {
            c.put(e.getKey(), new HashSet<>(e.getValue()));
        }
        return c;
    }

    private static String valueText(Object value) {
        if (value == null) {
            return "0";
        }
        if (value instanceof BigDecimal) {
            // Trailing zeros are dropped so scale does not affect equality: 10.00 and 10 both
            // become "10", and 1.50 becomes "1.5".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            // Goes through the decimal text, so Double 12.0 gives "12", the same text a Long 12
            // produces on the branch below.
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        String s = String.valueOf(value).trim();
        return s.isEmpty() ? "0" : s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GLDataKey)) {
            return false;
        }
        GLDataKey other = (GLDataKey) o;
        return Objects.equals(accountIds, other.accountIds)
                && Objects.equals(currencyId, other.currencyId)
                && Objects.equals(dimDataMap, other.dimDataMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountIds, currencyId, dimDataMap);
    }

    @Override
    public String toString() {
        // The TreeMap sorts dimensions by key, so the printed text does not depend on HashMap
        // iteration order.
        return "GLDataKey{accounts=" + accountIds + ", currency=" + currencyId + ", dims=" + new TreeMap<>(dimDataMap) + "}";
    }
}
