/*
 * Reconciles general-ledger vouchers against the business documents they were generated from, at
 * detail level, for one accounting org, book type, period and account set. getGLData drives the
 * run: it resolves leaf accounts and assist-group filters, loads rule parameters, then for each
 * business entity queries vouchers, full-joins them with voucher-to-bill relation data and passes
 * the rows to dealDataSet. dealDataSet calls getBizData and compare, which sort voucher entries
 * into matched totals, errors and hand vouchers. The fields voucherIdAndBillIdsMap and
 * relatedBillIds collect links across all entities, so the later unlinked-voucher queries and the
 * unrecorded-bill step must run after the linking step. The RelationResult is written to cache in
 * a finally block and returned even after a failure.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataDetail;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.relation.RelationGLResult;
import kd.fi.frm.common.relation.RelationGLResultDetail;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.common.relation.RelationResult;
import kd.fi.frm.common.relation.RelationServiceAdaptor;
import kd.fi.frm.common.relation.RelationTypeEnum;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.util.FrmQueryServiceHelper;
import kd.fi.frm.common.util.FrmStringUtil;
import kd.fi.frm.common.util.MapUtil;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.impl.ReconServiceHelper;

/**
 * 明细层对账：凭证与业务单据的关联对账
 */
public class GLDataService3 extends AbstractGLDataService<RelationResult> {
    private static final Log logger = LogFactory.getLog(GLDataService3.class);
    /**
     * The request being reconciled. It is changed along the way as well as read: getDataRule sets
     * its assist value range and turnCategoryToMaterial rewrites its business assist map.
     */
    private final RelationDataParam3 param;
    private IPageCache pageCache;
    private IAppCache appCache;

    /**
     * Adds count to progressCount and reports count * progressStep to the batch's task status. The
     * value passed is the increment of this call, not the running total. With three rule
     * parameters progressStep is floor(80 / 3) = 26, so an entity holding two parameters reports
     * 52.
     */
    private void calcProgress(int count, TaskInfo taskInfo) {
        this.progressCount += count;
        AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null,
            null, null, count * progressStep, null);
    }

    /**
     * Voucher ids that getBizAndCompare leaves out of comparison and that buildHandVoucher reports
     * as hand vouchers; buildHandVoucher empties the set each time it runs.
     */
    private final Set<Long> handVoucherIds = new HashSet<>();

    // 按实体分组的校正后业务单据Id
    private final Map<String, Set<Long>> correctBillIds = new HashMap<>();

    // 按实体分组的已关联凭证的业务单据Id
    private final Map<String, Set<Long>> relatedBillIds = new HashMap<>();

    /**
     * A separate model that buildParam fills from the request and the caller's model. It carries
     * the task info, analyze-mode settings and logger, and is passed to every query and rule
     * helper.
     */
    private final ReconciliationParamModel paramModel = new ReconciliationParamModel();

    /**
     * 处理后的资金业务单据及对应金额
     */
    private final Map<BizDataKey, List<BizDataDetail>> corrMap = new HashMap<>();

    /**
     * 计算得到的资金业务单据
     */
    private final List<BizDataResult> bizDataList = new ArrayList<>();
    /**
     * 业务规则参数
     */
    private final List<BizDataParam> ruleParams = new ArrayList<>();

    /**
     * 凭证Id 与生成凭证的业务单据Id的mapping关系
     */
    private final Map<Long, Set<Long>> voucherIdAndBillIdsMap = new HashMap<>();
    /**
     * 业务规则
     */
    private DynamicObject dataRule = null;

    /**
     * progressStep is set once in getGLData from the number of rule parameters; progressCount
     * counts the parameters processed so far.
     */
    private int progressStep = 0, progressCount = 0;
    private FrmLogger frmLogger;
    /**
     * Plan detail loaded by getDataRule. Its ignore-empty flag and assist value range drive the
     * balance-table assist filtering, and it is passed to BizDataService through getBizDataResult.
     */
    private BizReconPlanDetailModel detailModel;
    /**
     * Created in the constructor and filled by every step; it is returned and cached even when
     * getGLData catches an error.
     */
    private final RelationResult result;

    /**
     * Besides building paramModel, this constructor initialises the logger cache from the caller's
     * logger, which the page-cache constructor below does not do.
     */
    public GLDataService3(RelationDataParam3 param, ReconciliationParamModel paramModel) {
        appCache = AppCache.get("frm");
        this.param = param;
        this.result = new RelationResult(param);
        buildParam(paramModel);
        ReconciliationUtil.initFrmLoggerCache(paramModel.getFrmLogger());
    }
    public GLDataService3(IPageCache pageCache, RelationDataParam3 param, ReconciliationParamModel paramModel) {
        this.pageCache = pageCache;
        appCache = AppCache.get("frm");
        this.param = param;
        this.result = new RelationResult(param);
        buildParam(paramModel);
    }

    /**
     * Copies period, book type, org, accounts and currency from the request and the remaining
     * settings from inputModel. Analyze settings are copied only when inputModel is in analyze
     * mode, so in normal runs the analyze ids keep the new model's defaults. frmLogger is read
     * from the newly built model, not from inputModel.
     */
    private void buildParam(ReconciliationParamModel inputModel) {
        paramModel.setAccountIds(param.getAccountIds());
        paramModel.setDataType(DataTypeEnum.Detail);
        paramModel.setInit(false);
        paramModel.setPeriodId(param.getPeriodid());
        paramModel.setBookTypeId(param.getAcctBookTypeID());
        paramModel.setLocalCurrency(inputModel.isLocalCurrency());
        paramModel.getOrgIds().add(param.getAcctOrgID());
        paramModel.setCurrency(param.getCurrency());
        paramModel.setAccountTable(param.getAccountTableId());
        paramModel.setExportDetail(param.isExportDetail());

        if (inputModel.isAnalyzeMode()) {
            paramModel.setAnalyzeBillId(inputModel.getAnalyzeBillId());
            paramModel.setAnalyzeVoucherId(inputModel.getAnalyzeVoucherId());
            paramModel.setAnalyzeRuleIds(inputModel.getAnalyzeRuleIds());
            paramModel.setPrintDataSet(inputModel.getPrintDataSet());
            paramModel.setAnalyzeMode();
        }

        paramModel.setTaskInfo(inputModel.getTaskInfo());
        paramModel.setDetailTypeEnum(inputModel.getDetailTypeEnum());
        paramModel.setBizOrgIds(inputModel.getBizOrgIds());
        paramModel.setPlanDetailId(inputModel.getPlanDetailId());
        paramModel.setBizAssist(inputModel.getBizAssist());
        frmLogger = paramModel.getFrmLogger();
    }

    /**
     * 获取全部末级科目信息
     *
     * @param acctIdSet    :需要查询的末级科目的Id
     * @param acctMasterSet:需要查询的末级科目的MasterId
     */
    private void getAllLeafAccts(Set<Long> acctIdSet, Set<Long> acctMasterSet) {
        // Fills the two out-parameters with leaf account ids and master ids. When the request
        // names no accounts, the starting set comes from ReconServiceHelper, using the assist
        // types of the request's assist map (an empty list when that map is null). Otherwise the
        // named accounts are the starting set. getGLData filters voucher entries by acctIdSet and
        // balance rows by acctMasterSet.
        Set<Long> accountIds = new HashSet<>(10);
        List<String> assistTypeList = new ArrayList<>(10);
        if (param.getAssistMap() != null) {
            assistTypeList.addAll(param.getAssistMap().keySet());
        }
        if (param.getAccountIds() == null || param.getAccountIds().isEmpty()) {
            accountIds = ReconServiceHelper.getAcctIds(assistTypeList, param.getAccountTableId(),
                    param.getAcctOrgID(), param.getPeriodid());
        } else {
            accountIds.addAll(param.getAccountIds());
        }
        // 查询全部末级科目
        ReconciliationUtil.getDetailAccountId(param.getAcctOrgID(), param.getAccountTableId(), param.getPeriodid(),
                accountIds, acctIdSet, acctMasterSet);
    }

    /**
     * Loads the plan, its data rule and the plan detail for this request, then builds rule
     * parameters and keeps only usable source configs. A config survives when its dimension
     * properties cover every business assist key and its type is Debit or Credit. In analyze mode
     * with a non-empty rule filter, its rule entry id must also be listed. Parameters left with no
     * config are dropped and the rest are appended to ruleParams, which is not cleared here, so
     * each call adds to what is already there.
     */
    private void getDataRule() {
        BizReconPlanModel planModel =
                ReconciliationUtil.getPlanModel(param.getAcctBookTypeID(), param.getAcctOrgID(), param.getAppId(),
                        param.getPeriodid(), paramModel.getPlanDetailId());
        this.dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());

        detailModel = ReconciliationUtil.getDetailModel(planModel, param.getId());
        param.setAssistValueRange(detailModel.getAssistValueRange());
        Set<Long> amtTypeList = new HashSet<>();
        amtTypeList.addAll(detailModel.getAmountTypeList());
        List<BizDataParam> params = ReconciliationParmUtil
                .getDataRuleParam(detailModel, dataRule, amtTypeList, paramModel, param.getAcctOrgID(), planModel.getReconAmountType());
        Set<Long> analyzeRuleIds = paramModel.getAnalyzeRuleIds();
        List<BizDataSourceConfig> configs = null;
        for (BizDataParam bizParam : params) {
            List<BizDataSourceConfig> tmpConfigs = bizParam.getSourceConfigs();
            List<BizDataSourceConfig> newConfigs = new ArrayList<>(tmpConfigs.size());
            for (BizDataSourceConfig config : tmpConfigs) {
                // Example: with business assist keys {bd_material}, a config whose dimension
                // properties are {bd_material, k2} is kept and one with only {k2} is dropped; with
                // an empty assist map every config passes.
                if (config.getDimPropMap().keySet().containsAll(param.getBizAssistMap().keySet())) {
                    newConfigs.add(config);
                }
            }
            bizParam.setSourceConfigs(newConfigs);
            configs = Collections.synchronizedList(new ArrayList<>(bizParam.getSourceConfigs().size()));
            Iterator<BizDataSourceConfig> ite = bizParam.getSourceConfigs().iterator();
            BizDataSourceConfig config = null;
            while (ite.hasNext()) {
                config = ite.next();
                boolean typeToCheck = BizDataTypeEnum.Debit == config.getType() || BizDataTypeEnum.Credit == config.getType();
                // Analyze filtering applies only in analyze mode with a non-empty id set. With
                // analyzeRuleIds {11}, a config whose rule entry id is 12 is skipped; outside
                // analyze mode every Debit or Credit config is kept.
                boolean analyze = !paramModel.isAnalyzeMode() || analyzeRuleIds.isEmpty() || analyzeRuleIds.contains(config.getRuleEntryId());
                if (typeToCheck && analyze) {
                    configs.add(config);
                }
            }
            if (configs.size() > 0) {
                bizParam.setSourceConfigs(configs);
                ruleParams.add(bizParam);
            }
        }
    }

    /**
     * 将业务辅助属性中的物料分类转换为对应的物料
     */
    private void turnCategoryToMaterial() {
        // Replaces material-category ids in the business assist map with the materials they hold
        // for the accounting org. It iterates the map directly, so a null map throws. It must run
        // before getDataRule, because that method filters configs by the keys of this map.
        Map<String, Set<Long>> bizAssistMap = this.param.getBizAssistMap();

        // 1. 获取辅助核算中，物料对应的分类Set
        Set<Long> materialCategorySet = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> bizAssistEntry : bizAssistMap.entrySet()) {
            Set<Long> bizAssistIdSet = bizAssistEntry.getValue();
            // Ids go through String.valueOf and Long.parseLong, so elements of any type whose text
            // is a number are accepted; other text throws NumberFormatException, which getGLData's
            // catch handles.
            if ("bd_materialcategory".equals(bizAssistEntry.getKey()) && bizAssistIdSet != null && bizAssistIdSet.size() > 0) {
                for (Object bizAssistId : bizAssistIdSet) {
                    materialCategorySet.add(Long.parseLong(String.valueOf(bizAssistId)));
                }
            }
        }

        // With no category ids the map is left untouched and no service call is made.
        if (materialCategorySet.size() == 0) {
            return;
        }

        Map<Long, Set<Long>> paramMap = new HashMap<>(16);
        paramMap.put(this.param.getAcctOrgID(), materialCategorySet);

        logger.info("GLDataService3 MaterialCategoryService param : {}", SerializationUtils.toJsonString(paramMap));

        // 2. 调用基础资料接口，获取分类对应的物料
        // <组织ID,<物料分类ID,物料ID>>
        Map<Long, Map<Long, Set<Long>>> orgCategoryMaterial = (Map<Long, Map<Long, Set<Long>>>) DispatchServiceHelper
            .invokeBizService("bd", "assistant", "MaterialCategoryService",
                "getMaterialByOrgAndMaterialCategory", new Object[] {paramMap});
        logger.info("GLDataService3 MaterialCategoryService result : {}", SerializationUtils.toJsonString(orgCategoryMaterial));

        // Flattens the service result, shaped org to category to materials, into one set; null or
        // empty material sets are skipped.
        Set<Long> allMaterialSet = new HashSet<>(16);
        for (Map.Entry<Long, Map<Long, Set<Long>>> orgMap : orgCategoryMaterial.entrySet()) {
            for (Map.Entry<Long, Set<Long>> categoryMap : orgMap.getValue().entrySet()) {
                Set<Long> tmpMaterialSet = categoryMap.getValue();
                if (tmpMaterialSet != null && tmpMaterialSet.size() > 0) {
                    allMaterialSet.addAll(tmpMaterialSet);
                }
            }
        }

        // The category key is removed and bd_material is put in its place. put replaces any
        // material ids already held under bd_material, and the new set is empty when the service
        // returned no materials.
        this.param.getBizAssistMap().remove("bd_materialcategory");
        this.param.getBizAssistMap().put("bd_material", allMaterialSet);
    }

    /**
     * Runs the whole reconciliation: category conversion, leaf accounts, rule loading and assist
     * filtering, then one of two paths. With no rule parameters, every voucher of the period
     * becomes a hand voucher. Otherwise CAS entities and other entities are linked separately
     * (step1), unlinked vouchers are collected as hand vouchers (step2), and unrecorded business
     * data is built (step3). Finally, assist descriptions are resolved for the unrecorded keys.
     */
    @Override
    public RelationResult getGLData() {
        TaskInfo taskInfo = paramModel.getTaskInfo();
        try {
            turnCategoryToMaterial();

            Set<Long> acctIdSet = new HashSet<>(16), acctMasterSet = new HashSet<>(16);
            getAllLeafAccts(acctIdSet, acctMasterSet);
            getDataRule();
            // Base conditions shared by every per-entity voucher query: org, book type and leaf
            // accounts here, then the assist-group, currency and status filters added below.
            List<QFilter> comDapFilters = new ArrayList<>(10);
            QFilter orgFilter = new QFilter("org", "=", param.getAcctOrgID());
            QFilter bookTypeFilter = new QFilter("booktype", "=", param.getAcctBookTypeID());
            comDapFilters.add(orgFilter);
            comDapFilters.add(bookTypeFilter);
            QFilter acctFilter = new QFilter("entries.account.id", "in", acctIdSet);
            comDapFilters.add(acctFilter);
            QFilter assFilter = null;

            // 存在辅助核算，则从余额表中获取有数据辅助核算
            // 辅助核算
            Map<String, Set<Long>> assistMap = param.getAssistMap();
            // With an assist map, the assist groups to reconcile come from balance rows that cover
            // the period (start period at or before it, end period after it). The rows are grouped
            // to distinct account, group id and value text, and a group is kept only when its
            // values fall in the requested ranges.
            if (!CollectionUtils.isEmpty(assistMap)) {
                Set<Long> assgrpIdSet = new HashSet<>();
                Map<Long, Map<String, String>> flexItemMap =
                        ReconciliationUtil.getAssistantName(acctIdSet);
                QFilter accountFilter = new QFilter("account", "in", acctMasterSet);
                QFilter accountTableFilter =
                        new QFilter("accounttable", "=", param.getAccountTableId());
                QFilter periodFilter = new QFilter("period", "<=", param.getPeriodid());
                QFilter endPeriodFilter = new QFilter("endperiod", ">", param.getPeriodid());
                String fields = "account, assgrp.id assgrp, assgrp.value assvals";
                QFilter[] filters = new QFilter[] {accountFilter, orgFilter, bookTypeFilter, accountTableFilter, periodFilter, endPeriodFilter};
                try (DataSet ds = FrmQueryServiceHelper
                    .queryDataSet(frmLogger, getClass().getName(), ENTITY_GLBALANCE, fields, filters, null).select(new String[] {"account", "assgrp", "assvals"})
                    .groupBy(new String[] {"account", "assgrp", "assvals"}).finish()) {
                    Row row = null;
                    Long acctId = null, assgrpId = null;
                    String assvals = null;
                    Map<String, String> flexMap = null;
                    Map<String, Set<Object>> bizAssistMapAsObject = param.getBizAssistMapAsObject();
                    Map<String, Set<Long>> bizAssistMap = new HashMap<>(bizAssistMapAsObject.size());
                    for (Map.Entry<String, Set<Object>> entry : bizAssistMapAsObject.entrySet()) {
                        Set<Object> value = entry.getValue();
                        Set<Long> newValue = new HashSet<>(value.size());
                        for (Object assistId : value) {
                            // Business assist ids are normalised to Long through their text before
                            // mergeAssistMap combines them with assistMap; text that is not a
                            // number throws and ends the run in the catch below.
                            newValue.add(Long.parseLong(assistId.toString()));
                        }
                        bizAssistMap.put(entry.getKey(), newValue);
                    }
                    ReconciliationUtil.mergeAssistMap(bizAssistMap, assistMap, 0L);
                    while (ds.hasNext()) {
                        row = ds.next();
                        acctId = row.getLong("account");
                        assvals = row.getString("assvals");
                        assgrpId = row.getLong("assgrp");

                        // assvals is JSON mapping flex item key to id. For each flex item of the
                        // account whose assist type is in assistMap, a missing id counts as 0. The
                        // id must lie in assistMap's range and, unless ignore-empty is set or the
                        // plan has no range for that key, in the plan's range. Example: flex {f1:
                        // k1}, assistMap {k1: {5, 0}} and assvals {"f1":5} keep the group; assvals
                        // {"f1":6} marks it unmatched.
                        if (StringUtils.isNotEmpty(assvals)) {
                            flexMap = flexItemMap.get(acctId);
                            // Accounts with no assist item names from getAssistantName are skipped
                            // entirely.
                            if (flexMap == null) {
                                continue;
                            }
                            Map<String, Object> dimDataMap = SerializationUtils.fromJsonString(assvals, Map.class);
                            Map<String, Long> dimMap = new HashMap<>(dimDataMap.size());
                            for (Map.Entry<String, Object> ety : dimDataMap.entrySet()) {
                                dimMap.put(ety.getKey(), Long.parseLong(String.valueOf(ety.getValue())));
                            }
                            Set<String> catSet = assistMap.keySet();
                            // 辅助核算中都不存在基础资料
                            boolean allEmpty = true;
                            boolean unMatch = false;
                            for (Map.Entry<String, String> flex : flexMap.entrySet()) {
                                if (!catSet.contains(flex.getValue())) {
                                    continue;
                                }

                                Object value = dimMap.get(flex.getKey());
                                if (value == null) {
                                    value = 0L;
                                } else {
                                    allEmpty = false;
                                }
                                Set<Long> assistValueRange_one = assistMap.get(flex.getValue());
                                // 明细表设置的辅助核算值范围
                                if (assistValueRange_one != null && !assistValueRange_one.contains(value)) {
                                    unMatch = true;
                                    break;
                                }

                                // 计划设置的辅助核算值范围
                                if (detailModel.isIgnoreEmpty()
                                    || detailModel.getAssistValueRange().size() <= 0
                                    || !detailModel.getAssistValueRange().containsKey(flex.getKey())) {
                                    continue;
                                }
                                Set<Long> planAssistValSet = detailModel.getAssistValueRange().get(flex.getKey());
                                if (!planAssistValSet.contains(value)) {
                                    unMatch = true;
                                    break;
                                }
                            }
                            // && binds before ||, so a group is skipped when it is unmatched, or
                            // when none of its relevant items had a value and ignore-empty is set;
                            // assvals {"f2":3} with only f1 relevant is such an all-empty case.
                            if (unMatch || allEmpty && detailModel.isIgnoreEmpty()) {
                                continue;
                            }
                            assgrpIdSet.add(assgrpId);
                        } else {
                            // A row with no assist values is dropped under ignore-empty or when
                            // any plan range is non-empty. Otherwise assist group 0 is added only
                            // when every id in assistMap is 0: {k1: {0}} adds 0 and {k1: {0, 7}}
                            // does not. The break leaves only the inner loop, but zeroFlag stays
                            // false once cleared.
                            if (detailModel.isIgnoreEmpty() || detailModel.getAssistValueRange().size() > 0
                                && detailModel.getAssistValueRange().values().stream()
                                .anyMatch(v -> !v.isEmpty())) {
                                continue;
                            }
                            boolean zeroFlag = true;
                            for (Map.Entry<String, Set<Long>> assist : assistMap.entrySet()) {
                                for (Long assistId : assist.getValue()) {
                                    if (assistId != 0L) {
                                        zeroFlag = false;
                                        break;
                                    }
                                }
                            }
                            if (zeroFlag) {
                                assgrpIdSet.add(0L);
                            }
                        }
                    }
                }
                // Without an assist map assFilter stays null and is still added to comDapFilters
                // and to the filter arrays below.
                assFilter = new QFilter("entries.assgrp", "in", assgrpIdSet);
            }
            comDapFilters.add(assFilter);
            // The plan is fetched again with the same arguments as in getDataRule, here to read
            // the amount type used in choosing the selector.
            BizReconPlanModel planModel = ReconciliationUtil.getPlanModel(param.getAcctBookTypeID(),
                    param.getAcctOrgID(), param.getAppId(), param.getPeriodid(),
                    paramModel.getPlanDetailId());
            ReconAmountTypeEnum reconAmountType = planModel.getReconAmountType();
            String selector = null;
            DetailTypeEnum detailTypeEnum = paramModel.getDetailTypeEnum();
            // Chooses the voucher column selector. The debit and credit diff types pick the debit
            // or credit selector. STATUS picks by the plan's amount type, using the full selector
            // for any other type. Every case uses the currency variant when not in local currency.
            // Example: STATUS, foreign currency and CREDIT give CURRENCY_VOUCHER_SELECTOR_CREDIT.
            // Other detail types leave selector null.
            switch (detailTypeEnum) {
                case DEBIT_DIFF:
                    if (paramModel.isLocalCurrency()) {
                        selector = VOUCHER_SELECTOR_DEBIT;
                    } else {
                        selector = CURRENCY_VOUCHER_SELECTOR_DEBIT;
                    }
                    break;
                case CREDIT_DIFF:
                    if (paramModel.isLocalCurrency()) {
                        selector = VOUCHER_SELECTOR_CREDIT;
                    } else {
                        selector = CURRENCY_VOUCHER_SELECTOR_CREDIT;
                    }
                    break;
                case STATUS:
                    if (paramModel.isLocalCurrency()) {
                        switch (reconAmountType) {
                            case DEBIT:
                                selector = VOUCHER_SELECTOR_DEBIT;
                                break;
                            case CREDIT:
                                selector = VOUCHER_SELECTOR_CREDIT;
                                break;
                            default:
                                selector = voucherSelector;
                                break;
                        }
                    } else {
                        switch (reconAmountType) {
                            case DEBIT:
                                selector = CURRENCY_VOUCHER_SELECTOR_DEBIT;
                                break;
                            case CREDIT:
                                selector = CURRENCY_VOUCHER_SELECTOR_CREDIT;
                                break;
                            default:
                                selector = currencyVoucherSelector;
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }

            QFilter currencyFilter = null;
            // The entry currency filter is used only when not reconciling in local currency;
            // otherwise it stays null in the arrays below.
            if (!paramModel.isLocalCurrency()) {
                currencyFilter =
                        new QFilter("entries.currency", "=", param.getCurrency());
                comDapFilters.add(currencyFilter);
            }
            QFilter voucherTypFilter = null, sourceEntityFilter = null;
            RelationParam relationParam = new RelationParam();
            // 查询分录数据
            relationParam.setTargetEntity(ENTITY_GLVOUCHER);
            relationParam.setPeriodId(param.getPeriodid());
            relationParam.setAcctOrgId(param.getAcctOrgID());
            Set<Long> bizOrgs = new HashSet<>(1);
            bizOrgs.add(param.getAcctOrgID());
            relationParam.setBizOrgs(bizOrgs);

            // Only vouchers in status "B" or "C" are read, in every voucher query below.
            Set<String> status = new HashSet<>(2);
            status.add("B");
            status.add("C");
            QFilter statusFilter = new QFilter("billstatus", "in", status);
            comDapFilters.add(statusFilter);

            QFilter periodFilter = new QFilter("period", "=", param.getPeriodid());
            RelationTypeEnum relationType = null;
            int index = 0;
            QFilter[] filters = null;
            List<QFilter> paramFilters = new ArrayList<>(10);
            List<QFilter> dapFilters = new ArrayList<>(10);
            // Each rule parameter gets one share of a fixed 80 progress units, rounded down. With
            // no parameters the float division gives infinity and the cast yields
            // Integer.MAX_VALUE, but calcProgress is not reached then because group is empty.
            this.progressStep = (int) Math.floor(80f / ruleParams.size());
            Map<String, List<BizDataParam>> group = ruleParams.stream().collect(Collectors.groupingBy(BizDataParam::getEntityKey));
            // Without rule parameters nothing is linked, so voucherIdAndBillIdsMap is empty,
            // queryVoucherDataSet drops no rows and every entry of the period becomes a hand
            // voucher.
            if (group.isEmpty()) {
                // 无业务规则时，期间内凭证全部作为手工凭证
                filters = new QFilter[] {statusFilter, periodFilter, orgFilter, bookTypeFilter, acctFilter, assFilter, currencyFilter};
                Map<String, RelationGLResult> glMap = queryVoucherDataSet(selector, filters);
                paramModel.log("addHandVouchers, count: " + glMap.size());
                result.addHandVouchers(new ArrayList<>(glMap.values()));
            } else {
                // 拆分出 CAS 的业务规则参数
                List<BizDataParam> casBizDataParamLst = new ArrayList<>();

                // CAS entity keys are moved out through the iterator, so group keeps only the
                // other entities and the isEmpty check further down sees the reduced map.
                Set<Map.Entry<String, List<BizDataParam>>> entries = group.entrySet();
                for (Iterator<Map.Entry<String, List<BizDataParam>>> iterator = entries.iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, List<BizDataParam>> next = iterator.next();
                    if (RelationServiceAdaptor.isCAS(next.getKey())) {
                        casBizDataParamLst.addAll(next.getValue());
                        iterator.remove();
                    }
                }

                if (casBizDataParamLst.size() > 0) { // cas
                    paramModel.log("===== CAS =====");
                    // bizOrgs holds only the accounting org here, so that org's parameter decides
                    // the relation type for the whole CAS pass.
                    relationType = getCasRelationType(relationParam.getBizOrgs());
                    frmLogger.begin("===== step1 =====");
                    paramModel.log("casBizDataParamLst.size(): " + casBizDataParamLst.size());
                    for (BizDataParam bizParam : casBizDataParamLst) {
                        paramModel.log("loop casBizDataParamLst, index: " + index);
                        // Extends each business assist id set with the ids from getAllByMasterId.
                        // The sets are extended in place and the same set objects go into
                        // newBizAssistMap. Nulls are skipped, and the (Long) cast throws
                        // ClassCastException for ids held as another type.
                        Map<String, Set<Object>> newBizAssistMap = new HashMap<>(param.getBizAssistMapAsObject().size());
                        for (String assist : param.getBizAssistMapAsObject().keySet()) {
                            Set<Object> objIds = param.getBizAssistMapAsObject().get(assist);
                            Set<Long> ids = new HashSet<>(objIds.size());
                            for (Object bdid : param.getBizAssistMapAsObject().get(assist)) {
                                if (bdid == null) {
                                    continue;
                                }
                                ids.add((Long) bdid);
                            }

                            Set<Long> leafIds = ReconciliationUtil.getAllByMasterId(assist, ids);
                            for (Long id : leafIds) {
                                objIds.add(id);
                            }
                            newBizAssistMap.put(assist, objIds);
                        }
                        bizParam.setAssIdSetMap(newBizAssistMap);
                        // Under DAP relations only vouchers with source type "4" are read. The
                        // filter lists are cleared at the end of each pass, so filters from one
                        // parameter never reach the next.
                        if (RelationTypeEnum.DAP == relationType) {
                            voucherTypFilter = new QFilter("sourcetype", "=", "4");
                            paramFilters.add(voucherTypFilter);
                        }
                        paramFilters.add(periodFilter);
                        relationParam.setSourceEntity(bizParam.getEntityKey());
                        if (!RelationServiceAdaptor.isCAS(bizParam.getEntityKey())) {
                            sourceEntityFilter = new QFilter("sourcebilltype.number", "=", bizParam.getEntityKey());
                            paramFilters.add(sourceEntityFilter);
                        }

                        dapFilters.addAll(comDapFilters);
                        dapFilters.addAll(paramFilters);
                        // In analyze mode with a voucher id, the query is narrowed to that single
                        // voucher.
                        if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeVoucherId() > 0) {
                            dapFilters.add(new QFilter("id", "=", paramModel.getAnalyzeVoucherId()));
                        }
                        filters = new QFilter[dapFilters.size()];
                        dapFilters.toArray(filters);
                        // filters is passed as an array that the callee may rewrite in place for
                        // the mixed relation type; it is rebuilt from dapFilters on every pass.
                        innerExecute4Relation(selector, filters, bizParam, relationParam);
                        index++;
                        calcProgress(1, taskInfo);
                        paramFilters.clear();
                        dapFilters.clear();
                    }
                    frmLogger.end("===== step1 =====");

                    // Step2 unions vouchers with a source type other than "4" and "4" vouchers
                    // from entities outside the CAS keys, then aggregates them the same way as
                    // queryVoucherDataSet. Vouchers already linked in step1 are skipped row by
                    // row. Example: voucher 10, account 3, with rows of debit 100 and 50, gives
                    // one hand voucher with debit 150.
                    if (relationType == null || RelationTypeEnum.DAP == relationType) {
                        // step2: 非DAP来源凭证与未关联的DAP来源凭证
                        frmLogger.begin("===== step2 =====");
                        if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeVoucherId() > 0) {
                            statusFilter = statusFilter.and("id", "=", paramModel.getAnalyzeVoucherId());
                        }
                        voucherTypFilter = new QFilter("sourcetype", "!=", "4");
                        filters = new QFilter[] {statusFilter, periodFilter, orgFilter, bookTypeFilter, acctFilter, assFilter, currencyFilter, voucherTypFilter};
                        DataSet otherSourceDs = FrmQueryServiceHelper.queryDataSet(paramModel.getFrmLogger(), getClass().getName(),
                                ENTITY_GLVOUCHER, selector, filters, null);

                        Set<String> entityKeys = new HashSet<>(10);
                        for (BizDataParam bizParam : casBizDataParamLst) {
                            entityKeys.add(bizParam.getEntityKey());
                        }
                        QFilter otherEntityFilter = new QFilter("sourcebilltype.number", "not in", entityKeys);
                        QFilter glvoucherTypFilter = new QFilter("sourcetype", "=", "4");
                        QFilter unrelatedVoucherFilter = null;
                        // The id exclusion is added only when the last source entity set on
                        // relationParam is a CAS key; the row check below skips linked vouchers
                        // either way.
                        if (RelationServiceAdaptor.isCAS(relationParam.getSourceEntity())) {
                            unrelatedVoucherFilter = new QFilter("id", "not in", voucherIdAndBillIdsMap.keySet());
                        }
                        filters = new QFilter[] {statusFilter, periodFilter, orgFilter, bookTypeFilter, acctFilter, assFilter, currencyFilter, glvoucherTypFilter,
                                otherEntityFilter, unrelatedVoucherFilter};
                        DataSet unrelatedDapDs = FrmQueryServiceHelper.queryDataSet(paramModel.getFrmLogger(), getClass().getName() + System.currentTimeMillis(),
                                ENTITY_GLVOUCHER, selector, filters, null);
                        // union needs both queries to share the same columns, which both get by
                        // using selector.
                        DataSet unionDs = otherSourceDs.union(unrelatedDapDs);

                        Map<String, RelationGLResult> glMap = new HashMap<>();
                        String key = null;
                        for (Row row : unionDs) {
                            if (voucherIdAndBillIdsMap.containsKey(row.getLong("id"))) { // 排除已关联上单据的凭证
                                continue;
                            }

                            key = row.getLong("id") + "_" + row.getLong("account");
                            RelationGLResult gl = glMap.get(key);
                            if (gl == null) {
                                gl = new RelationGLResult();
                                glMap.put(key, gl);
                                gl.setDedit(BigDecimal.ZERO);
                                gl.setCredit(BigDecimal.ZERO);
                            }
                            gl.setVoucherId(row.getLong("id"));
                            gl.setAccountId(row.getLong("account"));
                            gl.setVchNum(row.getString("billno"));
                            gl.setVoucherType(row.getString("vouchertype"));
                            gl.setSourceType(row.getString("sourcetype"));
                            gl.setDedit(gl.getDedit().add(row.getBigDecimal("debit")));
                            gl.setCredit(gl.getCredit().add(row.getBigDecimal("credit")));
                        }
                        // The three datasets are closed only after the union has been read in
                        // full.
                        unionDs.close();
                        otherSourceDs.close();
                        unrelatedDapDs.close();
                        paramModel.log("addHandVouchers, count: " + glMap.size());
                        result.addHandVouchers(new ArrayList<>(glMap.values()));
                        glMap.clear();
                        frmLogger.end("===== step2 =====");
                    }
                }

                // Non-CAS entities are linked per entity in step1. Step2 then reads vouchers whose
                // source bill type is none of these entities and whose id was not linked, and adds
                // them as hand vouchers.
                if (!group.isEmpty()) { // not cas
                    // step1
                    frmLogger.begin("===== step1 =====");
                    handleRelatedVouchers(periodFilter, comDapFilters, selector, relationParam, group, taskInfo);
                    frmLogger.end("===== step1 =====");

                    // step2: 处理期间内未关联业务单据的凭证
                    frmLogger.begin("===== step2 =====");
                    if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeVoucherId() > 0) {
                        statusFilter = statusFilter.and("id", "=", paramModel.getAnalyzeVoucherId());
                    }
                    QFilter otherEntityFilter = new QFilter("sourcebilltype.number", "not in", group.keySet());
                    QFilter unrelatedVoucherFilter = new QFilter("id", "not in", voucherIdAndBillIdsMap.keySet());

                    filters = new QFilter[] {statusFilter, periodFilter, orgFilter, bookTypeFilter, acctFilter, assFilter, currencyFilter, otherEntityFilter, unrelatedVoucherFilter};
                    Map<String, RelationGLResult> glMap = queryVoucherDataSet(selector, filters);
                    paramModel.log("addHandVouchers, count: " + glMap.size());
                    result.addHandVouchers(new ArrayList<>(glMap.values()));
                    glMap.clear();
                    frmLogger.end("===== step2 =====");
                }

                // step3
                frmLogger.begin("===== step3 =====");
                // Step3 runs after every linking pass, so relatedBillIds holds all linked bills
                // when buildNoRecordBizData sets record ids.
                buildNoRecordBizData(planModel);
                frmLogger.end("===== step3 =====");
            }

            // 查询基础资料/辅助核算名称
            Map<String, Map<String, String>> baseDataNameMap =
                    ReconciliationUtil.getBaseDataName(result.getNoRecords().keySet());
            // Assist names for every unrecorded key are loaded in one call and then written onto
            // each key as its category description.
            for (BizDataKey key : result.getNoRecords().keySet()) {
                key.setCatNames(ReconciliationUtil.getAssistDesc(baseDataNameMap, key.getDimDataMap()));
            }
        } catch (Throwable e) {
            logger.error("明细表对账报错:应用Id:" + param.getAppId() + ",错误信息:", e);
            ReconServiceHelper.setTaskErrorCache(paramModel, e);
        } finally {
            paramModel.getAppIds().add(param.getAppId());
            DetailDataFormat.storeIntoCache(paramModel, result, dataRule, param.isShowAll());
            // 设置分析日志
            if (paramModel.isAnalyzeMode()) {
                IAppCache cache = AppCache.get("frm");
                cache.put("frmLogger" + taskInfo.getId(), paramModel.getFrmLogger().getLogs());
            }
        }
        return result;
    }

    /**
     * Runs one voucher query and sums debit and credit per voucher and account, skipping vouchers
     * already linked to a bill. The key is the voucher id and the account joined by "_". Rows (10,
     * 3, debit 100) and (10, 3, debit 50) give one result with debit 150; descriptive fields take
     * the last row's values.
     */
    private Map<String, RelationGLResult> queryVoucherDataSet(String selector, QFilter[] filters) {
        DataSet ds = FrmQueryServiceHelper.queryDataSet(paramModel.getFrmLogger(), getClass().getName() + System.currentTimeMillis(),
                ENTITY_GLVOUCHER, selector, filters, null);

        Map<String, RelationGLResult> glMap = new HashMap<>();
        String key = null;
        for (Row row : ds) {
            if (voucherIdAndBillIdsMap.containsKey(row.getLong("id"))) { // 排除已关联上单据的凭证
                continue;
            }

            key = row.getLong("id") + "_" + row.getLong("account");
            RelationGLResult gl = glMap.get(key);
            if (gl == null) {
                gl = new RelationGLResult();
                glMap.put(key, gl);
                gl.setDedit(BigDecimal.ZERO);
                gl.setCredit(BigDecimal.ZERO);
            }
            gl.setVoucherId(row.getLong("id"));
            gl.setAccountId(row.getLong("account"));
            gl.setVchNum(row.getString("billno"));
            gl.setVoucherType(row.getString("vouchertype"));
            gl.setSourceType(row.getString("sourcetype"));
            gl.setDedit(gl.getDedit().add(row.getBigDecimal("debit")));
            gl.setCredit(gl.getCredit().add(row.getBigDecimal("credit")));
        }
        ds.close();
        return glMap;
    }

    /**
     * 按业务单据实体处理关联的凭证
     */
    private void handleRelatedVouchers(QFilter periodFilter, List<QFilter> comDapFilters, String selector, RelationParam relationParam, Map<String, List<BizDataParam>> group, TaskInfo taskInfo) {
        // Links vouchers to bills for each non-CAS entity, with the assist map widened once and
        // shared by all parameters. For each entity the relation data is loaded, and voucher
        // filters are built from the common list plus period, source bill type and, for DAP,
        // source type "4". innerExecute4Relation then joins and evaluates the rows. The relation
        // dataset is closed in finally even when a pass fails, and progress advances by the
        // entity's parameter count.
        relationParam.setRelationType(RelationTypeEnum.DAP);
        Map<String, Set<Object>> newBizAssistMap = new HashMap<>(param.getBizAssistMapAsObject().size());
        for (String assist : param.getBizAssistMapAsObject().keySet()) {
            Set<Object> objIds = param.getBizAssistMapAsObject().get(assist);
            Set<Long> ids = new HashSet<>(objIds.size());
            for (Object bdid : param.getBizAssistMapAsObject().get(assist)) {
                if (bdid == null) {
                    continue;
                }
                ids.add((Long) bdid);
            }

            Set<Long> leafIds = ReconciliationUtil.getAllByMasterId(assist, ids);
            for (Long id : leafIds) {
                objIds.add(id);
            }
            newBizAssistMap.put(assist, objIds);
        }

        QFilter voucherTypFilter = null, sourceEntityFilter = null;
        List<QFilter> paramFilters = new ArrayList<>(10);
        List<QFilter> dapFilters = new ArrayList<>(10);
        QFilter[] filters = null;
        int index = 0;
        paramModel.log("group.size(): " + group.size());
        for (Map.Entry<String, List<BizDataParam>> mapEntry : group.entrySet()) {
            paramModel.log("loop group, index: " + index);
            String entityKey = mapEntry.getKey();
            List<BizDataParam> bizDataParamLst = mapEntry.getValue();
            relationParam.setSourceEntity(entityKey);
            DataSet relationDataSet = null;
            try {
                relationDataSet = getRelationDataSet(relationParam);
                for (BizDataParam bizParam : bizDataParamLst) {
                    bizParam.setAssIdSetMap(newBizAssistMap);
                }

                // Group here holds only non-CAS keys, so getRelationType returns DAP and the
                // source type "4" filter is always added.
                RelationTypeEnum relationType = getRelationType(entityKey, relationParam.getBizOrgs());
                if (RelationTypeEnum.DAP == relationType) {
                    voucherTypFilter = new QFilter("sourcetype", "=", "4");
                    paramFilters.add(voucherTypFilter);
                }
                paramFilters.add(periodFilter);
                sourceEntityFilter = new QFilter("sourcebilltype.number", "=",
                        entityKey);
                paramFilters.add(sourceEntityFilter);

                dapFilters.addAll(comDapFilters);
                dapFilters.addAll(paramFilters);
                if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeVoucherId() > 0) {
                    dapFilters.add(new QFilter("id", "=", paramModel.getAnalyzeVoucherId()));
                }
                filters = new QFilter[dapFilters.size()];
                dapFilters.toArray(filters);
                innerExecute4Relation(selector, filters, bizDataParamLst, relationDataSet);
                index++;
                calcProgress(bizDataParamLst.size(), taskInfo);
                paramFilters.clear();
                dapFilters.clear();
            } finally {
                if (relationDataSet != null) {
                    relationDataSet.close();
                }
            }
        }
    }

    /**
     * Sums debit and credit per voucher, account and the other grouping columns, then full-joins
     * the sums with the relation data on voucher id. Relation rows with no voucher produce a null
     * id, which dealDataSet skips. Vouchers with no relation keep a null source bill id. The
     * caller owns and closes relationDataSet; the grouped datasets close through
     * try-with-resources.
     */
    private void innerExecute4Relation(String selector, QFilter[] filters, List<BizDataParam> bizDataParamLst, DataSet relationDataSet) {
        try (
                DataSet ds = FrmQueryServiceHelper.queryDataSet(paramModel.getFrmLogger(), getClass().getName() + System.currentTimeMillis(),
                        ENTITY_GLVOUCHER, selector, filters, null);
                DataSet sumData = ds
                        .groupBy(new String[] {"id", "sourcetype", "billno", "vouchertype", "account", "billstatus", "srcentity"}).sum("debit")
                        .sum("credit").finish()) {
            DataSet joinDs = sumData.join(relationDataSet, JoinType.FULL).on("id", "voucherid")
                    .select(new String[] {"id", "sourcetype", "billno", "vouchertype", "debit", "credit", "sourcebillid", "srcentity", "entity", "account", "billstatus"}).finish();
            paramModel.getFrmLogger().logDataSet("joinDs: ", joinDs);
            dealDataSet(joinDs, bizDataParamLst);
            joinDs.close();
        }
    }

    /**
     * 查询业务单据与凭证的关联关系
     *
     * @return DataSet {voucherid, entity, sourcebillid}
     */
    private DataSet getRelationDataSet(RelationParam relationParam) {
        // Sets the relation type and returns the relation rows. For a CAS entity, each org's app
        // parameter "cs105" picks the type as in the switch, with an absent value treated as "1";
        // an unknown value leaves the previous type. bizOrgs is then replaced by a set holding
        // only that org, so after the loop it holds the last org. Other entities always use DAP.
        if (RelationServiceAdaptor.isCAS(relationParam.getSourceEntity())) {
            for (Long bizOrg : relationParam.getBizOrgs()) {
                // cs105 与 组织有关
                AppParam appParam = new AppParam("d2bb1733000000ac", "08", bizOrg, 0L);
                Object cs105 = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "cs105");
                String type = cs105 == null ? "1" : cs105.toString();
                // 0-标准，1-精简，2-手工匹配归集，3-精简和手工
                switch (type) {
                    case "0":
                        relationParam.setRelationType(RelationTypeEnum.DAP);
                        break;
                    case "1":
                        relationParam.setRelationType(RelationTypeEnum.VCH);
                        break;
                    case "2":
                        relationParam.setRelationType(RelationTypeEnum.HAND);
                        break;
                    case "3":
                        relationParam.setRelationType(RelationTypeEnum.MIX);
                        break;
                    default:
                        break;
                }
                Set<Long> bizOrgIds = new HashSet<>();
                bizOrgIds.add(bizOrg);
                relationParam.setBizOrgs(bizOrgIds);
            }
        } else {
            relationParam.setRelationType(RelationTypeEnum.DAP);
        }

        return RelationServiceAdaptor.getRelation(paramModel, relationParam);
    }

    /**
     * Returns the type of the first org whose parameter value is one of "0" to "3", with an absent
     * value counted as "1". An empty org set, or only unknown values, gives VCH.
     */
    private RelationTypeEnum getCasRelationType(Set<Long> orgIds) {
        RelationTypeEnum relationType = null;
        for (Long bizOrg : orgIds) {
            AppParam appParam = new AppParam("d2bb1733000000ac", "08", bizOrg, 0L);
            Object cs105 = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "cs105");
            String type = cs105 == null ? "1" : cs105.toString();
            // 0-标准，1-精简，2-手工匹配归集，3-精简和手工
            switch (type) {
                case "0":
                    relationType = RelationTypeEnum.DAP;
                    break;
                case "1":
                    relationType = RelationTypeEnum.VCH;
                    break;
                case "2":
                    relationType = RelationTypeEnum.HAND;
                    break;
                case "3":
                    relationType = RelationTypeEnum.MIX;
                    break;
                default:
                    break;
            }
            if (relationType != null) {
                break;
            }
        }
        if (relationType == null) {
            relationType = RelationTypeEnum.VCH;
        }
        return relationType;
    }

    private RelationTypeEnum getRelationType(String entityKey, Set<Long> orgIds) {
        if (RelationServiceAdaptor.isCAS(entityKey)) {
            return getCasRelationType(orgIds);
        } else {
            return RelationTypeEnum.DAP;
        }
    }

    /**
     * 查询业务规则和凭证之间的关联数据
     */
    private void innerExecute4Relation(String selector, QFilter[] filters, BizDataParam bizParam, RelationParam relationParam) {
        // For CAS entities this runs innerDealRelation once per org, with that org alone, setting
        // the relation type from the org's parameter; unknown values fall back to VCH. Type "3"
        // rewrites every source-type filter in the array to source type "0" or "4". The array is
        // changed in place, so the rewrite stays for later orgs and for the caller's array. Other
        // entities run once under DAP.
        if (RelationServiceAdaptor.isCAS(relationParam.getSourceEntity())) {
            for (Long bizOrg : relationParam.getBizOrgs()) {
                // cs105 与 组织有关
                AppParam appParam = new AppParam("d2bb1733000000ac", "08", bizOrg, 0L);
                Object cs105 = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "cs105");
                String type = cs105 == null ? "1" : cs105.toString();
                // 0-标准，1-精简，2-手工匹配归集，3-精简和手工
                switch (type) {
                    case "0":
                        relationParam.setRelationType(RelationTypeEnum.DAP);
                        break;
                    case "1":
                        relationParam.setRelationType(RelationTypeEnum.VCH);
                        break;
                    case "2":
                        relationParam.setRelationType(RelationTypeEnum.HAND);
                        break;
                    case "3":
                        for (int i = 0; i < filters.length; i++) {
                            QFilter filter = filters[i];
                            if (filter == null) {
                                continue;
                            }
                            if ("sourcetype".equals(filter.getProperty())) {
                                Set<String> types = new HashSet<>(2);
                                types.add("0");
                                types.add("4");
                                filters[i] = new QFilter("sourcetype", "in", types);
                            }
                        }
                        relationParam.setRelationType(RelationTypeEnum.MIX);
                        break;
                    default:
                        relationParam.setRelationType(RelationTypeEnum.VCH);
                        break;
                }
                Set<Long> bizOrgIds = new HashSet<>();
                bizOrgIds.add(bizOrg);
                relationParam.setBizOrgs(bizOrgIds);
                innerDealRelation(selector, filters, bizParam, relationParam);
            }
        } else {
            // 业务和账务关系是DAP，sourBillType是业务表单
            relationParam.setRelationType(RelationTypeEnum.DAP);
            innerDealRelation(selector, filters, bizParam, relationParam);
        }
    }

    /**
     * fields only feeds the log line; the query itself uses selector. Relation rows, voucher sums
     * and the full join are built as in the other innerExecute4Relation. In analyze mode a copy of
     * the join is dumped to the model log as tab-separated rows, so joinDs itself is still unread
     * when dealDataSet consumes it.
     */
    private void innerDealRelation(String selector, QFilter[] filters, BizDataParam bizParam, RelationParam relationParam) {
        String fields = voucherFields;
        if (param.getCurrency() != null && param.getCurrency() > 0L) {
            fields = currencyVoucherFields;

        }
        StringBuilder sbLog = new StringBuilder("GLDataService3.getGlAmount.round-: select ");
        sbLog.append(fields).append(logGLDataWhereString).append(Arrays.toString(filters));
        logger.info(sbLog.toString());

        try (
                DataSet relationDs = RelationServiceAdaptor.getRelation(paramModel, relationParam);
                DataSet ds = FrmQueryServiceHelper.queryDataSet(paramModel.getFrmLogger(), getClass().getName() + System.currentTimeMillis(), ENTITY_GLVOUCHER, selector, filters,
                        null);
                DataSet sumData = ds.groupBy(new String[] {"id", "sourcetype", "billno", "vouchertype", "account", "billstatus", "srcentity"})
                        .sum("debit").sum("credit").finish()) {
            DataSet joinDs =
                    sumData.join(relationDs, JoinType.FULL).on("id", "voucherid")
                            .select(new String[] {"id", "sourcetype", "billno", "vouchertype", "debit", "credit", "sourcebillid", "srcentity", "entity", "account", "billstatus"}).finish();
            if (paramModel.isAnalyzeMode()) {
                try (DataSet joinDsCopy = joinDs.copy()) {
                    paramModel.log("=== joinDs: ");
                    Field[] joinFields = joinDsCopy.getRowMeta().getFields();
                    paramModel.log(FrmStringUtil.join(joinFields, "\t"));
                    for (Row row : joinDsCopy) {
                        paramModel.log(Stream.of(joinFields).map(v -> {
                            Object obj = row.get(v.getName());
                            return obj == null ? "null" : obj.toString();
                        }).collect(Collectors.joining("\t")));
                    }
                }
            }
            List<BizDataParam> bizParams = new ArrayList<>();
            bizParams.add(bizParam);
            dealDataSet(joinDs, bizParams);
            joinDs.close();
        }
    }

    /**
     * 分析关联结果
     */
    private void dealDataSet(DataSet ds, List<BizDataParam> bizParams) {
        // Builds a map from voucher to account to RelationGLResult out of the join rows. The first
        // row of a voucher and account sets the amounts; later rows for the same pair add only
        // bill ids, so an entry with debit 100 linked to bills 1 and 2 stays at 100 with two
        // bills. Each row also records its bill in relatedBillIds by entity and in
        // voucherIdAndBillIdsMap by voucher. A null bill id from an unlinked voucher is recorded
        // as it is.
        String entity = null;
        Long voucherId = null, billId = null, accountId = null;
        Map<Long, Map<Long, RelationGLResult>> glMap = new HashMap<>();
        for (Row row : ds) {
            voucherId = row.getLong("id");
            // Rows with a null or zero id come from relation rows that matched no voucher in the
            // full join.
            if (voucherId == null || voucherId == 0) {
                continue;
            }
            billId = row.getLong("sourcebillid");
            entity = row.getString("entity");
            accountId = row.getLong("account");
            Map<Long, RelationGLResult> gls = glMap.get(voucherId);
            if (gls == null) {
                gls = new HashMap<>(5);
                glMap.put(voucherId, gls);
            }
            RelationGLResult gl = gls.get(accountId);
            if (gl == null) {
                gl = new RelationGLResult();
                gls.put(accountId, gl);
                gl.setVoucherId(row.getLong("id"));
                gl.setAccountId(row.getLong("account"));
                gl.setSourceType(row.getString("sourcetype"));
                gl.setVchNum(row.getString("billno"));
                gl.setVoucherType(row.getString("vouchertype"));
                gl.setDedit(row.getBigDecimal("debit"));
                gl.setCredit(row.getBigDecimal("credit"));
            } else if (!gl.getAccountId().equals(row.getLong("account"))) {
                gl.setDedit(gl.getDedit().add(row.getBigDecimal("debit")));
                gl.setCredit(gl.getCredit().add(row.getBigDecimal("credit")));
            }

            // Bills of a voucher-to-voucher link are filed under the relation's entity; all others
            // go under the source entity of the voucher row.
            if (ENTITY_GLVOUCHER.equals(row.getString("srcentity"))) {
                gl.addBill(row.getString("entity"), billId);
            } else {
                // 按源单实体放入
                gl.addBill(row.getString("srcentity"), billId);
            }

            relatedBillIds.computeIfAbsent(entity, p -> new HashSet<>()).add(billId);
            this.voucherIdAndBillIdsMap.computeIfAbsent(voucherId, p -> new HashSet<>()).add(billId);
        }

        if (!glMap.isEmpty()) {
            // 查询已关联上的业务单据，并与凭证比较对账结果
            getBizAndCompare(glMap, bizParams);
        }

        if (!handVoucherIds.isEmpty()) {
            buildHandVoucher(glMap);
        }
        glMap.clear();
    }

    /**
     * Resets correctBillIds and corrMap for this batch. Hand vouchers are removed from a shallow
     * copy, so glMap itself keeps them for buildHandVoucher. Business amounts from every parameter
     * are then merged, and a bill id returned by a later parameter replaces the earlier one's
     * amounts.
     */
    private void getBizAndCompare(Map<Long, Map<Long, RelationGLResult>> glMap, List<BizDataParam> bizParams) {
        correctBillIds.clear();
        // 只对账未手工核销的凭证，故将已手工核销的凭证排除
        Map<Long, Map<Long, RelationGLResult>> clone = new HashMap<>();
        clone.putAll(glMap);
        for (Long vchId : handVoucherIds) {
            clone.remove(vchId);
        }
        corrMap.clear();
        Map<Long, Map<BizDataTypeEnum, BigDecimal>> bizMap = new HashMap<>();
        for (BizDataParam bizParam : bizParams) {
            Map<Long, Map<BizDataTypeEnum, BigDecimal>> tempResult = getBizData(clone, bizParam);
            bizMap.putAll(tempResult);
        }
        compare(bizMap, clone);
    }

    /**
     * Every id in handVoucherIds must be a key of glMap. The set is emptied afterwards, so ids
     * never carry over to the next batch.
     */
    private void buildHandVoucher(Map<Long, Map<Long, RelationGLResult>> glMap) {
        List<RelationGLResult> list = new ArrayList<>(handVoucherIds.size());
        for (Long id : handVoucherIds) {
            list.addAll(glMap.get(id).values());
        }
        result.addHandVouchers(list);
        list.clear();
        handVoucherIds.clear();
    }

    /**
     * 查找对账中有问题、未对账的凭证和单据
     *
     * @param bizMap     资金业务单据及其变化的金额
     * @param glMap        凭证及其金额
     */
    private void compare(Map<Long, Map<BizDataTypeEnum, BigDecimal>> bizMap, Map<Long, Map<Long, RelationGLResult>> glMap) {
        // First pass: for each entity found in correctBillIds, an entry's bill map is cut down to
        // the bills whose business data passed the assist filter, and the amounts of the remaining
        // bills are added to the entry. Second pass: per voucher and account, the entry's debit
        // plus credit is compared with the sum of linked business detail amounts, and details are
        // grouped by business data type. Each entry is then counted as matched, listed as an error
        // or moved to hand vouchers.
        paramModel.log("compare:");
        paramModel.logWithSerialize(" bizMap", bizMap);
        paramModel.logWithSerialize(" gl", glMap);
        paramModel.logWithSerialize(" correctBillIds", correctBillIds);
        paramModel.logWithSerialize(" corrMap", corrMap);

        Long voucherId = null;
        Map<String, Set<Long>> glDetail = null;
        Map<Long, Map<Long, RelationGLResult>> allResultMap = new HashMap<>(glMap.size());
        for (Map.Entry<Long, Map<Long, RelationGLResult>> glEntry : glMap.entrySet()) {
            voucherId = glEntry.getKey();
            Map<Long, RelationGLResult> glResults = glEntry.getValue();
            for (RelationGLResult glResult : glResults.values()) {
                glDetail = glResult.getBillMap();

                for (Map.Entry<String, Set<Long>> entry : correctBillIds.entrySet()) {
                    String key = entry.getKey();
                    // 只保留校正后的业务单据
                    if (glDetail.get(key) != null) {
                        glDetail.get(key).retainAll(entry.getValue());
                    }
                }

                for (Map.Entry<String, Set<Long>> entry : glDetail.entrySet()) {
                    Set<Long> billIdSet = entry.getValue();
                    for (Long billId : billIdSet) {
                        glResult.addBizAmount(bizMap.get(billId));
                    }
                }

            }
            allResultMap.put(voucherId, glResults);
        }
        Long billId = null;
        String entity = null;
        Set<Long> billIdSet = null;
        // 凭证未对账分析报告
        BizDataKey dataKey = null;
        RelationGLResultDetail detail = null;
        Map<BizDataTypeEnum, List<RelationGLResultDetail>> detailMap = null;
        Set<BizDataKey> dataKeys = corrMap.keySet();
        Map<String, Map<String, String>> baseDataNameMap = ReconciliationUtil.getBaseDataName(dataKeys);

        Map<Long, RelationGLResult> errorGlResults = null;
        List<RelationGLResultDetail> resultDetailList = null;

        Set<String> dulpVoucher = new HashSet<>();
        Map<String, BigDecimal[]> compareValueMap = new HashMap<>(allResultMap.size());
        paramModel.logWithSerialize(" allResultMap", allResultMap);
        for (Map.Entry<Long, Map<Long, RelationGLResult>> entry : allResultMap.entrySet()) {
            errorGlResults = entry.getValue();
            for (RelationGLResult errorGlResult : errorGlResults.values()) {
                detailMap = new EnumMap<>(BizDataTypeEnum.class);
                errorGlResult.setDetails(detailMap);
                glDetail = errorGlResult.getBillMap();
                // compareValueMap holds the pair {entry debit plus credit, sum of linked business
                // amounts}; a key already seen has its entry amounts zeroed so it is not counted
                // twice.
                String voucherKey = errorGlResult.getVoucherId() + "_" + errorGlResult.getAccountId();
                if (dulpVoucher.contains(voucherKey)) {
                    errorGlResult.setDedit(BigDecimal.ZERO);
                    errorGlResult.setCredit(BigDecimal.ZERO);
                    // 若 voucherKey 存在，compareValueMap也会存在voucherKey，没必要判断 compareValueMap 中是否存在voucherKey
                } else {
                    compareValueMap.put(voucherKey,
                            new BigDecimal[] {errorGlResult.getCredit().add(errorGlResult.getDedit()), BigDecimal.ZERO});
                    dulpVoucher.add(voucherKey);
                }
                for (Map.Entry<String, Set<Long>> billEntry : glDetail.entrySet()) {
                    entity = billEntry.getKey();
                    billIdSet = billEntry.getValue();

                    for (Map.Entry<BizDataKey, List<BizDataDetail>> detailEntry : corrMap.entrySet()) {
                        dataKey = detailEntry.getKey();
                        // 非CAS时需实体一致，CAS时不限实体
                        if ((!RelationServiceAdaptor.isCAS(dataKey.getEntityKey())
                                && entity.equals(dataKey.getEntityKey()))
                                || RelationServiceAdaptor.isCAS(dataKey.getEntityKey())) {
                            for (BizDataDetail bizDataDetail : detailEntry.getValue()) {
                                billId = bizDataDetail.getBillid();
                                if (billIdSet.contains(billId)) {
                                    compareValueMap.get(voucherKey)[1] = compareValueMap.get(voucherKey)[1].add(bizDataDetail.getAmount());
                                    resultDetailList = detailMap.get(dataKey.getType());
                                    if (resultDetailList == null) {
                                        resultDetailList = new ArrayList<>();
                                        detailMap.put(dataKey.getType(), resultDetailList);
                                    }
                                    detail = new RelationGLResultDetail();
                                    resultDetailList.add(detail);
                                    detail.setOrgId(dataKey.getBizOrgID());
                                    detail.setAmount(bizDataDetail.getAmount());
                                    detail.setAssist(ReconciliationUtil.getAssistDesc(baseDataNameMap, dataKey.getDimDataMap()));
                                    detail.setBillId(bizDataDetail.getBillid());
                                    detail.setBillno(bizDataDetail.getBillno());
                                    detail.setEntity(dataKey.getEntityKey());
                                }
                            }
                        }
                    }
                }
            }

            Iterator<RelationGLResult> iterator = errorGlResults.values().iterator();
            RelationGLResult glResult = null;
            String key = null;
            if (result.getDedit() == null) {
                result.setDedit(BigDecimal.ZERO);
            }
            if (result.getCredit() == null) {
                result.setCredit(BigDecimal.ZERO);
            }
            List<RelationGLResult> errors = new ArrayList<>(100);
            while (iterator.hasNext()) {
                glResult = iterator.next();
                key = glResult.getVoucherId() + "_" + glResult.getAccountId();
                BigDecimal[] amounts = compareValueMap.get(key);
                // 存在关联业务金额的分录
                if (BigDecimal.ZERO.compareTo(amounts[1]) != 0) {
                    // A non-zero business sum means the entry is linked. It matches when both
                    // totals are equal and its debit and credit each equal the business debit and
                    // credit. Example: debit 100, credit 0 and business debit 100 add 100 to the
                    // result's debit total only. Matched entries join the error list only when
                    // detail export is on; a business sum of 80 makes the entry an error.
                    if (amounts[0].compareTo(amounts[1]) == 0
                            && glResult.getDedit().compareTo(glResult.getBizDedit()) == 0
                            && glResult.getCredit().compareTo(glResult.getBizCredit()) == 0) {
                        if (glResult.getDedit().compareTo(BigDecimal.ZERO) != 0) {
                            result.setDedit(result.getDedit().add(amounts[0]));
                        }
                        if (glResult.getCredit().compareTo(BigDecimal.ZERO) != 0) {
                            result.setCredit(result.getCredit().add(amounts[0]));
                        }
                        if (!paramModel.isExportDetail()) {
                            continue;
                        }
                    }

                    errors.add(glResult);
                } else { // 手工核销的分录
                    // With no business amount the entry is treated as a hand-reconciled voucher
                    // and its bill map is cleared. addHandVoucher returning true ends the scan of
                    // this voucher's entries, and addErrors returning true ends the whole
                    // comparison.
                    glResult.getBillMap().clear();

                    paramModel.log(" addHandVoucher: " + key);
                    if (result.addHandVoucher(glResult)) {
                        break;
                    }
                }
            }

            if (result.addErrors(errors)) {
                break;
            }
        }
        paramModel.logWithSerialize(" result.getNoRecords()", result.getNoRecords());
        paramModel.logWithSerialize(" result.getHandVouchers()", result.getHandVouchers());
        paramModel.logWithSerialize(" result.getErrors()", result.getErrors());
    }

    /**
     * 获取未关联资金业务单据
     */
    private void buildNoRecordBizData(BizReconPlanModel planModel) {
        // Builds unrecorded business data from fresh rule parameters. The rule and plan detail are
        // reloaded into locals that shadow the fields. Each parameter gets the bills already
        // linked for its entity as record ids (null when none), keeps configs only when they cover
        // every business assist key, and has the widened assist map merged into its existing map.
        // Unlike getDataRule, no Debit, Credit or analyze filtering applies.
        bizDataList.clear();
        frmLogger.logWithSerialize("param.getBizAssistMap()", param.getBizAssistMap());
        DynamicObject dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());
        BizReconPlanDetailModel detailModel =
                ReconciliationUtil.getDetailModel(planModel, param.getId());
        Set<Long> amtTypeList = new HashSet<>();
        amtTypeList.addAll(detailModel.getAmountTypeList());
        List<BizDataParam> params = ReconciliationParmUtil
                .getDataRuleParam(detailModel, dataRule, amtTypeList, paramModel, param.getAcctOrgID(), planModel.getReconAmountType());
        for (BizDataParam bizParam : params) {
            // The parameter's org is the first of paramModel's org ids, where buildParam put the
            // accounting org.
            bizParam.setAcctOrgID(paramModel.getOrgIds().toArray(new Long[0])[0]);
            bizParam.setRecordIds(relatedBillIds.get(bizParam.getEntityKey()));
            bizParam.setDataType(DataTypeEnum.Detail);
            List<BizDataSourceConfig> configs = bizParam.getSourceConfigs();
            List<BizDataSourceConfig> newConfigs = new ArrayList<>(configs.size());
            for (BizDataSourceConfig config : configs) {
                if (config.getDimPropMap().keySet().containsAll(param.getBizAssistMap().keySet())) {
                    newConfigs.add(config);
                }
            }
            bizParam.setSourceConfigs(newConfigs);

            Map<String, Set<Object>> newBizAssistMap = new HashMap<>(param.getBizAssistMapAsObject().size());
            for (String assist : param.getBizAssistMapAsObject().keySet()) {
                Set<Object> objIds = param.getBizAssistMapAsObject().get(assist);
                Set<Long> ids = new HashSet<>(objIds.size());
                for (Object bdid : param.getBizAssistMapAsObject().get(assist)) {
                    if (bdid == null) {
                        continue;
                    }
                    ids.add((Long) bdid);
                }

                Set<Long> leafIds = ReconciliationUtil.getAllByMasterId(assist, ids);
                for (Long id : leafIds) {
                    objIds.add(id);
                }
                newBizAssistMap.put(assist, objIds);
            }
            bizParam.getAssIdSetMap().putAll(newBizAssistMap);
            BizDataResult bizDataResult = getBizDataResult(bizParam, detailModel);
            bizDataList.add(bizDataResult);
        }

        boolean contains = true;
        for (BizDataResult bizData : bizDataList) {
            for (Map.Entry<BizDataKey, List<BizDataDetail>> detailEntry : bizData.getResultDetail().entrySet()) {
                contains = false;
                frmLogger.logWithSerialize("detailList.getKey()", detailEntry.getKey());
                frmLogger.logWithSerialize("detailList.getValue()", detailEntry.getValue());

                // For non-account assist types a key is added only when each of its dimensions
                // holds exactly the planned values, or is empty while the plan has no value or
                // only 0. Example: dimension {5} with plan {5} is added; with plan {5, 6} it is
                // not. A key without dimensions, or a null plan map, leaves contains false and the
                // key is not added.
                if (AssistTypeEnum.Acct != detailModel.getAssistType()) {
                    for (Map.Entry<String, Set<Long>> cat : detailEntry.getKey().getDimMasterIdLongMap().entrySet()) {
                        if (param.getBizAssistMap() == null) {
                            continue;
                        }

                        frmLogger.log("cat.getKey(): " + cat.getKey());
                        frmLogger.logWithSerialize("cat.getValue()", cat.getValue());
                        Collection<?> planCls = param.getBizAssistMap().get(cat.getKey());
                        contains = null != planCls && planCls.containsAll(cat.getValue())
                                && cat.getValue().containsAll(planCls)
                                || cat.getValue().size() == 0
                                && (null == planCls || planCls.size() == 1
                                && "0".equals(planCls.toArray()[0].toString()));

                        if (!contains) {
                            break;
                        }
                    }
                    frmLogger.log("contains: " + contains);

                    if (contains) {
                        // addNoRecords returning true stops the whole method, leaving the
                        // remaining keys unread.
                        if (result.addNoRecords(detailEntry.getKey(), detailEntry.getValue())) {
                            return;
                        }
                    }
                } else {
                    // For the account assist type, the plan values are expanded into every
                    // combination of "key=value;" strings with keys sorted. The key's dimensions
                    // are written in the same form using the first value of each set. Example:
                    // plan {k1: {5, 6}, k2: {9}} gives "k1=5;k2=9;" and "k1=6;k2=9;". A key with
                    // dimensions k1 6 and k2 9 is added, and one with an extra dimension is not.
                    // With an empty plan only keys without dimensions are added.
                    boolean needAdd = false;
                    if (param.getBizAssistMap() == null || param.getBizAssistMap().size() == 0) {
                        if (detailEntry.getKey().getDimMasterIdDataMap().size() == 0) {
                            needAdd = true;
                        }
                    } else if (param.getBizAssistMap() != null && !detailEntry.getKey().getDimMasterIdDataMap().isEmpty()) {
                        // Key的格式: 核算项目1=值;核算项目2=值;
                        Set<String> bizAssistPlainSet = new HashSet<>(1);
                        // The seed is a single empty prefix, so the first sorted key's values form
                        // the first strings.
                        bizAssistPlainSet.add("");
                        List<Map.Entry<String, Set<Long>>> mapEntryLst = new ArrayList<>(param.getBizAssistMap().entrySet());
                        mapEntryLst.sort((v1, v2) -> v1.getKey().compareTo(v2.getKey()));
                        for (Map.Entry<String, Set<Long>> mapEntry : mapEntryLst) {
                            Collection<Long> bizAssistValues = mapEntry.getValue();
                            int size = bizAssistPlainSet.size() * bizAssistValues.size();
                            Set<String> temp_bizAssistPlainSet = new HashSet<>(size);
                            for (String prefix : bizAssistPlainSet) {
                                String bizAssistType = mapEntry.getKey();
                                for (Object bizAssistValue : bizAssistValues) {
                                    temp_bizAssistPlainSet.add(prefix + String.format("%s=%s;", bizAssistType, bizAssistValue));
                                }
                            }
                            bizAssistPlainSet = temp_bizAssistPlainSet;
                        }
                        // 维度值按维度名排序后拼成与上面相同格式的字符串
                        Map<String, Set<String>> dimMasterIdDataMap = detailEntry.getKey().getDimMasterIdDataMap();
                        StringBuilder dimPlainBuilder = new StringBuilder();
                        List<Map.Entry<String, Set<String>>> mapDimEntryLst = new ArrayList<>(
                                dimMasterIdDataMap.entrySet());
                        mapDimEntryLst.sort((v1, v2) -> v1.getKey().compareTo(v2.getKey()));
                        for (Map.Entry<String, Set<String>> mapEntry : mapDimEntryLst) {
                            Object dimValue = "";
                            String entryName = mapEntry.getKey();
                            if (!mapEntry.getValue().isEmpty()) {
                                List lst = new ArrayList<>(mapEntry.getValue());
                                dimValue = lst.get(0);
                            }
                            dimPlainBuilder.append(String.format("%s=%s;", entryName, dimValue));
                        }
                        String dimPlain = dimPlainBuilder.toString();
                        needAdd = bizAssistPlainSet.contains(dimPlain);

                        frmLogger.logWithSerialize("bizAssistPlainSet", bizAssistPlainSet);
                        frmLogger.log("dimPlain: " + dimPlain);
                        frmLogger.log("needAdd: " + needAdd);
                    }

                    if (needAdd) {
                        if (result.addNoRecords(detailEntry.getKey(), detailEntry.getValue())) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets business data through BizDataService. Within each key, details with the same bill id
     * and type are merged into the first such detail, whose amount is changed in place: bill 7
     * with Debit 30 and Debit 20 becomes one detail of 50. Replacing the value of an existing key
     * while iterating the entry set is not a structural change, so the loop is unaffected.
     */
    private BizDataResult getBizDataResult(BizDataParam bizParam, BizReconPlanDetailModel detailModel) {
        BizDataService service = new BizDataService(bizParam, paramModel, null, null);
        BizDataResult bizDataResult = service.getBizData();

        // 每组数据内 多行的同一个单据 同一种类型 的金额合并
        for (Map.Entry<BizDataKey, List<BizDataDetail>> mapEntry : bizDataResult.getResultDetail().entrySet()) {
            Map<String, BizDataDetail> mergeMap = new HashMap<>();
            List<BizDataDetail> bizDataDetailLst = mapEntry.getValue();
            for (BizDataDetail bizDataDetail : bizDataDetailLst) {
                String mergeKey = String.format("%s,%s", bizDataDetail.getBillid(), bizDataDetail.getBizDataType().name());

                BizDataDetail mergeObj = mergeMap.get(mergeKey);
                if (mergeObj == null) {
                    mergeMap.put(mergeKey, bizDataDetail);
                } else {
                    mergeObj.setAmount(mergeObj.getAmount().add(bizDataDetail.getAmount()));
                }
            }
            bizDataResult.getResultDetail().put(mapEntry.getKey(), new ArrayList<>(mergeMap.values()));
        }
        return bizDataResult;
    }

    /**
     * 计算业务单据的金额
     */
    private Map<Long, Map<BizDataTypeEnum, BigDecimal>> getBizData(Map<Long, Map<Long, RelationGLResult>> glMap,
                                          BizDataParam bizParam) {
        // Gathers bill ids from the bill maps of the voucher entries: all entities for a CAS
        // parameter, only its own entity otherwise. It loads their business data and adds the keys
        // that pass the assist filter to corrMap. Every corrMap key that passes again is summed
        // into per-bill, per-type totals and has its bills recorded in correctBillIds. Example:
        // bill 7 with Debit 50 and Credit 10 gives {7: {Debit: 50, Credit: 10}}.
        Map<Long, Map<BizDataTypeEnum, BigDecimal>> bizSum = new HashMap<>();
        Map<String, Set<Long>> allMap = new HashMap<>();
        for (Map<Long, RelationGLResult> glResults : glMap.values()) {
            for (RelationGLResult glResult : glResults.values()) {
                if (glResult.getBillMap().size() == 0) {
                    continue;
                }
                MapUtil.addAll(allMap, glResult.getBillMap());
            }
        }
        Set<Long> allIdSet = new HashSet<>(20);
        if (RelationServiceAdaptor.isCAS(bizParam.getEntityKey())) {
            for (Map.Entry<String, Set<Long>> entry : allMap.entrySet()) {
                allIdSet.addAll(entry.getValue());
            }
        } else {
            Set<Long> billIds = allMap.get(bizParam.getEntityKey());
            if (null != billIds) {
                allIdSet.addAll(billIds);
            }
        }
        bizParam.setAcctOrgID(paramModel.getOrgIds().toArray(new Long[0])[0]);
        bizParam.setBillIdSet(allIdSet);
        bizParam.setDataType(DataTypeEnum.Detail);

        BizDataResult bizDataResult = getBizDataResult(bizParam, detailModel);
        // 按计划的业务辅助属性过滤业务数据，维度值能匹配的key才继续处理
        Map<String, Set<Long>> bizAssistMap = param.getBizAssistMap();
        Map<BizDataKey, List<BizDataDetail>> resultDetail = bizDataResult.getResultDetail();
        paramModel.log("getBizData:");
        paramModel.logWithSerialize(" bizAssistMap", bizAssistMap);
        paramModel.logWithSerialize(" BizDataResult.resultDetail", resultDetail);

        BizDataTypeEnum dataType = null;
        Long billId = null;
        BigDecimal amount = null;
        Map<BizDataTypeEnum, BigDecimal> typeAmount = null;
        for (Map.Entry<BizDataKey, List<BizDataDetail>> detailEntry : resultDetail.entrySet()) {
            // Keys without dimensions always go to corrMap.
            if (detailEntry.getKey().getDimMasterIdDataMap() == null
                    || detailEntry.getKey().getDimMasterIdDataMap().isEmpty()) {
                // 无维度数据时直接放入corrMap
                List<BizDataDetail> list = corrMap.get(detailEntry.getKey());
                if (list == null) {
                    list = new ArrayList<>();
                    corrMap.put(detailEntry.getKey(), list);
                }
                list.addAll(detailEntry.getValue());
            } else {
                Boolean contains = Boolean.FALSE;
                // A key with dimensions must overlap the planned values in each dimension, where a
                // plan holding just 0 allows any value. A dimension with no planned values only
                // resets contains and moves on. The key is therefore kept when no dimension broke
                // the loop and the last dimension examined matched.
                for (Map.Entry<String, Set<String>> cat : detailEntry.getKey().getDimMasterIdDataMap().entrySet()) {
                    contains = Boolean.FALSE;
                    if (bizAssistMap == null) {
                        continue;
                    }
                    Collection<?> collection = bizAssistMap.get(cat.getKey());
                    if (CollectionUtils.isEmpty(collection)) {
                        continue;
                    }
                    for (Iterator<?> iter = collection.iterator(); iter.hasNext(); ) {
                        Object id = iter.next();
                        if (cat.getValue().contains(id.toString())) {
                            contains = Boolean.TRUE;
                            break;
                        } else if (collection.size() == 1 && "0".equals(id.toString())) {
                            // 维度值只设置了一个0时，不限制维度值
                            contains = Boolean.TRUE;
                            break;
                        }
                    }
                    if (!contains) {
                        break;
                    }
                }

                if (contains) {
                    corrMap.computeIfAbsent(detailEntry.getKey(), p -> new ArrayList<>()).addAll(detailEntry.getValue());
                }
            }
        }

        // The second pass reads all of corrMap, including keys added for earlier parameters of the
        // same batch, and checks them again without the single-0 rule. Here the loop does not stop
        // on a mismatch, so the last dimension decides. A key that fails adds nothing to the
        // totals or to correctBillIds.
        for (Map.Entry<BizDataKey, List<BizDataDetail>> detailEntry : corrMap.entrySet()) {
            Boolean contains = Boolean.FALSE;
            if (detailEntry.getKey().getDimMasterIdDataMap() == null
                    || detailEntry.getKey().getDimMasterIdDataMap().isEmpty()) {
                contains = Boolean.TRUE;
            } else {
                for (Map.Entry<String, Set<String>> cat : detailEntry.getKey().getDimMasterIdDataMap().entrySet()) {
                    contains = Boolean.FALSE;
                    Collection<?> collection = bizAssistMap.get(cat.getKey());
                    if (CollectionUtils.isEmpty(collection)) {
                        continue;
                    }
                    for (Iterator<?> iter = collection.iterator(); iter.hasNext(); ) {
                        Object id = iter.next();
                        if (cat.getValue().contains(id.toString())) {
                            contains = Boolean.TRUE;
                            break;
                        }
                    }
                }
            }
            if (!contains) {
                continue;
            }

            dataType = detailEntry.getKey().getType();
            for (BizDataDetail detail : detailEntry.getValue()) {
                billId = detail.getBillid();
                Set<Long> idSet = correctBillIds.get(detailEntry.getKey().getEntityKey());
                if (idSet == null) {
                    idSet = new HashSet<>();
                    correctBillIds.put(detailEntry.getKey().getEntityKey(), idSet);
                }
                idSet.add(billId);
                typeAmount = bizSum.get(billId);
                if (typeAmount == null) {
                    typeAmount = new EnumMap<>(BizDataTypeEnum.class);
                    bizSum.put(billId, typeAmount);
                }
                amount = typeAmount.get(dataType);
                if (amount == null) {
                    amount = BigDecimal.ZERO;
                }

                typeAmount.put(dataType, amount.add(detail.getAmount()));
            }
        }

        paramModel.logWithSerialize(" correctBillIds", correctBillIds);
        paramModel.logWithSerialize(" corrMap", corrMap);
        paramModel.logWithSerialize(" bizSum", bizSum);

        return bizSum;
    }
}
