/*
 * Loads reconciliation plans and data rules and turns them into model objects, and resolves
 * accounts and assist (flexfield) dimensions for reconciliation runs. getPlanModel scores the
 * enabled plans that match the book type, org, app and period, picks one, and converts it and each
 * of its entry rows into BizReconPlanModel and BizReconPlanDetailModel objects. Along the way it
 * parses the loosely formatted text and JSON fields of the entry rows. getDataRule loads a rule
 * and drops entry rows whose value type does not fit the amount type. The other public helpers
 * expand accounts to every version and descendant, map flexfields to dimension entities, merge
 * dimension value sets, and build display names and descriptions. State is kept in a per-thread
 * analysis logger and a flexfield-to-entity cache shared by all threads; initFrmLoggerCache sets
 * or removes the logger and clears that cache.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;

/**
 * 对账方案、取数规则、科目及核算维度解析
 */
public class ReconciliationUtil {

    private static final Log logger = LogFactory.getLog(ReconciliationUtil.class);

    /** 对账方案 */
    public static final String ENTITY_PLAN = "frm_reconplan";
    /** 取数规则 */
    public static final String ENTITY_DATARULE = "frm_datarule";
    /**
     * Name of the entry collection in both the plan and the rule entity; ReconciliationParmUtil
     * reads rule rows through it.
     */
    public static final String ENTRY = "entryentity";
    /** 选方案、建方案模型读取的方案字段（含分录字段） */
    private static final String PLAN_SELECT = "id,number,name,enable,bizapp,booktype,org,accounttable,datarule,"
            + "reconamounttype,balancebasis,closeparam,startperiod,endperiod,entryentity.assisttype,entryentity.accounts,"
            + "entryentity.amounttypes,entryentity.currencies,entryentity.assisttypes,entryentity.assistflexs,"
            + "entryentity.ignoreempty,entryentity.ignoreemptyflexs,entryentity.assistrange,entryentity.bizdims,"
            + "entryentity.materialcategory,entryentity.materialcategories";

    private static final String ENTITY_ACCOUNT = "bd_accountview";
    private static final String ENTITY_FLEX = "bos_flex_property";

    /** 当前线程对账任务的分析日志 */
    private static final ThreadLocal<FrmLogger> FRM_LOGGER = new ThreadLocal<>();
    /** 弹性域字段 → 核算维度实体（任务开始时清空） */
    private static final Map<String, String> FLEX_ENTITY_CACHE = new ConcurrentHashMap<>();

    /**
     * Static helpers only; never instantiated.
     */
    private ReconciliationUtil() {
    }

    /**
     * 登记当前任务的分析日志，并清空按任务缓存的数据
     */
    public static void initFrmLoggerCache(FrmLogger frmLogger) {
        // A null logger removes the thread's binding; otherwise the logger stays bound to this
        // thread until the next call. The flex cache is shared by all threads, so clearing it also
        // drops entries that tasks on other threads added.
        try {
            if (frmLogger == null) {
                FRM_LOGGER.remove();
            } else {
                FRM_LOGGER.set(frmLogger);
            }
            FLEX_ENTITY_CACHE.clear();
        } catch (Throwable e) {
            logger.warn("initFrmLoggerCache: " + e.getMessage());
        }
    }

    /**
     * Writes only to the logger bound to the current thread, and does nothing when none is bound.
     */
    private static void log(String msg) {
        FrmLogger frmLogger = FRM_LOGGER.get();
        if (frmLogger != null) {
            try {
                frmLogger.log(msg);
            } catch (Throwable ignore) {
                // 日志不影响对账
            }
        }
    }

    // ============================================================== 对账方案

    /**
     * 取适用于（账簿类型、核算组织、应用、期间）的启用对账方案；planDetailId 非空时取含该分录的方案。
     * 每次返回新对象，没有方案时返回 null。
     */
    public static BizReconPlanModel getPlanModel(Long bookTypeId, Long orgId, String appId, Long periodId,
                                                 Long planDetailId) {
        // The app filter is added only when an app is given; with none, every plan is loaded and
        // checked below.
        List<QFilter> filters = new ArrayList<>();
        if (appId != null) {
            filters.add(new QFilter("bizapp", "=", appId));
        }
        DynamicObject[] plans = BusinessDataServiceHelper.load(ENTITY_PLAN, PLAN_SELECT, filters.toArray(new QFilter[0]));
        // When periodId is invalid or unknown, the date is null and inPeriod accepts every plan.
        Date periodDate = getPeriodBeginDate(periodId);
        DynamicObject chosen = null;
        int chosenScore = -1;
        for (DynamicObject plan : plans) {
            // 未启用的方案不参与（未设置启用标识视为启用）
            Object enable = plan.get("enable");
            if (enable != null && !toBool(enable)) {
                continue;
            }
            // When a plan entry id is given, only plans that contain that entry row stay in the
            // running.
            if (planDetailId != null && findRow(plan.getDynamicObjectCollection(ENTRY), planDetailId) == null) {
                continue;
            }
            // A plan with no book type or no org set matches any argument. A plan that has one set
            // must equal the argument, unless the argument is null.
            Long planBookType = pk(plan.get("booktype"));
            if (isValid(planBookType) && bookTypeId != null && !planBookType.equals(bookTypeId)) {
                continue;
            }
            Long planOrg = pk(plan.get("org"));
            if (isValid(planOrg) && orgId != null && !planOrg.equals(orgId)) {
                continue;
            }
            if (!inPeriod(plan, periodDate)) {
                continue;
            }
            // 指定组织、指定账簿类型的方案优先
            int score = (isValid(planOrg) ? 2 : 0) + (isValid(planBookType) ? 1 : 0);
            // On equal scores the plan whose number sorts first wins. For example, two score-2
            // plans numbered "P002" and "P001" end with "P001". The first plan always wins through
            // the score, since chosenScore starts at -1.
            if (score > chosenScore || (score == chosenScore && compareNumber(plan, chosen) < 0)) {
                chosen = plan;
                chosenScore = score;
            }
        }
        // This fallback finds the plan owning the entry id without the enable, book type, org or
        // period checks, and loads the whole plan by id.
        if (chosen == null && planDetailId != null) {
            // 明细表：按分录直接定位方案
            DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_PLAN, "id",
                    new QFilter[]{new QFilter(ENTRY + ".id", "=", planDetailId)});
            if (!rows.isEmpty()) {
                chosen = BusinessDataServiceHelper.loadSingle(rows.get(0).get("id"), ENTITY_PLAN);
            }
        }
        // The miss is written to the thread's analysis logger and null is returned.
        if (chosen == null) {
            log("getPlanModel: no plan for bookType=" + bookTypeId + ",org=" + orgId + ",app=" + appId + ",period=" + periodId);
            return null;
        }
        return buildPlanModel(chosen, bookTypeId, orgId, appId, periodId);
    }

    /**
     * The org, book type and period come from the arguments, not the plan. A non-null appId
     * argument also takes priority over the plan's bizapp. An unset amount type defaults to debit,
     * credit and close, and an unset balance basis defaults to ALL. Every entry row becomes a
     * detail model, with no filtering.
     */
    private static BizReconPlanModel buildPlanModel(DynamicObject plan, Long bookTypeId, Long orgId, String appId,
                                                    Long periodId) {
        BizReconPlanModel model = new BizReconPlanModel();
        model.setId(pk(plan.getPkValue()));
        model.setNumber(plan.getString("number"));
        model.setName(plan.getString("name"));
        model.setAppId(appId != null ? appId : str(plan.get("bizapp")));
        model.setOrgId(orgId);
        model.setBookTypeId(bookTypeId);
        model.setPeriodId(periodId);
        model.setRuleId(pk(plan.get("datarule")));
        ReconAmountTypeEnum amountType = ReconAmountTypeEnum.getEnum(plan.getString("reconamounttype"));
        model.setReconAmountType(amountType == null ? ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE : amountType);
        BalanceBasisEnum basis = BalanceBasisEnum.getEnum(plan.getString("balancebasis"));
        model.setBalanceBasis(basis == null ? BalanceBasisEnum.ALL : basis);
        model.setCloseParam(toBool(plan.get("closeparam")));
        Long accountTable = pk(plan.get("accounttable"));
        // A plan without its own account table uses the table of the account book for this org and
        // book type, and gets null when no book is found.
        if (!isValid(accountTable)) {
            accountTable = getBookAccountTable(orgId, bookTypeId);
        }
        model.setAccoutTableId(accountTable);
        List<BizReconPlanDetailModel> details = new ArrayList<>();
        for (DynamicObject row : plan.getDynamicObjectCollection(ENTRY)) {
            details.add(buildDetailModel(row, orgId));
        }
        model.setDetail(details);
        return model;
    }

    /**
     * Converts one plan entry row. Most fields are free text split by splitText, and numeric lists
     * pass through toLongSet, so non-numeric tokens are dropped silently.
     */
    private static BizReconPlanDetailModel buildDetailModel(DynamicObject row, Long orgId) {
        BizReconPlanDetailModel detail = new BizReconPlanDetailModel();
        detail.setId(pk(row.getPkValue()));
        // 科目：id 或编码
        Set<Long> accountIds = resolveAccounts(splitText(row.getString("accounts")));
        detail.setAccountIds(accountIds);
        detail.setHasAccount(!accountIds.isEmpty());
        detail.setAmountTypeList(toLongSet(splitText(row.getString("amounttypes"))));
        detail.setCurrencyIds(toLongSet(splitText(row.getString("currencies"))));
        // 核算维度：实体编码与弹性域字段一一对应
        List<String> entities = splitText(row.getString("assisttypes"));
        List<String> flexs = splitText(row.getString("assistflexs"));
        // When the two lists differ in size, one side is rebuilt. With no entities, one entity is
        // looked up per flexfield, and a failed lookup adds null. Otherwise the flexfield list is
        // regenerated from the entities. Lists of equal size are paired by position as given.
        if (flexs.size() != entities.size()) {
            if (entities.isEmpty()) {
                for (String flex : flexs) {
                    entities.add(getFlexEntity(flex));
                }
            } else {
                flexs = getFlexKeys(entities, accountIds);
            }
        }
        detail.setAssistAcctTypeList(entities);
        detail.setAssistFlexIdList(flexs);
        AssistTypeEnum assistType = AssistTypeEnum.getEnum(row.getString("assisttype"));
        // An unset or unknown assist type is inferred. No entities gives Acct, entities without
        // accounts gives Assist, and entities with accounts gives Asstact.
        if (assistType == null) {
            assistType = entities.isEmpty() ? AssistTypeEnum.Acct
                    : (accountIds.isEmpty() ? AssistTypeEnum.Assist : AssistTypeEnum.Asstact);
        }
        detail.setAssistType(assistType);
        boolean ignoreEmpty = toBool(row.get("ignoreempty"));
        detail.setIgnoreEmpty(ignoreEmpty);
        // The ignore-empty list may name flexfields or entities and is normalized to entities. If
        // ignore-empty is on but no list is given, every entity is included.
        List<String> ignoreFlexs = toEntities(splitText(row.getString("ignoreemptyflexs")), entities, flexs);
        if (ignoreEmpty && ignoreFlexs.isEmpty()) {
            ignoreFlexs.addAll(entities);
        }
        detail.setIgnoreEmptyFlexs(ignoreFlexs);
        detail.setAssistValueRange(parseValueRange(row.getString("assistrange"), entities, flexs));
        detail.setBizDimKeys(parseBizDims(row.getString("bizdims")));
        boolean materialCategory = toBool(row.get("materialcategory"));
        detail.setMaterialCategory(materialCategory);
        // Category ids are resolved to materials only when the flag is set; otherwise both
        // category maps stay unset.
        if (materialCategory) {
            fillMaterialCategory(detail, toLongSet(splitText(row.getString("materialcategories"))));
        }
        return detail;
    }

    /** 值范围：{"弹性域字段或维度实体": [id, ...]} → 弹性域字段 → id 集合（只保留非空） */
    private static Map<String, Set<Long>> parseValueRange(String json, List<String> entities, List<String> flexs) {
        // Example: {"bd_customer":[1,2]} with entities [bd_customer] and flexs [f1] gives
        // {f1:{1,2}}. Keys that are already flexfields, or that match no entity, are kept as they
        // are. Keys whose ids are all non-numeric are omitted.
        Map<String, Set<Long>> range = new LinkedHashMap<>();
        if (isBlank(json)) {
            return range;
        }
        Map<String, Object> map = SerializationUtils.fromJsonString(json, Map.class);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String key = e.getKey();
            int idx = entities.indexOf(key);
            if (idx >= 0 && idx < flexs.size()) {
                key = flexs.get(idx);
            }
            Set<Long> ids = toLongSet(toStrings(e.getValue()));
            if (!ids.isEmpty()) {
                range.put(key, ids);
            }
        }
        return range;
    }

    /** 业务维度：[{"bd_customer": 1001, ...}, ...] → [["bd_customer:1001", ...], ...] */
    private static List<List<String>> parseBizDims(String json) {
        // A single object is treated as a one-element list, and items that are not objects are
        // skipped. An array value expands within the same combination, so {"bd_customer":[1,2]}
        // gives ["bd_customer:1","bd_customer:2"].
        List<List<String>> keys = new ArrayList<>();
        if (isBlank(json)) {
            return keys;
        }
        Object parsed = SerializationUtils.fromJsonString(json, Object.class);
        List<?> list = parsed instanceof List ? (List<?>) parsed : java.util.Collections.singletonList(parsed);
        for (Object item : list) {
            if (!(item instanceof Map)) {
                continue;
            }
            List<String> combo = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) item).entrySet()) {
                for (String v : toStrings(e.getValue())) {
                    combo.add(e.getKey() + ":" + v);
                }
            }
            if (!combo.isEmpty()) {
                keys.add(combo);
            }
        }
        return keys;
    }

    /** 物料大类：物料主数据 id → 大类序号，序号 → 大类 id */
    private static void fillMaterialCategory(BizReconPlanDetailModel detail, Set<Long> categoryIds) {
        // The index is each category's position in the ordered input, so categories {10, 20} give
        // indexMap {0:"10", 1:"20"}. One query runs per category. A material is keyed by its
        // master id, or by its own id when it has none, and a material found under two categories
        // keeps the later index.
        Map<String, Integer> materialMap = new HashMap<>();
        Map<Integer, String> indexMap = new HashMap<>();
        int index = 0;
        for (Long categoryId : categoryIds) {
            indexMap.put(index, String.valueOf(categoryId));
            DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "id,masterid",
                    new QFilter[]{new QFilter("group", "=", categoryId)});
            for (DynamicObject m : materials) {
                Long masterId = pk(m.get("masterid"));
                materialMap.put(String.valueOf(isValid(masterId) ? masterId : pk(m.get("id"))), index);
            }
            index++;
        }
        detail.setMaterialCategoryMap(materialMap);
        detail.setIndexMaterialCategoryMap(indexMap);
    }

    /**
     * Numeric tokens are taken as account ids without checking that they exist. Other tokens are
     * matched by account number across all account tables, so one number can add several ids.
     */
    private static Set<Long> resolveAccounts(List<String> tokens) {
        Set<Long> ids = new LinkedHashSet<>();
        Set<String> numbers = new LinkedHashSet<>();
        for (String t : tokens) {
            Long id = toLong(t);
            if (id != null) {
                ids.add(id);
            } else {
                numbers.add(t);
            }
        }
        if (!numbers.isEmpty()) {
            DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_ACCOUNT, "id",
                    new QFilter[]{new QFilter("number", "in", numbers)});
            for (DynamicObject r : rows) {
                ids.add(pk(r.get("id")));
            }
        }
        return ids;
    }

    /** 期间开始日期 */
    private static Date getPeriodBeginDate(Long periodId) {
        // Returns null for an unset period id or a period that is not found, which callers treat
        // as "no limit".
        if (!isValid(periodId)) {
            return null;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        return period == null ? null : period.getDate("begindate");
    }

    /** 方案生效期间范围（startperiod ~ endperiod，未设置则不限） */
    private static boolean inPeriod(DynamicObject plan, Date periodDate) {
        // Periods are compared by begin date, and both ends are inclusive. A period whose begin
        // date equals the end period's begin date is accepted. Each call can run two queries per
        // plan.
        if (periodDate == null) {
            return true;
        }
        Date start = getPeriodBeginDate(pk(plan.get("startperiod")));
        if (start != null && periodDate.before(start)) {
            return false;
        }
        Date end = getPeriodBeginDate(pk(plan.get("endperiod")));
        return end == null || !periodDate.after(end);
    }

    /**
     * Missing numbers are treated as an empty string, so they sort before any real number. A null
     * second plan always loses.
     */
    private static int compareNumber(DynamicObject a, DynamicObject b) {
        if (b == null) {
            return -1;
        }
        String na = a.getString("number") == null ? "" : a.getString("number");
        String nb = b.getString("number") == null ? "" : b.getString("number");
        return na.compareTo(nb);
    }

    /** 账簿（组织 + 账簿类型）使用的科目表 */
    private static Long getBookAccountTable(Long orgId, Long bookTypeId) {
        // With no org there is no book to look up. The book type is added to the filter only when
        // given, so without it any book of the org may be returned.
        if (orgId == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        if (bookTypeId != null) {
            filters.add(new QFilter("bookstype", "=", bookTypeId));
        }
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable", filters.toArray(new QFilter[0]));
        return book == null ? null : pk(book.get("accounttable"));
    }

    /**
     * 方案中指定对账维度类型的分录（方案原对象，按方案顺序）
     */
    public static List<BizReconPlanDetailModel> getDetailModel(BizReconPlanModel planModel, AssistTypeEnum type) {
        // A null plan or detail list gives an empty list. Entries are matched with ==, which works
        // because the type is an enum.
        List<BizReconPlanDetailModel> list = new ArrayList<>();
        if (planModel == null || planModel.getDetail() == null) {
            return list;
        }
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            if (detail.getAssistType() == type) {
                list.add(detail);
            }
        }
        return list;
    }

    /**
     * 方案中指定 id 的分录，没有时返回 null
     */
    public static BizReconPlanDetailModel getDetailModel(BizReconPlanModel planModel, Long planDetailId) {
        // Any null input returns null. Ids are matched with equals, so Long values above the
        // boxing cache still compare correctly.
        if (planModel == null || planModel.getDetail() == null || planDetailId == null) {
            return null;
        }
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            if (planDetailId.equals(detail.getId())) {
                return detail;
            }
        }
        return null;
    }

    // ============================================================== 取数规则

    /**
     * 取数规则（完整实体对象，每次新对象）；按对账金额类型保留取值类型相符的分录。规则不存在或未启用时返回 null。
     */
    public static DynamicObject getDataRule(Long ruleId, ReconAmountTypeEnum reconAmountType) {
        // Returns null for an unset id, a rule that is not found, or a rule whose enable flag is
        // present and false. A rule with no enable value counts as enabled.
        if (!isValid(ruleId)) {
            return null;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, ENTITY_DATARULE);
        if (rule == null) {
            return null;
        }
        Object enable = rule.get("enable");
        if (enable != null && !toBool(enable)) {
            return null;
        }
        // Removal changes only the loaded object. Nothing here saves the rule, so the stored rule
        // keeps all of its rows.
        rule.getDynamicObjectCollection(ENTRY).removeIf(row -> !isTypeOfAmountType(row.getInt("datatype"), reconAmountType));
        return rule;
    }

    /**
     * 取值类型是否属于对账金额类型：借方 → 借方；贷方 → 贷方；借贷 → 借方、贷方；借贷及余额 → 全部。初始化期初总是保留。
     */
    public static boolean isTypeOfAmountType(int dataType, ReconAmountTypeEnum reconAmountType) {
        // Data type codes that map to no enum value are always rejected. A null amount type keeps
        // every known type. Example: a Credit row with amount type DEBIT gives false.
        BizDataTypeEnum type = BizDataTypeEnum.getEnum(dataType);
        if (type == null) {
            return false;
        }
        if (type == BizDataTypeEnum.Init || reconAmountType == null) {
            return true;
        }
        switch (reconAmountType) {
            case DEBIT:
                return type == BizDataTypeEnum.Debit;
            case CREDIT:
                return type == BizDataTypeEnum.Credit;
            case DEBIT_CREDIT:
                return type == BizDataTypeEnum.Debit || type == BizDataTypeEnum.Credit;
            case DEBIT_CREDIT_CLOSE:
            default:
                return true;
        }
    }

    // ============================================================== 科目

    /**
     * 方案科目及其下级科目的所有版本：acctIdSet 为科目 id，acctMasterSet 为科目主数据 id（余额表科目过滤用，含 id）
     */
    public static void initAccountInfo(Long acctOrgId, Long accountTableId, Long periodId, Set<Long> accountIds,
                                       Set<Long> acctIdSet, Set<Long> acctMasterSet) {
        // Results are added to the caller's sets, which are not cleared first, so repeated calls
        // accumulate.
        collectAccounts(acctOrgId, accountTableId, accountIds, false, acctIdSet, acctMasterSet);
    }

    /**
     * 同 initAccountInfo，只取末级科目
     */
    public static void getDetailAccountId(Long acctOrgId, Long accountTableId, Long periodId, Set<Long> accountIds,
                                          Set<Long> acctIdSet, Set<Long> acctMasterSet) {
        // Same output sets as initAccountInfo, but accounts that are not leaves are skipped.
        collectAccounts(acctOrgId, accountTableId, accountIds, true, acctIdSet, acctMasterSet);
    }

    private static void collectAccounts(Long acctOrgId, Long accountTableId, Set<Long> accountIds, boolean leafOnly,
                                        Set<Long> acctIdSet, Set<Long> acctMasterSet) {
        // Works in two passes. The first pass reads the chosen accounts to collect their master
        // ids and long numbers, and takes the account table from the first row that has one if
        // none was given. The second pass scans every account of that table visible to the org.
        if (accountIds == null || accountIds.isEmpty()) {
            return;
        }
        String select = "id,masterid,longnumber,isleaf,accounttable";
        Set<Long> masterIds = new HashSet<>();
        Set<String> longNumbers = new HashSet<>();
        Long tableId = accountTableId;
        try (DataSet ds = QueryServiceHelper.queryDataSet("frm.account", ENTITY_ACCOUNT, select,
                new QFilter[]{new QFilter("id", "in", accountIds)}, null)) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                Long master = row.getLong("masterid");
                masterIds.add(isValid(master) ? master : id);
                if (row.getString("longnumber") != null) {
                    longNumbers.add(row.getString("longnumber"));
                }
                if (!isValid(tableId)) {
                    tableId = row.getLong("accounttable");
                }
            }
        }
        List<QFilter> filters = new ArrayList<>();
        if (isValid(tableId)) {
            filters.add(new QFilter("accounttable", "=", tableId));
        }
        QFilter orgFilter = getBaseDataFilter(acctOrgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("frm.account", ENTITY_ACCOUNT, select,
                filters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                Long master = row.getLong("masterid");
                Long realMaster = isValid(master) ? master : id;
                // An account matches if it shares a master id with a chosen account, is itself
                // chosen, or sits below a chosen long number. Its id and master id both go into
                // acctMasterSet.
                boolean match = masterIds.contains(realMaster) || accountIds.contains(id)
                        || isDescendant(row.getString("longnumber"), longNumbers);
                if (!match) {
                    continue;
                }
                if (leafOnly && !toBool(row.get("isleaf"))) {
                    continue;
                }
                acctIdSet.add(id);
                acctMasterSet.add(realMaster);
                acctMasterSet.add(id);
            }
        }
        log("accounts " + accountIds + " -> ids " + acctIdSet + ", masters " + acctMasterSet);
    }

    /**
     * A failure to build the org filter is logged and treated as "no org restriction".
     */
    private static QFilter getBaseDataFilter(Long orgId) {
        if (orgId == null) {
            return null;
        }
        try {
            return BaseDataServiceHelper.getBaseDataFilter(ENTITY_ACCOUNT, orgId);
        } catch (Throwable e) {
            logger.warn("getBaseDataFilter failed: " + e.getMessage());
            return null;
        }
    }

    /** 长编码是否为其中某个长编码的下级（分隔符 _ . - !） */
    private static boolean isDescendant(String longNumber, Set<String> parents) {
        // Example: parent "1122" matches "1122.01" and "1122_3", but not "11220", because the
        // character right after the parent must be one of the listed separators.
        if (longNumber == null) {
            return false;
        }
        for (String p : parents) {
            if (longNumber.length() > p.length() && longNumber.startsWith(p)) {
                char c = longNumber.charAt(p.length());
                if (c == '_' || c == '.' || c == '-' || c == '!') {
                    return true;
                }
            }
        }
        return false;
    }

    // ============================================================== 核算维度

    /**
     * 余额核算维度 JSON 的键（弹性域字段）中属于所选维度的部分：弹性域字段 → 核算维度实体编码
     */
    public static Map<String, String> getFlexMap(Set<String> flexKeys, Set<String> asstTypeflexIds) {
        // A null or empty allowed set keeps every key. Keys whose entity cannot be resolved are
        // dropped.
        Map<String, String> map = new LinkedHashMap<>();
        if (flexKeys == null) {
            return map;
        }
        for (String key : flexKeys) {
            if (asstTypeflexIds != null && !asstTypeflexIds.isEmpty() && !asstTypeflexIds.contains(key)) {
                continue;
            }
            String entity = getFlexEntity(key);
            if (entity != null) {
                map.put(key, entity);
            }
        }
        return map;
    }

    /** 弹性域字段对应的核算维度实体编码（bos_flex_property.valuesource.number） */
    public static String getFlexEntity(String flexKey) {
        // Looks up by flexfield first and then by number, and takes the first row's source. Only
        // hits are cached, so a key that is not found is queried again on every call.
        if (flexKey == null) {
            return null;
        }
        String entity = FLEX_ENTITY_CACHE.get(flexKey);
        if (entity != null) {
            return entity;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_FLEX, "flexfield,valuesource.number source",
                new QFilter[]{new QFilter("flexfield", "=", flexKey)});
        if (rows.isEmpty()) {
            rows = QueryServiceHelper.query(ENTITY_FLEX, "flexfield,valuesource.number source",
                    new QFilter[]{new QFilter("number", "=", flexKey)});
        }
        if (!rows.isEmpty()) {
            entity = rows.get(0).getString("source");
        }
        if (entity != null) {
            FLEX_ENTITY_CACHE.put(flexKey, entity);
        }
        return entity;
    }

    /** 核算维度实体 → 弹性域字段（优先取科目核算维度中使用的弹性域） */
    private static List<String> getFlexKeys(List<String> entities, Set<Long> accountIds) {
        // For each entity the first flex property with that source is taken, but a property used
        // by the accounts' check items replaces it and ends the search. An entity with no property
        // stands in as its own flexfield. Every choice is written to the shared cache.
        Set<Long> accountFlexIds = new HashSet<>();
        if (accountIds != null && !accountIds.isEmpty()) {
            DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_ACCOUNT, "id,checkitementry.asstactitem flexid",
                    new QFilter[]{new QFilter("id", "in", accountIds)});
            for (DynamicObject r : rows) {
                Long flexId = pk(r.get("flexid"));
                if (isValid(flexId)) {
                    accountFlexIds.add(flexId);
                }
            }
        }
        DynamicObjectCollection flexRows = QueryServiceHelper.query(ENTITY_FLEX, "id,flexfield,valuesource.number source",
                new QFilter[]{new QFilter("valuesource.number", "in", entities)});
        List<String> flexs = new ArrayList<>(entities.size());
        for (String entity : entities) {
            String chosen = null;
            for (DynamicObject f : flexRows) {
                if (!entity.equals(f.getString("source"))) {
                    continue;
                }
                if (chosen == null || accountFlexIds.contains(pk(f.get("id")))) {
                    chosen = f.getString("flexfield");
                    if (accountFlexIds.contains(pk(f.get("id")))) {
                        break;
                    }
                }
            }
            flexs.add(chosen == null ? entity : chosen);
            if (chosen != null) {
                FLEX_ENTITY_CACHE.put(chosen, entity);
            }
        }
        return flexs;
    }

    /**
     * Translates each flexfield to the entity at the same index. Values that are not flexfields,
     * such as entity numbers, pass through unchanged.
     */
    private static List<String> toEntities(List<String> values, List<String> entities, List<String> flexs) {
        List<String> result = new ArrayList<>();
        for (String v : values) {
            int idx = flexs.indexOf(v);
            result.add(idx >= 0 && idx < entities.size() ? entities.get(idx) : v);
        }
        return result;
    }

    /**
     * 科目的核算维度：科目 id 及主数据 id → (弹性域字段 → 核算维度实体编码)
     */
    public static Map<Long, Map<String, String>> getAssistantName(Set<Long> accountIds) {
        // The result is keyed by both account id and master id. A master key takes a copy of the
        // first version's map it meets. When the master id differs from the current id, later
        // versions merge into that copy. Because accounts are walked in HashMap order, which
        // version supplies the first copy is not fixed.
        Map<Long, Map<String, String>> result = new HashMap<>();
        if (accountIds == null || accountIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_ACCOUNT,
                "id,masterid,checkitementry.asstactitem flexid", new QFilter[]{new QFilter("id", "in", accountIds)});
        Map<Long, Set<Long>> acctFlexIds = new HashMap<>();
        Map<Long, Long> acctMaster = new HashMap<>();
        Set<Long> allFlexIds = new HashSet<>();
        for (DynamicObject r : rows) {
            Long id = pk(r.get("id"));
            Long master = pk(r.get("masterid"));
            acctMaster.put(id, isValid(master) ? master : id);
            Long flexId = pk(r.get("flexid"));
            Set<Long> set = acctFlexIds.computeIfAbsent(id, k -> new HashSet<>());
            if (isValid(flexId)) {
                set.add(flexId);
                allFlexIds.add(flexId);
            }
        }
        Map<Long, String[]> flexInfo = new HashMap<>();
        if (!allFlexIds.isEmpty()) {
            DynamicObjectCollection flexRows = QueryServiceHelper.query(ENTITY_FLEX, "id,flexfield,valuesource.number source",
                    new QFilter[]{new QFilter("id", "in", allFlexIds)});
            for (DynamicObject f : flexRows) {
                flexInfo.put(pk(f.get("id")), new String[]{f.getString("flexfield"), f.getString("source")});
            }
        }
        for (Map.Entry<Long, Set<Long>> e : acctFlexIds.entrySet()) {
            Map<String, String> flexMap = new LinkedHashMap<>();
            for (Long flexId : e.getValue()) {
                String[] info = flexInfo.get(flexId);
                if (info != null && info[0] != null) {
                    flexMap.put(info[0], info[1]);
                }
            }
            result.put(e.getKey(), flexMap);
            Long master = acctMaster.get(e.getKey());
            if (master != null) {
                Map<String, String> masterMap = result.get(master);
                if (masterMap == null || masterMap.isEmpty()) {
                    result.put(master, new LinkedHashMap<>(flexMap));
                } else if (!master.equals(e.getKey())) {
                    masterMap.putAll(flexMap);
                }
            }
        }
        return result;
    }

    /**
     * 业务维度值（转 Long）并入核算维度值范围；维度无值时放入默认值（0 表示空）
     */
    public static void mergeAssistMap(Map<String, Set<Long>> bizAssistMap, Map<String, Set<Long>> assistMap,
                                      Long defaultValue) {
        // assistMap is changed in place. Business-dimension ids are added to existing sets, and a
        // new set is created for an unseen entity. Null ids are skipped. A null set then becomes
        // {defaultValue}, even when defaultValue is null. An empty set gets defaultValue only when
        // it is non-null. Example: {bd_customer:{}} with default 0 becomes {bd_customer:{0}}.
        if (assistMap == null) {
            return;
        }
        if (bizAssistMap != null) {
            for (Map.Entry<String, Set<Long>> e : bizAssistMap.entrySet()) {
                Set<Long> target = assistMap.get(e.getKey());
                if (target == null) {
                    target = new HashSet<>();
                    assistMap.put(e.getKey(), target);
                }
                if (e.getValue() != null) {
                    for (Long v : e.getValue()) {
                        if (v != null) {
                            target.add(v);
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, Set<Long>> e : assistMap.entrySet()) {
            if (e.getValue() == null) {
                Set<Long> set = new HashSet<>();
                set.add(defaultValue);
                e.setValue(set);
            } else if (e.getValue().isEmpty() && defaultValue != null) {
                e.getValue().add(defaultValue);
            }
        }
    }

    /**
     * 基础资料所有版本中主数据 id 属于 masterIds 的 id
     */
    public static Set<Long> getAllByMasterId(String entityNumber, Set<Long> masterIds) {
        // An entity without a masterid property returns the given ids unchanged. Otherwise only
        // queried row ids are returned, so a master id itself is included only when some row's id
        // equals it.
        Set<Long> ids = new HashSet<>();
        if (entityNumber == null || masterIds == null || masterIds.isEmpty()) {
            return ids;
        }
        if (!hasProperty(entityNumber, "masterid")) {
            ids.addAll(masterIds);
            return ids;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id",
                new QFilter[]{new QFilter("masterid", "in", masterIds)});
        for (DynamicObject r : rows) {
            ids.add(pk(r.get("id")));
        }
        return ids;
    }

    /**
     * 维度值显示名：实体 → (id 或主数据 id → "编码 名称")；非基础资料的维度按原值显示
     */
    public static Map<String, Map<String, String>> getBaseDataName(Map<String, Set<String>> baseDataMap, Long orgId) {
        // Each entity gets a map even when nothing is found. Non-numeric and zero values are
        // skipped. Number and name properties come from the base-data type when it defines them.
        // Rows are matched by id or master id, and each row's text is stored under its id. The
        // text is stored under its master id only if that key is still free. A failed query is
        // logged and leaves the entity's map partly or fully empty.
        Map<String, Map<String, String>> result = new HashMap<>();
        if (baseDataMap == null) {
            return result;
        }
        for (Map.Entry<String, Set<String>> e : baseDataMap.entrySet()) {
            String entity = e.getKey();
            Map<String, String> names = new HashMap<>();
            result.put(entity, names);
            Set<Long> ids = new HashSet<>();
            if (e.getValue() != null) {
                for (String v : e.getValue()) {
                    Long id = toLong(v);
                    if (id != null && id != 0L) {
                        ids.add(id);
                    }
                }
            }
            if (ids.isEmpty()) {
                continue;
            }
            MainEntityType type = getEntityType(entity);
            if (type == null) {
                continue;
            }
            String numberProp = "number";
            String nameProp = "name";
            if (type instanceof BasedataEntityType) {
                BasedataEntityType bdType = (BasedataEntityType) type;
                if (!isBlank(bdType.getNumberProperty())) {
                    numberProp = bdType.getNumberProperty();
                }
                if (!isBlank(bdType.getNameProperty())) {
                    nameProp = bdType.getNameProperty();
                }
            }
            boolean hasNumber = type.findProperty(numberProp) != null;
            boolean hasName = type.findProperty(nameProp) != null;
            if (!hasNumber && !hasName) {
                continue;
            }
            boolean hasMaster = type.findProperty("masterid") != null;
            String select = "id" + (hasMaster ? ",masterid" : "") + (hasNumber ? "," + numberProp + " fnumber" : "")
                    + (hasName ? "," + nameProp + " fname" : "");
            QFilter filter = new QFilter("id", "in", ids);
            if (hasMaster) {
                filter = filter.or(new QFilter("masterid", "in", ids));
            }
            try {
                DynamicObjectCollection rows = QueryServiceHelper.query(entity, select, new QFilter[]{filter});
                for (DynamicObject r : rows) {
                    String text = join(hasNumber ? r.getString("fnumber") : null, hasName ? r.getString("fname") : null);
                    String id = String.valueOf(pk(r.get("id")));
                    names.put(id, text);
                    if (hasMaster) {
                        Long master = pk(r.get("masterid"));
                        if (isValid(master)) {
                            names.putIfAbsent(String.valueOf(master), text);
                        }
                    }
                }
            } catch (Throwable ex) {
                logger.warn("查询基础资料名称失败: " + entity + ", " + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * 按业务数据键的维度值取显示名
     */
    public static Map<String, Map<String, String>> getBaseDataName(Set<BizDataKey> keys) {
        // Collects values from both the plain and the master-id dimension maps of every key, then
        // resolves names with no org.
        Map<String, Set<String>> baseDataMap = new HashMap<>();
        if (keys != null) {
            for (BizDataKey key : keys) {
                mergeBaseDataMap(key.getDimDataMap(), baseDataMap);
                mergeBaseDataMap(key.getDimMasterIdDataMap(), baseDataMap);
            }
        }
        return getBaseDataName(baseDataMap, null);
    }

    /**
     * 维度描述："维度名:值名,值名;维度名:值名"（按维度排序，空值 "0" 不显示）
     */
    public static String getAssistDesc(Map<String, Map<String, String>> baseDataNameMap,
                                       Map<String, ? extends Collection<?>> assistMap) {
        // Entities are sorted by code and values are sorted after names are substituted. Values
        // that are empty, "0" or "null" are skipped, but their dimension still appears as "Name:".
        // Example: {bd_customer:[0,5]} with name "C01 A" for "5" gives the customer entity's
        // display name, then ":C01 A".
        if (assistMap == null || assistMap.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ? extends Collection<?>> e : new TreeMap<>(assistMap).entrySet()) {
            Map<String, String> names = baseDataNameMap == null ? null : baseDataNameMap.get(e.getKey());
            Set<String> values = new TreeSet<>();
            if (e.getValue() != null) {
                for (Object v : e.getValue()) {
                    String s = v == null ? null : String.valueOf(v);
                    if (s == null || s.isEmpty() || "0".equals(s) || "null".equals(s)) {
                        continue;
                    }
                    String name = names == null ? null : names.get(s);
                    values.add(name == null ? s : name);
                }
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(getEntityDisplayName(e.getKey())).append(':').append(String.join(",", values));
        }
        return sb.toString();
    }

    /**
     * 维度表合并：source 并入 target 自己的集合（不共享 source 的集合实例）
     */
    public static void mergeBaseDataMap(Map<String, Set<String>> source, Map<String, Set<String>> target) {
        MapUtil.addAll(target, source);
    }

    /**
     * 维度键 "实体:值" 列表 → 实体 → 值集合
     */
    public static Map<String, Set<String>> getDimDataMap(Collection<? extends Collection<String>> dimKeys) {
        // Each key is split at its first colon, so the value may itself contain colons. For
        // example, "bd_customer:1001" gives bd_customer → {"1001"}. A key with no colon records
        // the entity with an empty set.
        Map<String, Set<String>> map = new HashMap<>();
        if (dimKeys == null) {
            return map;
        }
        for (Collection<String> keys : dimKeys) {
            if (keys == null) {
                continue;
            }
            for (String key : keys) {
                if (key == null) {
                    continue;
                }
                int idx = key.indexOf(':');
                String entity = idx < 0 ? key : key.substring(0, idx);
                Set<String> set = map.computeIfAbsent(entity, k -> new HashSet<>());
                if (idx >= 0) {
                    set.add(key.substring(idx + 1));
                }
            }
        }
        return map;
    }

    /**
     * 表达式中所有正则匹配项（去重、保序）
     */
    public static Set<String> resolveExpression(String expression, String regex) {
        // The pattern is compiled on every call, and each whole match is kept in first-seen order.
        // An invalid regex throws PatternSyntaxException.
        Set<String> result = new LinkedHashSet<>();
        if (expression == null || regex == null) {
            return result;
        }
        Matcher m = Pattern.compile(regex).matcher(expression);
        while (m.find()) {
            result.add(m.group());
        }
        return result;
    }

    /**
     * 树形基础资料：上级 id → 所有末级下级 id（本身为末级时即为自己）
     */
    public static Map<Long, Set<Long>> getLeafs(String entityNumber, Set<Long> parentIds) {
        // Reads every id and parent of the entity without a filter, then walks each requested id
        // depth-first. The visited set stops endless loops on cyclic data. Example: 1 → {2,3} and
        // 2 → {4} gives 1 → {3,4}. An id with no children, including an unknown id, maps to
        // itself.
        Map<Long, Set<Long>> result = new HashMap<>();
        if (entityNumber == null || parentIds == null || parentIds.isEmpty()) {
            return result;
        }
        if (!hasProperty(entityNumber, "parent")) {
            for (Long id : parentIds) {
                Set<Long> self = new HashSet<>();
                self.add(id);
                result.put(id, self);
            }
            return result;
        }
        Map<Long, List<Long>> children = new HashMap<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id,parent", new QFilter[0]);
        for (DynamicObject r : rows) {
            Long parent = pk(r.get("parent"));
            if (isValid(parent)) {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(pk(r.get("id")));
            }
        }
        for (Long id : parentIds) {
            Set<Long> leafs = new HashSet<>();
            List<Long> stack = new ArrayList<>();
            stack.add(id);
            Set<Long> visited = new HashSet<>();
            while (!stack.isEmpty()) {
                Long cur = stack.remove(stack.size() - 1);
                if (!visited.add(cur)) {
                    continue;
                }
                List<Long> subs = children.get(cur);
                if (subs == null || subs.isEmpty()) {
                    leafs.add(cur);
                } else {
                    stack.addAll(subs);
                }
            }
            result.put(id, leafs);
        }
        return result;
    }

    // ============================================================== 工具

    private static final Map<String, String> ENTITY_NAME_CACHE = new ConcurrentHashMap<>();

    /** 实体显示名，取不到时为实体编码 */
    static String getEntityDisplayName(String entity) {
        // The result is cached for the life of the process, including the fallback to the entity
        // code, and this cache is never cleared.
        return ENTITY_NAME_CACHE.computeIfAbsent(entity, k -> {
            MainEntityType type = getEntityType(k);
            if (type != null && type.getDisplayName() != null && type.getDisplayName().getLocaleValue() != null) {
                return type.getDisplayName().getLocaleValue();
            }
            return k;
        });
    }

    /**
     * Any metadata lookup failure is logged at debug level and returned as null, so callers treat
     * unknown entities as having no properties.
     */
    static MainEntityType getEntityType(String entity) {
        try {
            return EntityMetadataCache.getDataEntityType(entity);
        } catch (Throwable e) {
            logger.debug("entity metadata not found: " + entity);
            return null;
        }
    }

    /**
     * An unknown entity reports false for every property.
     */
    static boolean hasProperty(String entity, String prop) {
        MainEntityType type = getEntityType(entity);
        return type != null && type.findProperty(prop) != null;
    }

    /**
     * id must not be null, since equals is called on it.
     */
    private static DynamicObject findRow(DynamicObjectCollection rows, Long id) {
        for (DynamicObject row : rows) {
            if (id.equals(pk(row.getPkValue()))) {
                return row;
            }
        }
        return null;
    }

    /** 逗号/分号/空白分隔的文本 → 去重列表 */
    static List<String> splitText(String text) {
        // Only a leading "[" and its matching "]" are stripped, but quotes are removed everywhere.
        // Example: "[\"a\", 'b';a c]" gives [a, b, c], where the second "a" is dropped as a
        // duplicate.
        List<String> list = new ArrayList<>();
        if (isBlank(text)) {
            return list;
        }
        String t = text.trim();
        if (t.startsWith("[")) {
            t = t.substring(1, t.endsWith("]") ? t.length() - 1 : t.length());
        }
        for (String part : t.split("[,;\\s]+")) {
            String v = part.replace("\"", "").replace("'", "").trim();
            if (!v.isEmpty() && !list.contains(v)) {
                list.add(v);
            }
        }
        return list;
    }

    /**
     * Collection elements are kept whole. A single value is split like text, so "1,2" gives
     * ["1","2"].
     */
    private static List<String> toStrings(Object value) {
        List<String> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                if (v != null) {
                    list.add(numText(v));
                }
            }
        } else {
            list.addAll(splitText(numText(value)));
        }
        return list;
    }

    /**
     * Decimal values lose their trailing zeros, so 1001.0 becomes "1001" and 1.5E3 becomes "1500",
     * which toLong can then parse.
     */
    private static String numText(Object v) {
        if (v instanceof Double || v instanceof Float || v instanceof java.math.BigDecimal) {
            return new java.math.BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }

    /**
     * Values that are null or non-numeric are dropped, and input order is kept.
     */
    static Set<Long> toLongSet(Collection<String> values) {
        Set<Long> set = new LinkedHashSet<>();
        for (String v : values) {
            Long l = toLong(v);
            if (l != null) {
                set.add(l);
            }
        }
        return set;
    }

    /**
     * Surrounding spaces are trimmed before parsing, but decimals fail. For example, "1001.0"
     * gives null.
     */
    public static Long toLong(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 基础资料值（对象或主键）→ Long 主键 */
    public static Long pk(Object value) {
        // A DynamicObject is resolved to its own primary key. Other numbers are truncated with
        // longValue, and any other value is parsed from its text, giving null when that fails.
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return pk(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return toLong(value.toString());
    }

    /**
     * A DynamicObject gives its primary key as text, and any other value gives toString.
     */
    static String str(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            Object pkValue = ((DynamicObject) value).getPkValue();
            return pkValue == null ? null : pkValue.toString();
        }
        return value.toString();
    }

    /**
     * Zero is treated as "not set", just like null.
     */
    static boolean isValid(Long id) {
        return id != null && id != 0L;
    }

    /**
     * Only "true" in any case, or "1", counts as true; any other text is false.
     */
    public static boolean toBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String s = value.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Example: ("C01", "A") gives "C01 A", a blank number gives just the name, and a blank name
     * gives just the number.
     */
    private static String join(String number, String name) {
        if (isBlank(number)) {
            return name == null ? "" : name;
        }
        return isBlank(name) ? number : number + " " + name;
    }
}
