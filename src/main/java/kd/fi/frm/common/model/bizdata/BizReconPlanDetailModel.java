/*
 * Describes one plan entry: its accounts, amount types, currencies, two differently keyed views of
 * dimensions, empty-value handling, allowed dimension values, business dimension combinations and
 * a material category mapping. Every collection setter swaps null for an empty collection of the
 * same ordering kind, and stores a non-null argument without copying it. Two getters compute their
 * result. getHasAccount falls back to whether accountIds is empty. getBizDimKeys substitutes a
 * single empty combination when none is set.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.frm.common.enums.AssistTypeEnum;

/**
 * 对账方案分录：对哪些科目、核算维度、金额类型进行对账。
 * 以 JSON 随 MQ 消息（planDetailModel）传给消费端。
 * <p>
 * 维度的两种键：assistAcctTypeList / ignoreEmptyFlexs 为维度基础资料实体标识（如 bd_material），
 * assistFlexIdList / assistValueRange 的键为核算维度的弹性域字段标识（gl_balance 的 assgrp.value 键）。
 */
public class BizReconPlanDetailModel {

    private Long id;
    /**
     * Defaults to Acct, so an entry built without setAssistType reports that type rather than
     * null.
     */
    private AssistTypeEnum assistType = AssistTypeEnum.Acct;
    /**
     * A LinkedHashSet keeps accounts in the order added and drops duplicate ids.
     */
    private Set<Long> accountIds = new LinkedHashSet<>();
    /** 分录是否配置了科目；未设置时按 accountIds 是否为空判断 */
    private Boolean hasAccount;
    /** 金额类型 */
    private Set<Long> amountTypeList = new LinkedHashSet<>();
    /** 指定币别，空表示账簿本位币 */
    private Set<Long> currencyIds = new LinkedHashSet<>();
    /** 核算维度（维度实体标识） */
    private List<String> assistAcctTypeList = new ArrayList<>();
    /** 核算维度（弹性域字段标识） */
    private List<String> assistFlexIdList = new ArrayList<>();
    /** 忽略空值 */
    private boolean ignoreEmpty;
    /** 忽略空值的维度（维度实体标识） */
    private List<String> ignoreEmptyFlexs = new ArrayList<>();
    /** 弹性域字段标识 → 允许的维度值 id */
    private Map<String, Set<Long>> assistValueRange = new LinkedHashMap<>();
    /** 业务维度值组合，每个组合为 "维度实体:值" 列表 */
    private List<List<String>> bizDimKeys = new ArrayList<>();
    /** 按物料大类对账 */
    private boolean materialCategory;
    /** 物料 masterid → 大类序号 */
    private Map<String, Integer> materialCategoryMap = new HashMap<>();
    /** 大类序号 → 物料分类 id */
    private Map<Integer, String> indexMaterialCategoryMap = new HashMap<>();

    public BizReconPlanDetailModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AssistTypeEnum getAssistType() {
        return assistType;
    }

    public void setAssistType(AssistTypeEnum assistType) {
        this.assistType = assistType;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        // A null argument becomes an empty set, which also makes getHasAccount return false while
        // hasAccount is unset.
        this.accountIds = accountIds == null ? new LinkedHashSet<>() : accountIds;
    }

    public boolean getHasAccount() {
        // An explicit flag wins. When it is null, accountIds {1001} gives true and an empty set
        // gives false. The primitive return type means null never reaches callers.
        return hasAccount != null ? hasAccount : !accountIds.isEmpty();
    }

    public void setHasAccount(Boolean hasAccount) {
        // Passing null restores the fallback based on accountIds.
        this.hasAccount = hasAccount;
    }

    public Set<Long> getAmountTypeList() {
        return amountTypeList;
    }

    public void setAmountTypeList(Set<Long> amountTypeList) {
        this.amountTypeList = amountTypeList == null ? new LinkedHashSet<>() : amountTypeList;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds == null ? new LinkedHashSet<>() : currencyIds;
    }

    public List<String> getAssistAcctTypeList() {
        return assistAcctTypeList;
    }

    public void setAssistAcctTypeList(List<String> assistAcctTypeList) {
        this.assistAcctTypeList = assistAcctTypeList == null ? new ArrayList<>() : assistAcctTypeList;
    }

    public List<String> getAssistFlexIdList() {
        return assistFlexIdList;
    }

    public void setAssistFlexIdList(List<String> assistFlexIdList) {
        this.assistFlexIdList = assistFlexIdList == null ? new ArrayList<>() : assistFlexIdList;
    }

    public boolean isIgnoreEmpty() {
        return ignoreEmpty;
    }

    public void setIgnoreEmpty(boolean ignoreEmpty) {
        this.ignoreEmpty = ignoreEmpty;
    }

    public List<String> getIgnoreEmptyFlexs() {
        return ignoreEmptyFlexs;
    }

    public void setIgnoreEmptyFlexs(List<String> ignoreEmptyFlexs) {
        this.ignoreEmptyFlexs = ignoreEmptyFlexs == null ? new ArrayList<>() : ignoreEmptyFlexs;
    }

    public Map<String, Set<Long>> getAssistValueRange() {
        return assistValueRange;
    }

    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) {
        // A LinkedHashMap keeps the flex field ids in the order they were configured.
        this.assistValueRange = assistValueRange == null ? new LinkedHashMap<>() : assistValueRange;
    }

    /**
     * 业务维度值组合；未配置时返回一个空组合（不限制维度，任何业务数据都包含空组合）。
     */
    public List<List<String>> getBizDimKeys() {
        // Returns a new one-element list holding an empty list, while the field itself stays
        // empty. Adding to that returned list therefore does not change this object. In the
        // non-empty case the stored list is returned live.
        if (bizDimKeys.isEmpty()) {
            List<List<String>> all = new ArrayList<>(1);
            all.add(new ArrayList<>());
            return all;
        }
        return bizDimKeys;
    }

    public void setBizDimKeys(List<List<String>> bizDimKeys) {
        // Null becomes an empty list, which then makes the getter return the single empty
        // combination.
        this.bizDimKeys = bizDimKeys == null ? new ArrayList<>() : bizDimKeys;
    }

    public boolean isMaterialCategory() {
        return materialCategory;
    }

    public void setMaterialCategory(boolean materialCategory) {
        this.materialCategory = materialCategory;
    }

    public Map<String, Integer> getMaterialCategoryMap() {
        return materialCategoryMap;
    }

    public void setMaterialCategoryMap(Map<String, Integer> materialCategoryMap) {
        // The two category maps are set independently, and nothing here keeps masterid→index and
        // index→category consistent. Callers set both together.
        this.materialCategoryMap = materialCategoryMap == null ? new HashMap<>() : materialCategoryMap;
    }

    public Map<Integer, String> getIndexMaterialCategoryMap() {
        return indexMaterialCategoryMap;
    }

    public void setIndexMaterialCategoryMap(Map<Integer, String> indexMaterialCategoryMap) {
        this.indexMaterialCategoryMap = indexMaterialCategoryMap == null ? new HashMap<>() : indexMaterialCategoryMap;
    }

    @Override
    public String toString() {
        // Leaves out currencies, flex ids, value ranges, dimension combinations and material
        // settings.
        return "BizReconPlanDetailModel{id=" + id + ", assistType=" + assistType + ", accountIds=" + accountIds
                + ", amountTypes=" + amountTypeList + ", assistTypes=" + assistAcctTypeList + "}";
    }
}
