/*
 * Wraps one ordered, duplicate-free set of account ids that is used as a group when fetching
 * general ledger balances by account. The setter swaps null for an empty set and stores a non-null
 * set without copying it.
 */
package kd.fi.frm.common.model.gldata;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 科目维度取总账余额的一组科目。
 */
public class GLAccountConfig {

    private Set<Long> accountIds = new LinkedHashSet<>();

    public GLAccountConfig() {
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds == null ? new LinkedHashSet<>() : accountIds;
    }

    @Override
    public String toString() {
        return "GLAccountConfig{accountIds=" + accountIds + "}";
    }
}
