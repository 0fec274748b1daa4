/*
 * Builds business-data query parameters for one reconciliation plan entry from a data-rule object.
 * getDataRuleParam first works out values that apply to the whole plan entry: the dimension
 * entities to read, the allowed business-dimension value combinations, and the value ranges
 * expanded to every version of each master id. In detail mode it also works out the ids parsed
 * from the bizAssist JSON. It then walks the rule's entry rows and filters them with qualify. Rows
 * are grouped by business entity number into one BizDataParam each, and every kept row adds one
 * BizDataSourceConfig built by newConfig. Each param gets its own copies of the id-set maps and
 * each config its own copies of the combination maps, so adding to one never changes another. Key
 * conversion, metadata checks and master-id expansion go through ReconciliationUtil.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BillFilterCondition;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 取数规则 → 业务数据取数参数
 */
public class ReconciliationParmUtil {

    private static final Log logger = LogFactory.getLog(ReconciliationParmUtil.class);

    /** 取数规则分录的维度子分录 */
    public static final String DIM_ENTRY = "dimentry";
    /** 未配置业务组织字段时的默认字段 */
    private static final String DEFAULT_BIZORG_FIELD = "org";

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private ReconciliationParmUtil() {
    }

    /**
     * 一个方案分录 + 取数规则 → 每个业务对象一个取数参数，每个符合条件的规则分录一个取数配置。每次返回新对象，从不返回 null。
     */
    public static List<BizDataParam> getDataRuleParam(BizReconPlanDetailModel planDetail, DynamicObject dataRule,
                                                      Set<Long> amountTypeIds, ReconciliationParamModel paramModel,
                                                      Long orgId, ReconAmountTypeEnum reconAmountType) {
        // A null plan entry or a null rule gives an empty list rather than an error.
        List<BizDataParam> result = new ArrayList<>();
        if (planDetail == null || dataRule == null) {
            return result;
        }
        // paramModel must not be null; it is read here before any check. Detail mode changes two
        // later steps: dimension rows are kept even when their entity is not in dimEntities, and
        // bizAssist ids are parsed.
        boolean detailMode = DataTypeEnum.Detail == paramModel.getDataType();
        // In detail mode getDimEntities also parses bizAssist for its keys, so the same JSON is
        // read twice in one call.
        Set<String> dimEntities = getDimEntities(planDetail, paramModel, detailMode);
        Set<Map<String, Object>> assIdSetList = getAssIdSetList(planDetail);
        Map<String, Set<Object>> assIdSetMap = getAssIdSetMap(planDetail);
        Map<String, Set<Object>> bizAssistIdSetMap = detailMode ? parseBizAssist(paramModel.getBizAssist())
                : new HashMap<>();
        TaskInfo taskInfo = paramModel.getTaskInfo();
        // The task entry id is looked up once per call and shared by every config built below. It
        // stays null when the parameter model carries no task.
        Long taskEntryId = taskInfo == null ? null : TaskDao.getTaskEntryId(taskInfo.getId(), planDetail.getId());

        // Keyed by entity number, and insertion-ordered, so the returned list follows the order in
        // which entities first appear among the rule rows.
        Map<String, BizDataParam> paramMap = new LinkedHashMap<>();
        DynamicObjectCollection rows = dataRule.getDynamicObjectCollection(ReconciliationUtil.ENTRY);
        for (DynamicObject row : rows) {
            BizDataTypeEnum type = BizDataTypeEnum.getEnum(row.getInt("datatype"));
            if (!qualify(row, type, amountTypeIds, paramModel, reconAmountType)) {
                continue;
            }
            // Prefers the referenced object's number. If that is blank, it falls back to
            // ReconciliationUtil.str of the raw value, which is the primary key when the value is
            // a DynamicObject. Rows where both are blank are skipped.
            String entityKey = row.getString("bizobj.number");
            if (ReconciliationUtil.isBlank(entityKey)) {
                entityKey = ReconciliationUtil.str(row.get("bizobj"));
            }
            if (ReconciliationUtil.isBlank(entityKey)) {
                continue;
            }
            // The first qualifying row for an entity creates its param. Later rows for the same
            // entity only set fields that are still unset and append configs.
            BizDataParam param = paramMap.get(entityKey);
            if (param == null) {
                param = newParam(entityKey, planDetail, paramModel, orgId, taskInfo);
                param.setAssIdSetMap(copy(assIdSetMap));
                param.setBizAssistIdSetMap(copy(bizAssistIdSetMap));
                paramMap.put(entityKey, param);
            }
            // The first non-blank currency field among an entity's rows wins, and later rows
            // cannot replace it.
            String currencyField = trim(row.getString("currencyfield"));
            if (ReconciliationUtil.isBlank(param.getCurrencyField()) && currencyField != null) {
                param.setCurrencyField(currencyField);
            }
            // The param starts with the default "org". A row's field replaces it only while the
            // value still equals "org". For example, rows giving "org" then "salesorg" end with
            // "salesorg", but rows giving "salesorg" then "bizorg" keep "salesorg".
            String bizOrgField = trim(row.getString("bizorgfield"));
            if (bizOrgField != null && DEFAULT_BIZORG_FIELD.equals(param.getBizOrgField())) {
                param.setBizOrgField(bizOrgField);
            }
            // When amounts are not in local currency, every qualifying row must name its own
            // currency field. The check uses the row's value, so a row without one throws even if
            // an earlier row of the same entity supplied one. The error code is the index of the
            // error result enum.
            if (!paramModel.isLocalCurrency() && currencyField == null) {
                String msg = String.format(ResManager.loadKDString(
                        "[名称:编码]为[%1$s:%2$s]的取数规则，取数类型为[%3$s]，业务对象为[%4$s]的分录行，通用设置未配置币别",
                        "ReconciliationParmUtil_0", "fi-frm-common"), dataRule.getString("name"),
                        dataRule.getString("number"), type.getName(), getBizObjName(row, entityKey));
                throw new KDBizException(new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), msg));
            }
            // Each qualifying row becomes exactly one config under its entity's param.
            param.getSourceConfigs().add(newConfig(row, type, dimEntities, detailMode, assIdSetList, taskEntryId));
        }
        result.addAll(paramMap.values());
        return result;
    }

    /** 规则分录是否参与本次取数 */
    private static boolean qualify(DynamicObject row, BizDataTypeEnum type, Set<Long> amountTypeIds,
                                   ReconciliationParamModel paramModel, ReconAmountTypeEnum reconAmountType) {
        // Data type codes that map to no enum value are never used.
        if (type == null) {
            return false;
        }
        // 初始化检查只取初始化期初，其余只取期初、借方、贷方、期末
        if (paramModel.isInit() != (type == BizDataTypeEnum.Init)) {
            return false;
        }
        // isTypeOfAmountType always accepts Init, so this step only narrows the non-Init rows.
        if (!ReconciliationUtil.isTypeOfAmountType(type.getValue(), reconAmountType)) {
            return false;
        }
        // The amount-type filter applies only when the allowed set is non-empty and the row has a
        // non-null, non-zero amount type. Rows with no amount type always pass.
        Long amountType = ReconciliationUtil.pk(row.get("amounttype"));
        if (amountTypeIds != null && !amountTypeIds.isEmpty() && ReconciliationUtil.isValid(amountType)
                && !amountTypeIds.contains(amountType)) {
            return false;
        }
        // In analyze mode with a non-empty rule-id list, this is the last gate: a row passes only
        // if its own entry primary key is listed, on top of all earlier checks.
        if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeRuleIds() != null
                && !paramModel.getAnalyzeRuleIds().isEmpty()) {
            return paramModel.getAnalyzeRuleIds().contains(ReconciliationUtil.pk(row.getPkValue()));
        }
        return true;
    }

    /**
     * Creates the per-entity param with values shared by all of that entity's configs.
     * planDetail.getCurrencyIds() must not be null, since it is copied into a new LinkedHashSet.
     * The business org field starts at the default, and getDataRuleParam may override it.
     */
    private static BizDataParam newParam(String entityKey, BizReconPlanDetailModel planDetail,
                                         ReconciliationParamModel paramModel, Long orgId, TaskInfo taskInfo) {
        BizDataParam param = new BizDataParam();
        param.setEntityKey(entityKey);
        param.setAppNumber(getAppNumber(entityKey));
        param.setAppId(taskInfo == null ? null : taskInfo.getAppId());
        param.setPeriodid(paramModel.getPeriodId());
        param.setAcctOrgID(orgId);
        param.setDataType(paramModel.getDataType());
        param.setInit(paramModel.isInit());
        param.setIgnoreEmpty(planDetail.isIgnoreEmpty());
        param.setCurrencyIds(new LinkedHashSet<>(planDetail.getCurrencyIds()));
        param.setBizOrgField(DEFAULT_BIZORG_FIELD);
        param.setSourceConfigs(new ArrayList<>());
        param.setTaskInfo(taskInfo);
        return param;
    }

    /**
     * Builds one query config from a rule row. A missing amount type is stored as 0L. A blank bill
     * filter leaves the filter unset, and blank period and date fields become null.
     */
    private static BizDataSourceConfig newConfig(DynamicObject row, BizDataTypeEnum type, Set<String> dimEntities,
                                                 boolean detailMode, Set<Map<String, Object>> assIdSetList,
                                                 Long taskEntryId) {
        BizDataSourceConfig cfg = new BizDataSourceConfig();
        cfg.setRuleEntryId(ReconciliationUtil.pk(row.getPkValue()));
        cfg.setTaskEntryId(taskEntryId);
        cfg.setType(type);
        Long amountType = ReconciliationUtil.pk(row.get("amounttype"));
        cfg.setAmountTypeID(amountType == null ? 0L : amountType);
        cfg.setAmountExp(getAmountExp(row.getString("amount_tag")));
        String filter = trim(row.getString("billfilter"));
        if (filter != null) {
            cfg.setBillFilter(new BillFilterCondition(filter, null));
        }
        cfg.setPeriodField(trim(row.getString("periodfield")));
        cfg.setBizDateField(trim(row.getString("datefield")));
        Map<String, String> dimPropMap = new LinkedHashMap<>();
        Map<String, String> dimPropMasterIdMap = new LinkedHashMap<>();
        DynamicObjectCollection dims = row.getDynamicObjectCollection(DIM_ENTRY);
        if (dims != null) {
            // If two dimension rows name the same entity, the later row's field replaces the
            // earlier one in both maps.
            for (DynamicObject dim : dims) {
                String entity = trim(dim.getString("dimentity"));
                String field = trim(dim.getString("dimfield"));
                // Rows missing an entity or a field are skipped. Outside detail mode, dimensions
                // the plan entry does not use are also dropped.
                if (entity == null || field == null || (!detailMode && !dimEntities.contains(entity))) {
                    continue;
                }
                dimPropMap.put(entity, field);
                // 有主数据 id 的维度取 masterid，否则 id 即主数据 id
                dimPropMasterIdMap.put(entity, ReconciliationUtil.hasProperty(entity, "masterid")
                        ? field + ".masterid" : field);
            }
        }
        cfg.setDimPropMap(dimPropMap);
        cfg.setDimPropMasterIdMap(dimPropMasterIdMap);
        // Each config gets its own copy of every combination map, so changing one config's
        // combinations leaves the others unchanged.
        Set<Map<String, Object>> combos = new LinkedHashSet<>();
        for (Map<String, Object> combo : assIdSetList) {
            combos.add(new LinkedHashMap<>(combo));
        }
        cfg.setAssIdSetList(combos);
        // The task size is always 1 here.
        cfg.setTaskSize(1);
        return cfg;
    }

    /** 需要取的维度：方案分录的核算维度、业务维度、物料大类对应的物料、明细查看时的业务维度 */
    private static Set<String> getDimEntities(BizReconPlanDetailModel planDetail, ReconciliationParamModel paramModel,
                                              boolean detailMode) {
        // The order of first appearance is kept: the assist entity list first, then the
        // ignore-empty entities, then the business-dimension entities. For example, a
        // business-dimension key list ["bd_customer:1001"] adds "bd_customer".
        Set<String> entities = new LinkedHashSet<>(planDetail.getAssistAcctTypeList());
        entities.addAll(planDetail.getIgnoreEmptyFlexs());
        for (List<String> keys : planDetail.getBizDimKeys()) {
            entities.addAll(ReconciliationUtil.getDimDataMap(java.util.Collections.singletonList(keys)).keySet());
        }
        // Material values can be filtered through their category, so the material entity is added
        // whenever categories are in play.
        if (planDetail.isMaterialCategory() || entities.contains("bd_materialcategory")) {
            entities.add("bd_material");
        }
        if (detailMode) {
            entities.addAll(parseBizAssist(paramModel.getBizAssist()).keySet());
        }
        return entities;
    }

    /** 允许的业务维度值组合 */
    private static Set<Map<String, Object>> getAssIdSetList(BizReconPlanDetailModel planDetail) {
        // Each key is split at its first colon. Keys with no colon, or with the colon at position
        // 0, are dropped, and the value stays a String. For example, ["bd_customer:1001",
        // "bd_supplier:7"] becomes {bd_customer="1001", bd_supplier="7"}. Identical combinations
        // collapse into one entry because map equality is used.
        Set<Map<String, Object>> set = new LinkedHashSet<>();
        for (List<String> keys : planDetail.getBizDimKeys()) {
            if (keys == null || keys.isEmpty()) {
                continue;
            }
            Map<String, Object> combo = new LinkedHashMap<>();
            for (String key : keys) {
                int idx = key.indexOf(':');
                if (idx > 0) {
                    combo.put(key.substring(0, idx), key.substring(idx + 1));
                }
            }
            if (!combo.isEmpty()) {
                set.add(combo);
            }
        }
        return set;
    }

    /** 方案值范围（弹性域字段 → id）→ 维度实体 → 所有版本 id；物料大类 → 大类下物料 */
    private static Map<String, Set<Object>> getAssIdSetMap(BizReconPlanDetailModel planDetail) {
        // Range keys are flexfields, or entity numbers that could not be mapped to a flexfield. A
        // flexfield is translated to the entity at the same index of the parallel lists. Otherwise
        // a key that is not itself a listed entity is looked up as a flexfield, and a key that
        // cannot be resolved is kept unchanged. For example, {f1:{5}} with flexs [f1] and entities
        // [bd_customer] gives bd_customer → {5} plus every id whose masterid is 5.
        Map<String, Set<Object>> map = new HashMap<>();
        List<String> entities = planDetail.getAssistAcctTypeList();
        List<String> flexs = planDetail.getAssistFlexIdList();
        for (Map.Entry<String, Set<Long>> e : planDetail.getAssistValueRange().entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            String entity = e.getKey();
            int idx = flexs.indexOf(entity);
            if (idx >= 0 && idx < entities.size()) {
                entity = entities.get(idx);
            } else if (!entities.contains(entity)) {
                String flexEntity = ReconciliationUtil.getFlexEntity(entity);
                if (flexEntity != null) {
                    entity = flexEntity;
                }
            }
            Set<Object> ids = map.computeIfAbsent(entity, k -> new HashSet<>());
            ids.addAll(e.getValue());
            ids.addAll(ReconciliationUtil.getAllByMasterId(entity, e.getValue()));
        }
        // The map's keys are material master ids held as text. Non-numeric keys are dropped by
        // toLongSet before expansion.
        if (planDetail.isMaterialCategory() && !planDetail.getMaterialCategoryMap().isEmpty()) {
            Set<Long> masterIds = ReconciliationUtil.toLongSet(planDetail.getMaterialCategoryMap().keySet());
            Set<Object> ids = map.computeIfAbsent("bd_material", k -> new HashSet<>());
            ids.addAll(masterIds);
            ids.addAll(ReconciliationUtil.getAllByMasterId("bd_material", masterIds));
        }
        return map;
    }

    /** 明细查看的业务维度（JSON：维度实体 → id 列表） */
    private static Map<String, Set<Object>> parseBizAssist(String json) {
        // The JSON must be an object. Each value may be an array or a single value. Null,
        // non-numeric, zero and negative entries are dropped, and an entity left with no ids is
        // omitted.
        Map<String, Set<Object>> map = new HashMap<>();
        if (ReconciliationUtil.isBlank(json)) {
            return map;
        }
        try {
            Map<String, Object> parsed = SerializationUtils.fromJsonString(json, Map.class);
            for (Map.Entry<String, Object> e : parsed.entrySet()) {
                Set<Object> ids = new HashSet<>();
                Object v = e.getValue();
                Iterable<?> values = v instanceof Iterable ? (Iterable<?>) v : java.util.Collections.singletonList(v);
                for (Object o : values) {
                    Long id = o == null ? null : ReconciliationUtil.toLong(o.toString());
                    if (id != null && id > 0L) {
                        ids.add(id);
                    }
                }
                if (!ids.isEmpty()) {
                    map.put(e.getKey(), ids);
                }
            }
        } catch (Throwable e) {
            // A parse failure is logged with the raw text and then rethrown, so the whole call
            // fails.
            logger.warn("业务维度解析失败: " + json);
            throw e;
        }
        return map;
    }

    /** 金额公式：纯文本，或 JSON（取 expression/formula/exp） */
    private static String getAmountExp(String tag) {
        // Text not starting with "{" is returned trimmed as is. JSON text returns the first
        // non-blank value among the keys expression, formula, exp and expr, trimmed. For example,
        // {"formula":" a+b "} gives "a+b". Invalid JSON, or JSON with none of these keys, returns
        // the trimmed text.
        String exp = trim(tag);
        if (exp == null || !exp.startsWith("{")) {
            return exp;
        }
        try {
            Map<String, Object> map = SerializationUtils.fromJsonString(exp, Map.class);
            for (String key : new String[]{"expression", "formula", "exp", "expr"}) {
                Object v = map.get(key);
                if (v != null && !v.toString().trim().isEmpty()) {
                    return v.toString().trim();
                }
            }
        } catch (Throwable e) {
            logger.warn("金额公式解析失败: " + tag);
        }
        return exp;
    }

    /** 业务对象所属应用编码：实体编码前缀（如 ar_finarbill → ar） */
    private static String getAppNumber(String entityKey) {
        // An underscore at position 0, or no underscore at all, returns the whole key.
        int idx = entityKey.indexOf('_');
        return idx > 0 ? entityKey.substring(0, idx) : entityKey;
    }

    /**
     * Used only for the error message; falls back to the entity key when the object or its name is
     * missing.
     */
    private static String getBizObjName(DynamicObject row, String entityKey) {
        DynamicObject bizObj = row.getDynamicObject("bizobj");
        String name = bizObj == null ? null : bizObj.getString("name");
        return name == null ? entityKey : name;
    }

    /**
     * The map and every set are new, so adding to one param's sets does not change another's. The
     * elements themselves are not copied.
     */
    private static Map<String, Set<Object>> copy(Map<String, Set<Object>> map) {
        Map<String, Set<Object>> copy = new HashMap<>();
        for (Map.Entry<String, Set<Object>> e : map.entrySet()) {
            copy.put(e.getKey(), new HashSet<>(e.getValue()));
        }
        return copy;
    }

    /**
     * Blank text becomes null, so callers only need a null check.
     */
    private static String trim(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
