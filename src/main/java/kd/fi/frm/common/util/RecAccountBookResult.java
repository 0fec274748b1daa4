/*
 * Carries the outcome of resolving an org's business books or business orgs: a failure code, or
 * else the set of ids.
 */
package kd.fi.frm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 业务账簿/业务组织解析结果：code 为空表示成功
 */
public class RecAccountBookResult {

    private ReconcilationResultEnum code;
    private Set<Long> bizIds = new HashSet<>();

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    /** 业务账簿 id 或业务组织 id（可变集合） */
    public Set<Long> getBizIds() {
        return bizIds;
    }

    public void setBizIds(Set<Long> bizIds) {
        // Stores a copy, so later changes to the caller's set do not reach this result; null
        // becomes an empty set, so getBizIds never returns null.
        this.bizIds = bizIds == null ? new HashSet<>() : new HashSet<>(bizIds);
    }
}
