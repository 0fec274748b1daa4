/*
 * Describes one account group for fetching general ledger balances by dimension. It holds account
 * ids, dimension entity keys, flex field ids, an ignore-empty flag, and allowed value ids per flex
 * field. Every collection setter replaces null with an empty insertion-ordered collection and
 * stores a non-null argument without copying it. hasAssistValueRange reports whether any flex
 * field actually carries values.
 */
package kd.fi.frm.common.model2;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 按核算维度取总账余额的一组科目及维度设置（GLDataService2）。
 */
public class GLAccountConfig2 {

    /**
     * A LinkedHashSet keeps accounts in the order added and drops duplicates.
     */
    private Set<Long> accountIds = new LinkedHashSet<>();
    /** 要核对的核算维度（维度实体标识），空表示不核对维度 */
    private Set<String> flexfields = new LinkedHashSet<>();
    /** 核算维度的弹性域字段标识 */
    private Set<String> asstTypeflexIds = new LinkedHashSet<>();
    private boolean ignoreEmpty;
    /** 弹性域字段标识 → 允许的维度值 id（统计、汇总过滤） */
    private Map<String, Set<Long>> assistValueRange = new LinkedHashMap<>();

    public GLAccountConfig2() {
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds == null ? new LinkedHashSet<>() : accountIds;
    }

    public Set<String> getFlexfields() {
        return flexfields;
    }

    public void setFlexfields(Set<String> flexfields) {
        this.flexfields = flexfields == null ? new LinkedHashSet<>() : flexfields;
    }

    public Set<String> getAsstTypeflexIds() {
        return asstTypeflexIds;
    }

    public void setAsstTypeflexIds(Set<String> asstTypeflexIds) {
        this.asstTypeflexIds = asstTypeflexIds == null ? new LinkedHashSet<>() : asstTypeflexIds;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    public Map<String, Set<Long>> getAssistValueRange() {
        return assistValueRange;
    }

    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) {
        this.assistValueRange = assistValueRange == null ? new LinkedHashMap<>() : assistValueRange;
    }

    /** 是否配置了维度值范围（任一维度有值） */
    public boolean hasAssistValueRange() {
        // Returns true as soon as one flex field has a non-empty set. A map such as {f1: [], f2:
        // null} gives false, the same as an empty map.
        for (Set<Long> values : assistValueRange.values()) {
            if (values != null && !values.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
