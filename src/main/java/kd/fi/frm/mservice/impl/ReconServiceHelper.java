/*
 * Reconciles amounts reported by business systems against general-ledger balances. Account ids and
 * their debit/credit directions are read from account master data. Business data is fetched by
 * callable tasks run in a shared pool, and result models are built per assist-dimension
 * combination and currency, with GL balances multiplied by the account direction. Missing business
 * opening or closing balances are derived from the period's debit and credit flows, and each model
 * passes or fails according to a balance basis. Results are then written as cached view rows whose
 * cache ids are appended per task under a distributed lock, and a task's recorded failure code is
 * never replaced by a later pass.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.gl.FiCacheTrace;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataDetail;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizResultDetailModel;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.model.gldata.GLDataValue;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.AbstarctReconciliationView;
import kd.fi.frm.common.util.ReconciliationSummaryExportDetailView;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ReconciliationViewFactory;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.BizDataServiceCallableWrapper;

/**
 * Implementing ReconciliationFormConstant gives the static methods unqualified access to its
 * constants, such as FRM_APP, which names the cache used in analyze mode.
 */
public class ReconServiceHelper implements ReconciliationFormConstant {
    /**
     * Shared logger. getBizData writes to it when a task fails, and handleReconResult writes to it
     * when the distributed lock times out.
     */
    protected static Log logger = LogFactory.getLog(ReconServiceHelper.class);


    /**
     * Returns the ids of leaf accounts that meet all of these conditions: they are in the given
     * account table, the org may use them, they have a version valid at the period's end date, and
     * they carry an assist item from the flex properties selected below. Because a set is
     * returned, an account matched through several assist items appears once.
     */
    public static Set<Long> getAcctIds(List<String> acctTypeList, Long acctTableId, Long orgId, Long periodId) {
        Set<Long> acctIds = new HashSet<>();
        //会计科目中辅助属性
        QFilter typeFilter = new QFilter("valuetype", "=", "1");
        // Only flex properties whose valuetype is 1 and whose value source number is in
        // acctTypeList are kept; their ids become the assist items to match.
        QFilter baseDataFilter = new QFilter("valuesource.number", "in", acctTypeList);
        DynamicObjectCollection types = QueryServiceHelper.query("bos_flex_property", "id", new QFilter[]{typeFilter, baseDataFilter});

        Set<Long> flexIds = new HashSet<>();
            for (DynamicObject flex : types) {
                flexIds.add((Long) flex.get("id"));
            }

        //期间对应的日期
        QFilter periodIdFilter = new QFilter("id", "=", periodId);
        // Only the end date of the period is needed. queryOne must find the period, because
        // getDate is called on its result without a check.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter[]{periodIdFilter});
        Date endDate = period.getDate("enddate");
        // Selects the account version whose range contains the period end: it starts on or before
        // that date and ends strictly after it, so a version ending exactly on the period end is
        // excluded.
        QFilter dateFilter = new QFilter("startdate", "<=", endDate).and(new QFilter("enddate", ">", endDate));

        //科目表
        QFilter tableFilter = new QFilter("accounttable", "=", acctTableId);
        //财务组织下的科目
        QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);

        QFilter leafFilter = new QFilter("isleaf", "=", "1");

        // An account matches if any row of its check item entry refers to one of the selected flex
        // properties.
        QFilter assistFilter = new QFilter("checkitementry.asstactitem", "in", flexIds);
        // All five filters are combined with AND. The try-with-resources closes the DataSet even
        // if reading a row throws.
        try(DataSet ds = QueryServiceHelper.queryDataSet("plan_model", "bd_accountview", "id", new QFilter[]{tableFilter, acctFilter, leafFilter, assistFilter, dateFilter}, null)){
            Row row = null;
            while(ds.hasNext()){
                row = ds.next();
                acctIds.add(row.getLong("id"));
            }
        }

        return acctIds;
    }

    /**
     * Collects every account id referenced by the plan details and returns a map from account id
     * to its dc value from bd_accountview. Accounts not found in the query get no entry. Every
     * caller in this class reads a missing entry as direction 1.
     */
    public Map<Long, Integer> getDCMap(List<BizReconPlanDetailModel> details) {

        // Amount types are grouped by detail id; details sharing an id merge their amount types
        // into one set.
        Map<Long, Set<Long>> amountTypeMap = new HashMap<>(details.size());
        Set<Long> accts = new HashSet<>(details.size());
        Set<Long> amountTypeList = null;
        for (BizReconPlanDetailModel detail : details) {
          accts.addAll(detail.getAccountIds());
            amountTypeList = amountTypeMap.get(detail.getId());
            if (amountTypeList == null) {
                amountTypeList = new HashSet<>();
                amountTypeMap.put(detail.getId(), amountTypeList);
            }
            amountTypeList.addAll(detail.getAmountTypeList());
        }
        // The synchronizedMap wrapper makes each individual get and put synchronized on the map.
        Map<Long, Integer> dcMap = Collections.synchronizedMap(new HashMap(16));
        // A single query with an IN filter over the collected account ids; the DataSet is closed
        // by try-with-resources.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ReconServiceHelper.class.getName(), "bd_accountview", "id,dc", new QFilter[]{new QFilter("id", "in", accts)}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                dcMap.put(row.getLong("id"), row.getInteger("dc"));
            }
        }

        return dcMap;
    }


    /**
     * 调用集成接口取业务数据
     */
    protected static void getBizData(ReconciliationParamModel paramModel, List<BizDataParam> params, Long orgId,
                                     String appId, List<BizDataResult> appResult, List<Map<BizDataKey, BigDecimal>> appResultList,
                                     TaskInfo taskInfo, BizReconPlanDetailModel planDetailModel, int reconTab) {

        // With no params the method returns at once, so appResult and appResultList are left as
        // they were.
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        List<BizDataService> bizServiceInstances = new ArrayList(10);
        // Each param is changed in place to carry the org, app and task before its service is
        // created from it. The service also receives both material category maps from the plan
        // detail.
        params.forEach(param -> {
            param.setAcctOrgID(orgId);
            param.setAppId(appId);
            param.setTaskInfo(taskInfo);
            BizDataService service = new BizDataService(param, paramModel, planDetailModel.getIndexMaterialCategoryMap(), planDetailModel.getMaterialCategoryMap());
            bizServiceInstances.add(service);
        });
        // A service may produce several callable tasks; they are flattened into one list so they
        // can be ordered and submitted together.
        List<BizDataServiceCallableWrapper<Boolean>> wrapperLst = bizServiceInstances.stream().flatMap(v -> v.getBizDataCallableTasks().stream()).collect(Collectors.toList());
        // The first param's data type decides the ordering for the whole batch.
        DataTypeEnum dataType = params.get(0).getDataType();
        // For OnlyStatus, the largest tasks by getTaskSize run first; otherwise the smallest run
        // first. For example, sizes 3, 10 and 1 give 10, 3, 1 for OnlyStatus and 1, 3, 10 in the
        // other case.
        if(DataTypeEnum.OnlyStatus == dataType){
            wrapperLst.sort((v1, v2) -> v2.getTaskSize() - v1.getTaskSize());
        }else {
            wrapperLst.sort((v1, v2) -> v1.getTaskSize() - v2.getTaskSize());
        }
        List<Callable<Boolean>> taskLst = wrapperLst.stream().map(v -> v.getCallable()).collect(Collectors.toList());
        // collect() submits every task to the shared pool, with the caller's RequestContext,
        // before any future is awaited. The futures are then awaited in submission order. The
        // first failure throws a KDBizException whose code is the error result index, and the
        // futures after it are not awaited.
        taskLst.stream().map(task -> BizDataService.BIZ_DATA_GETTER_TASK_POOL.submit(task, RequestContext.get())).collect(Collectors.toList()).forEach(future -> {
            try {
                future.get();
            } catch (Throwable e) {
                // An exception thrown by future.get usually wraps the task's own exception as its
                // cause, so the cause is used for the message when there is one.
                Throwable cause = e.getCause() == null ? e : e.getCause();
                // 原因异常没有消息时使用原始异常
                if(cause.getMessage() == null){
                    cause = e;
                }
                logger.info("报错啦：");
                throw new KDBizException(e, new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), cause.getMessage()));
            }
        });

        // Results are read only after every future has completed. Only services with a non-empty
        // result sum are added, each to both lists, so appResult and appResultList stay
        // index-aligned.
        bizServiceInstances.stream().forEach(s -> {
            BizDataResult result = s.getResult();
            result.setAppId(appId);
            result.setOrgId(orgId);
            if (result.getResultSum() != null && result.getResultSum().size() > 0) {
                appResult.add(result);
                appResultList.add(result.getResultSum());
            }
        });
    }


    /**
     * 配置关联科目，不取辅助核算时调用
     */
    protected static void buildRelayGlAmount(Long accountId, Map<Long, Integer> dcMap,
                                             Map<Map<String, Set<String>>, Map<Long, GLDataValue>> glDimValueMap,
                                             ReconciliationParamModel paramModel,
                                             List<BizResultModel> resultList,
                                             Map<String, Map<String, String>> baseDataNameMap,
                                             BizReconPlanDetailModel detailModel,
                                             boolean initFlag, BalanceBasisEnum balanceBasis) {
        // For a related account read without assist accounting, this creates one result model for
        // each dimension combination and currency that has a non-zero GL value. Opening and
        // closing amounts are multiplied by the account's dc value; debit and credit amounts are
        // not. With dc -1 and beginlocal 100, for example, the GL opening becomes -100 while the
        // debit stays as posted.
        BizResultModel resultModel = null;
        Map<String, Set<String>> glDimMap = null;
        GLDataValue glValue = null;
        // One single-account set is shared by every result model created in this call.
        Set<Long> accountIds = new HashSet<>(1);
        accountIds.add(accountId);
        // A missing direction defaults to 1, so balances keep their sign.
        BigDecimal dc = dcMap.get(accountId) == null ? BigDecimal.ONE : new BigDecimal(dcMap.get(accountId));
        for (Entry<Map<String, Set<String>>, Map<Long, GLDataValue>> entry : glDimValueMap.entrySet()) {
            glDimMap = entry.getKey();
            for (Entry<Long, GLDataValue> glData : entry.getValue().entrySet()) {
                glValue = glData.getValue();
                // begin 期初 debitlocal 借方 creditlocal 贷方 endlocal 期末
                if (BigDecimal.ZERO.compareTo(glValue.getBeginlocal()) == 0 && BigDecimal.ZERO.compareTo(glValue.getCreditlocal()) == 0
                        && BigDecimal.ZERO.compareTo(glValue.getDebitlocal()) == 0
                        && BigDecimal.ZERO.compareTo(glValue.getEndlocal()) == 0) {
                    // Skips a currency row whose opening, credit, debit and closing amounts are
                    // all zero, so no empty result model is produced.
                    continue;
                }
                // The model is added to resultList before its details are filled, so an early
                // return still leaves it in the list.
                resultModel = new BizResultModel(detailModel);
                resultList.add(resultModel);

                resultModel.setCurrencyId(glData.getKey());
                resultModel.setAccountIds(accountIds);
                resultModel.setAssistMap(glDimMap);

                Map<BizDataTypeEnum, BizResultDetailModel> detail = null;
                // The assist description is built from the dimension map and the base-data names
                // for display.
                resultModel.setAssistStr(ReconciliationUtil.getAssistDesc(baseDataNameMap, resultModel.getAssistMap()));
                detail = new EnumMap<>(BizDataTypeEnum.class);
                boolean notEqual = Boolean.TRUE;
                // 期初日期
                if (paramModel.isInit()) {
                    BizResultDetailModel init = new BizResultDetailModel();
                    init.setGlAmount(glValue.getBeginlocal().multiply(dc));
                    detail.put(BizDataTypeEnum.Init, init);
                    notEqual = init.getBizAmount().compareTo(init.getGlAmount()) != 0;
                } else {
                    // 期初
                    BizResultDetailModel begin = new BizResultDetailModel();
                    begin.setGlAmount(glValue.getBeginlocal().multiply(dc));
                    detail.put(BizDataTypeEnum.PeriodStart, begin);

                    // 贷方
                    BizResultDetailModel credit = new BizResultDetailModel();
                    // Credit and debit are period flows, so they are stored without applying dc.
                    credit.setGlAmount(glValue.getCreditlocal());
                    detail.put(BizDataTypeEnum.Credit, credit);

                    // 借方
                    BizResultDetailModel debit = new BizResultDetailModel();
                    debit.setGlAmount(glValue.getDebitlocal());
                    detail.put(BizDataTypeEnum.Debit, debit);

                    //期末
                    BizResultDetailModel close = new BizResultDetailModel();
                    close.setGlAmount(glValue.getEndlocal().multiply(dc));
                    detail.put(BizDataTypeEnum.Close, close);
                    // The balance basis decides which of the four comparisons count toward a
                    // mismatch.
                    notEqual = amountEqualCheck(balanceBasis, begin, debit, credit, close);
                }
                resultModel.setDetail(detail);
                // Sets the model's status and code. In OnlyStatus mode the first mismatch ends the
                // whole method, and the remaining currencies and dimensions are not built.
                if(notEqualAndReturn(paramModel.getDataType(),resultModel,notEqual)){
                    return;
                }
            }
        }
    }

    /**
     * An unmatched row gets status "0" and code fail; a matched row gets status "1" and code Pass.
     * The method returns true only for an unmatched row in OnlyStatus mode, which is the signal
     * for callers to stop.
     */
    private static boolean notEqualAndReturn(DataTypeEnum dataType, BizResultModel resultModel, boolean notEqual) {
        resultModel.setStatus(notEqual ? "0" : "1");
        resultModel.setCode(notEqual ? ReconcilationResultEnum.fail : ReconcilationResultEnum.Pass);
        if (DataTypeEnum.OnlyStatus == dataType && notEqual) {
            return true;
        }
        return false;
    }

    /**
     * 配置关联科目下，辅助核算对账；取辅助核算时调用
     */
    protected static void buildRelayAssistGlAmount(Long accountId, Map<Long, Integer> dcMap, Long rowAssistId, Set<Long> accountIds,
                                                   Map<Map<String, Set<String>>,
                                                           Map<Long, GLDataValue>> glDimAcctValueMap,
                                                   ReconciliationParamModel paramModel,
                                                   List<BizResultModel> resultList,
                                                   Map<String, Map<String, String>> baseDataNameMap,
                                                   BizReconPlanDetailModel detailModel,
                                                   boolean initFlag,
                                                   BalanceBasisEnum balanceBasis) {
        // With no GL data there is nothing to compare, and resultList is left as it was.
        if (glDimAcctValueMap == null || glDimAcctValueMap.isEmpty()) {
            return;
        }

        BizResultModel resultModel = null;
        Map<String, Set<String>> glDimMap = null;
        GLDataValue glValue = null;
        boolean notEqual = Boolean.TRUE;
        // When accountId is null or 0, the first id in accountIds is used to look up the
        // direction, so accountIds must then be non-empty.
        accountId = (accountId == null || accountId == 0) ? accountIds.iterator().next() : accountId;
        BigDecimal dc = dcMap.get(accountId) == null ? BigDecimal.ONE : new BigDecimal(dcMap.get(accountId));
        // Result models are indexed first by dimension map and then by currency, so each pair maps
        // to one model. Amounts are added rather than set, so a model reached again accumulates
        // instead of being replaced.
        Map<Map<String, Set<String>>, Map<Long, BizResultModel>> resultModelAllMap = new HashMap<>(glDimAcctValueMap.size());
        Map<Long, BizResultModel> resultModelMap = null;
        for (Entry<Map<String, Set<String>>, Map<Long, GLDataValue>> entry : glDimAcctValueMap
                .entrySet()) {
            glDimMap = entry.getKey();
            for (Entry<Long, GLDataValue> glDataValueEntry : entry.getValue()
                    .entrySet()) {
                glValue = glDataValueEntry.getValue();
                // begin 期初 debitlocal 借方 creditlocal 贷方 endlocal 期末
                if ((glValue == null) || (BigDecimal.ZERO.compareTo(glValue.getBeginlocal()) == 0)
                        && BigDecimal.ZERO.compareTo(glValue.getCreditlocal()) == 0
                        && BigDecimal.ZERO.compareTo(glValue.getDebitlocal()) == 0
                        && BigDecimal.ZERO.compareTo(glValue.getEndlocal()) == 0) {
                    // Null values and rows whose four amounts are all zero are skipped.
                    continue;
                }

                resultModelMap = resultModelAllMap.get(glDimMap);

                if (resultModelMap == null) {
                    resultModelMap = new HashMap<>(5);
                    resultModelAllMap.put(glDimMap, resultModelMap);
                }

                resultModel = resultModelMap.get(glDataValueEntry.getKey());
                if (resultModel == null) {
                    resultModel = new BizResultModel(detailModel);

                    resultModelMap.put(glDataValueEntry.getKey(), resultModel);
                    // A model is added to resultList only when it is first created, so the list
                    // holds at most one model per dimension and currency.
                    resultList.add(resultModel);
                }

                resultModel.setCurrencyId(glDataValueEntry.getKey());
                resultModel.setAccountIds(accountIds);
                resultModel.setAssistMap(glDimMap);
                // Ties the result to the plan's assist row, alongside the shared accountIds set.
                resultModel.setRowAssistId(rowAssistId);

                Map<BizDataTypeEnum, BizResultDetailModel> detail = resultModel.getDetail();
                if (detail == null) {
                    detail = new EnumMap<>(BizDataTypeEnum.class);
                    resultModel.setDetail(detail);
                }
                resultModel.setAssistStr(ReconciliationUtil.getAssistDesc(baseDataNameMap, resultModel.getAssistMap()));
                if (paramModel.isInit()) {
                    // 期初
                    BizResultDetailModel init = getDetailModel(detail, BizDataTypeEnum.Init);
                    // In init mode the opening amount times dc is added to the Init GL amount, and
                    // only that entry decides the status.
                    init.setGlAmount(init.getGlAmount().add(glValue.getBeginlocal().multiply(dc)));
                    // 相等才算对平，否则为未对平
                    notEqual = init.getBizAmount().compareTo(init.getGlAmount()) != 0;
                } else {
                    // 期初
                    BizResultDetailModel begin = getDetailModel(detail, BizDataTypeEnum.PeriodStart);
                    // getDetailModel creates a missing entry, so the add always has a target;
                    // opening and closing are scaled by dc, while credit and debit below are not.
                    begin.setGlAmount(begin.getGlAmount().add(glValue.getBeginlocal().multiply(dc)));

                    // 贷方
                    BizResultDetailModel credit = getDetailModel(detail, BizDataTypeEnum.Credit);
                    credit.setGlAmount(credit.getGlAmount().add(glValue.getCreditlocal()));

                    // 借方
                    BizResultDetailModel debit = getDetailModel(detail, BizDataTypeEnum.Debit);
                    debit.setGlAmount(debit.getGlAmount().add(glValue.getDebitlocal()));

                    //期末
                    BizResultDetailModel close = getDetailModel(detail, BizDataTypeEnum.Close);
                    close.setGlAmount(close.getGlAmount().add(glValue.getEndlocal().multiply(dc)));
                    // Recomputed after each accumulation, so the status reflects the running
                    // totals.
                    notEqual = amountEqualCheck(balanceBasis, begin, debit, credit, close);
                }
                // As in buildRelayGlAmount, in OnlyStatus mode the first mismatch stops all
                // further processing.
                if(notEqualAndReturn(paramModel.getDataType(),resultModel,notEqual)){
                    return;
                }
            }
        }
    }


    /**
     * Returns true when the business and GL amounts differ on the parts named by the basis. For
     * example, with DEBIT_CREDIT, debit 50 vs 50 and credit 30 vs 40 give true. A basis not listed
     * keeps the initial true, so it always counts as not matched.
     */
    private static boolean amountEqualCheck(BalanceBasisEnum balanceBasis, BizResultDetailModel begin, BizResultDetailModel debit,
                                            BizResultDetailModel credit, BizResultDetailModel close) {
        boolean notEqual = Boolean.TRUE;
        // compareTo is used so that amounts with different scales, such as 1.0 and 1.00, count as
        // equal.
        boolean beginNotEqual = begin.getBizAmount().compareTo(begin.getGlAmount()) != 0;
        boolean debitNotEqual = debit.getBizAmount().compareTo(debit.getGlAmount()) != 0;
        boolean creditNotEqual = credit.getBizAmount().compareTo(credit.getGlAmount()) != 0;
        boolean closeNotEqual = close.getBizAmount().compareTo(close.getGlAmount()) != 0;
        switch (balanceBasis) {
            case DEBIT:
                notEqual = debitNotEqual;
                break;
            case CREDIT:
                notEqual = creditNotEqual;
                break;
            case DEBIT_CREDIT:
                notEqual = debitNotEqual || creditNotEqual;
                break;
            case OPENING:
                notEqual = beginNotEqual;
                break;
            case CLOSE:
                notEqual = closeNotEqual;
                break;
            case ALL:
                notEqual = debitNotEqual || creditNotEqual || beginNotEqual || closeNotEqual;
                break;
            default:
                break;
        }
        return notEqual;
    }

    /**
     * Returns the detail entry for the given type, creating and storing an empty one first if it
     * is missing, so callers can add amounts without null checks.
     */
    private static BizResultDetailModel getDetailModel(Map<BizDataTypeEnum, BizResultDetailModel> detail, BizDataTypeEnum type) {
        BizResultDetailModel eachModel = detail.get(type);
        if (eachModel == null) {
            eachModel = new BizResultDetailModel();
            detail.put(type, eachModel);
        }
        return eachModel;
    }

    /**
     * 获取总账数据
     *
     * @param glValue
     * @param detailMap
     * @param paramModel
     */
    protected static void storeGlAmount(GLDataValue glValue, Map<BizDataTypeEnum, BizResultDetailModel> detailMap, ReconciliationParamModel paramModel) {
        // Copies one GL value into a detail map without applying the account direction;
        // calcDcAmount does that as a separate step. A null glValue, or a null field in it, leaves
        // the matching total at zero. Detail entries that are missing are created with zero
        // business and GL amounts. Entries that already exist keep their business amount and have
        // their GL amount overwritten.
        paramModel.log("storeGlAmount()");
        paramModel.logWithSerialize(" glValue", glValue);
        paramModel.logWithSerialize(" detailMap", detailMap);
        // 期初
        BizResultDetailModel initLocal = null;
        BizResultDetailModel beginlocal = null;
        BizResultDetailModel creditlocal = null;
        BizResultDetailModel debitlocal = null;
        BizResultDetailModel endlocal = null;

        // Totals start at zero for all four types, so the later get calls never return null.
        Map<BizDataTypeEnum, BigDecimal> glAmount = new EnumMap<>(BizDataTypeEnum.class);
        glAmount.put(BizDataTypeEnum.PeriodStart, BigDecimal.ZERO);
        glAmount.put(BizDataTypeEnum.Credit, BigDecimal.ZERO);
        glAmount.put(BizDataTypeEnum.Debit, BigDecimal.ZERO);
        glAmount.put(BizDataTypeEnum.Close, BigDecimal.ZERO);
        BigDecimal tempAmount = null;
        //1.汇总总账金额
        if (glValue != null) {
            //beginlocal 期初本位币
            tempAmount = glValue.getBeginlocal();
            if (tempAmount != null) {
                glAmount.put(BizDataTypeEnum.PeriodStart, glAmount.get(BizDataTypeEnum.PeriodStart).add(tempAmount));
            }
            //creditlocal 本期贷方本位币
            tempAmount = glValue.getCreditlocal();
            if (tempAmount != null) {
                glAmount.put(BizDataTypeEnum.Credit, glAmount.get(BizDataTypeEnum.Credit).add(tempAmount));
            }
            //debitlocal 本期借方本位币
            tempAmount = glValue.getDebitlocal();
            if (tempAmount != null) {
                glAmount.put(BizDataTypeEnum.Debit, glAmount.get(BizDataTypeEnum.Debit).add(tempAmount));
            }
            // 期末本位币
            tempAmount = glValue.getEndlocal();
            if (tempAmount != null) {
                glAmount.put(BizDataTypeEnum.Close, glAmount.get(BizDataTypeEnum.Close).add(tempAmount));
            }
        }

        //2.填充
        if (paramModel.isInit()) {
            //2.1期初
            initLocal = detailMap.get(BizDataTypeEnum.Init);
            // A new Init entry starts with zero business and GL amounts so later comparisons do
            // not hit null.
            if (initLocal == null) {
                initLocal = new BizResultDetailModel();
                initLocal.setBizAmount(BigDecimal.ZERO);
                initLocal.setGlAmount(BigDecimal.ZERO);
                detailMap.put(BizDataTypeEnum.Init, initLocal);
            }
            // Init mode takes the opening balance as its GL amount and leaves the other four
            // entries untouched.
            initLocal.setGlAmount(glAmount.get(BizDataTypeEnum.PeriodStart));
        } else {
            //2.2期初
            beginlocal = detailMap.get(BizDataTypeEnum.PeriodStart);
            if (beginlocal == null) {
                beginlocal = new BizResultDetailModel();
                beginlocal.setBizAmount(BigDecimal.ZERO);
                beginlocal.setGlAmount(BigDecimal.ZERO);
                detailMap.put(BizDataTypeEnum.PeriodStart, beginlocal);
            }
            // The existing business amount is kept; only the GL side is replaced.
            beginlocal.setGlAmount(glAmount.get(BizDataTypeEnum.PeriodStart));
            //2.3 贷方
            creditlocal = detailMap.get(BizDataTypeEnum.Credit);
            if (creditlocal == null) {
                creditlocal = new BizResultDetailModel();
                creditlocal.setBizAmount(BigDecimal.ZERO);
                creditlocal.setGlAmount(BigDecimal.ZERO);
                detailMap.put(BizDataTypeEnum.Credit, creditlocal);
            }
            // Credit and debit are written as totalled, with no sign change here.
            creditlocal.setGlAmount(glAmount.get(BizDataTypeEnum.Credit));

            //2.4 借方
            debitlocal = detailMap.get(BizDataTypeEnum.Debit);
            if (debitlocal == null) {
                debitlocal = new BizResultDetailModel();
                debitlocal.setBizAmount(BigDecimal.ZERO);
                debitlocal.setGlAmount(BigDecimal.ZERO);
                detailMap.put(BizDataTypeEnum.Debit, debitlocal);
            }
            debitlocal.setGlAmount(glAmount.get(BizDataTypeEnum.Debit));
            //2.5 期末
            endlocal = detailMap.get(BizDataTypeEnum.Close);
            if (endlocal == null) {
                endlocal = new BizResultDetailModel();
                endlocal.setBizAmount(BigDecimal.ZERO);
                endlocal.setGlAmount(BigDecimal.ZERO);
                detailMap.put(BizDataTypeEnum.Close, endlocal);
            }
            // After this branch the detail map always holds all four period entries.
            endlocal.setGlAmount(glAmount.get(BizDataTypeEnum.Close));
        }
    }


    /**
     * Multiplies the GL amount of each listed type that is present by the account's dc value; a
     * missing account counts as 1. With dc -1, a GL amount of 100 becomes -100. Each call applies
     * the factor again, so calling it twice on the same map gives back the original sign.
     */
    protected static void calcDcAmount(Map<Long, Integer> dcMap,
                                       Long accountId, Map<BizDataTypeEnum, BizResultDetailModel> detailMap,
                                       BizDataTypeEnum[] types) {
        BigDecimal dc = dcMap.get(accountId) == null ? BigDecimal.ONE : new BigDecimal(dcMap.get(accountId));
        BizResultDetailModel typeResult = null;
        for (BizDataTypeEnum type : types) {
            typeResult = detailMap.get(type);
            if (typeResult != null) {
                typeResult.setGlAmount(typeResult.getGlAmount().multiply(dc));
            }
        }
    }


    /**
     * 按余额方向计算最终余额，包括两个：借为正，贷为正
     *
     * @param dcMap
     * @param accountId
     * @param detailMap
     * @param paramModel
     */
    protected static void caclBalance(Map<Long, Integer> dcMap,
                                      Long accountId, Map<BizDataTypeEnum, BizResultDetailModel> detailMap,
                                      ReconciliationParamModel paramModel) {
        // Fills in a missing business opening or closing balance from the period's debit and
        // credit business amounts. Which side is missing is decided by the param model's hasStart
        // and hasClose flags, not by what the map holds. When the account direction is 1, debits
        // increase the balance; for any other direction, credits do.
        FrmLogger frmLogger = paramModel.getFrmLogger();
        frmLogger.begin("caclBalance()");
        paramModel.logWithSerialize(" dcMap", dcMap);
        paramModel.logWithSerialize(" accountId", accountId);
        paramModel.logWithSerialize(" detailMap", detailMap);
        BizResultDetailModel opening = detailMap.get(BizDataTypeEnum.PeriodStart);
        boolean noOpenging = !paramModel.isHasStart();
        BizResultDetailModel close = detailMap.get(BizDataTypeEnum.Close);
        boolean noClosing = !paramModel.isHasClose();
        BizResultDetailModel debit = detailMap.get(BizDataTypeEnum.Debit);
        // A missing debit or credit entry counts as zero business amount.
        BigDecimal debitamount_app = debit == null ? BigDecimal.ZERO : debit.getBizAmount();
        BizResultDetailModel credit = detailMap.get(BizDataTypeEnum.Credit);
        BigDecimal creditamount_app = credit == null ? BigDecimal.ZERO : credit.getBizAmount();
        // A missing direction defaults to 1, which selects the debit-positive formulas.
        BigDecimal dc = dcMap.get(accountId) == null ? BigDecimal.ONE : new BigDecimal(dcMap.get(accountId));
        // Debit-positive case. With close 500, debit 200 and credit 50, the derived opening is 500
        // + 50 - 200 = 350.
        if (dc.compareTo(BigDecimal.ONE) == 0) {
            // 没有期初，有期末，倒推期初
            if (noOpenging && !noClosing && close != null) {
                // Reverses close = opening + debit - credit.
                BigDecimal opening_app = close.getBizAmount().add(creditamount_app).subtract(debitamount_app);
                if (opening == null) {
                    opening = new BizResultDetailModel();
                    detailMap.put(BizDataTypeEnum.PeriodStart, opening);
                }
                opening.setBizAmount(opening_app);
            } else if (!noOpenging && noClosing && opening != null) {
                // 有期初，没有期末，计算期末
                BigDecimal close_app = opening.getBizAmount().add(debitamount_app).subtract(creditamount_app);
                if (close == null) {
                    close = new BizResultDetailModel();
                    detailMap.put(BizDataTypeEnum.Close, close);
                }
                close.setBizAmount(close_app);
            } else if (opening == null && close == null) {
                //都没传期初和期末 随便算一个 (此处的用法为默认期初为0 此处计算期末）
                BigDecimal close_app = debitamount_app.subtract(creditamount_app);
                if (close == null) {
                    close = new BizResultDetailModel();
                    detailMap.put(BizDataTypeEnum.Close, close);
                }
                close.setBizAmount(close_app);
            }
        } else {
            // 没有期初，有期末，倒推期初
            if (noOpenging && !noClosing && close != null) {
                BigDecimal opening_app = close.getBizAmount().subtract(creditamount_app).add(debitamount_app);
                if (opening == null) {
                    opening = new BizResultDetailModel();
                    detailMap.put(BizDataTypeEnum.PeriodStart, opening);
                }
                opening.setBizAmount(opening_app);
            } else if (!noOpenging && noClosing && opening != null) {
                // 有期初，没有期末，计算期末
                BigDecimal close_app = opening.getBizAmount().subtract(debitamount_app).add(creditamount_app);
                if (close == null) {
                    close = new BizResultDetailModel();
                    detailMap.put(BizDataTypeEnum.Close, close);
                }
                close.setBizAmount(close_app);
            } else if (opening == null && close == null) {
                //都没传期初和期末 随便算一个 (此处的用法为默认期初为0 此处计算期末）
                BigDecimal close_app = creditamount_app.subtract(debitamount_app);
                if (close == null) {
                    close = new BizResultDetailModel();
                    detailMap.put(BizDataTypeEnum.Close, close);
                }
                close.setBizAmount(close_app);
            }
        }
        frmLogger.end("caclBalance()");
    }


    /**
     * Publishes one batch of results. It updates the task code, turns the results into view body
     * rows, caches those rows, and appends the new cache id to the task's comma-separated list.
     * The header is cached only if no header is cached for the task yet. The task code becomes the
     * first non-Pass code in the batch, or Pass if there is none.
     */
    protected static void handleReconResult(String appId, ReconciliationParamModel paramModel, String tagSpan, int index, int round,
                                            List<BizResultModel> reconResult, AbstarctReconciliationView view, String resultBodyCacheKey, TaskInfo taskInfo) {
        DataTypeEnum dataType = paramModel.getDataType();
        String taskId = String.valueOf(taskInfo.getId());
        //0.1  设置作业编码
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(reconResult)) {
            ReconcilationResultEnum code = ReconcilationResultEnum.Pass;
            for (BizResultModel bizResultModel : reconResult) {
                if (ReconcilationResultEnum.Pass != bizResultModel.getCode()) {
                    code = bizResultModel.getCode();
                    break;
                }
            }
            // 已记录的失败不被后续分录的结果覆盖
            synchronized (taskInfo) {
                if (taskInfo.getCode() != code && noFailureRecorded(taskInfo)) {
                    taskInfo.setCode(code);
                }
            }
        }
        //0.2  构建对账结果视图单据行
        List<Row> cacheBodyRows = view.viewModelConvertToBodyRow(appId, reconResult, taskInfo);
        // 0.3  保存缓存
        String cacheId = view.cacheRowList(cacheBodyRows, view.getReconBodyRowMeta(), "body");

        // The lock is per task id, because the body cache-id list is read, changed and written
        // back below.
        DLock lock = DLock.create("fi.frm.handresult." + taskId);
        try {
            // Waits up to 10000 ms. If it times out, the rows stay cached, but their id is not
            // linked to the task and an error is logged.
            boolean locked = lock.tryLock(10000L);
            if (locked) {
                String lastBodyCacheId = AppCacheHelper.getResultCache(resultBodyCacheKey + "_" + taskId);
                if (StringUtils.isEmpty(lastBodyCacheId)) {
                    AppCacheHelper.putResultCache(resultBodyCacheKey + "_" + taskId, cacheId);
                } else {
                    // Appends to the list; for example, an existing "a" and a new id "b" become
                    // "a,b".
                    AppCacheHelper.putResultCache(resultBodyCacheKey + "_" + taskId, lastBodyCacheId + "," + cacheId);
                }
            } else {
                logger.error("分布式锁[更新对账结果行]获取超时，本次对账任务[{}]异常", taskId);
            }
        } finally {
            lock.unlock();
        }

        // Trace entry for the cache write; the size field is always written as 1.
        FiCacheTrace.logChangeCache(index,
                String.format("-[step=%s]-put", round),
                String.format("method=%s,totalResultSize=%s,datatype=%s,cacheBodyRows=%s",
                        tagSpan, 1, dataType.getValue(), ""));
        // 构建统计表头信息 有head 就不写了 等前端去取
        String headerContent = AppCacheHelper.getResultCache("fi_ai_rec_header_syncresult_" + taskId);
        // A header is built only when none is cached, so the first batch that produces header rows
        // sets the header for the task.
        if (StringUtils.isEmpty(headerContent)) {
            List<Row> cacheHeaderRows = view.viewModelConvertToHeaderRow(appId, reconResult, taskInfo);
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(cacheHeaderRows)) {
                String cacheHeaderId = view.cacheRowList(cacheHeaderRows, view.getReconHeaderRowMeta(), "header");
                AppCacheHelper.putResultCache("fi_ai_rec_header_syncresult_" + taskId, cacheHeaderId);
            }
        }
    }

    /**
     * Picks the view for the param's data type from the factory and uses the default body cache
     * key.
     */
    protected static void handleReconResult(String appId, ReconciliationParamModel paramModel, String tagSpan, int index, int round, List<BizResultModel> reconResult, TaskInfo taskInfo) {
        DataTypeEnum dataType = paramModel.getDataType();
        AbstarctReconciliationView view = ReconciliationViewFactory.getReconciliationView(dataType);
        handleReconResult(appId, paramModel, tagSpan, index, round, reconResult, view, "fi_ai_rec_body_syncresult", taskInfo);
    }

    /**
     * 任务尚未记录失败（不平、出错等）：只有这时才可用分录结果改写任务编码与状态
     */
    protected static boolean noFailureRecorded(TaskInfo taskInfo) {
        // A task counts as free of failure only while its code is null or Pass.
        return taskInfo.getCode() == null || ReconcilationResultEnum.Pass == taskInfo.getCode();
    }

    /**
     * 用分录结果设置任务编码与状态；任务已记录失败时不覆盖
     */
    protected static void setTaskCode(TaskInfo taskInfo, ReconcilationResultEnum code, String status) {
        // Code and status are updated together or not at all, so a recorded failure is never
        // replaced by a later entry's result.
        if (noFailureRecorded(taskInfo)) {
            taskInfo.setCode(code);
            taskInfo.setStatus(status);
        }
    }

    /**
     * Records an error for the task in the task cache. An existing cached task is reused;
     * otherwise a minimal one is built with 100 percent progress and ERROR status. The error text
     * is appended, and the task is written back with ERROR status and the code and status taken
     * from the cached object.
     */
    public static void setTaskErrorCache(ReconciliationParamModel paramModel, Throwable e) {
        TaskInfo taskInfo = paramModel.getTaskInfo();
        String batchNo = taskInfo.getBatchNo();
        TaskInfo taskInfoCache = null;
        String taskId = String.valueOf(taskInfo.getId());
        String taskCache = AppCacheHelper.getTaskCache(batchNo, taskId);
        if (StringUtils.isEmpty(taskCache)) {
            taskInfoCache = new TaskInfo();
            taskInfoCache.setAppId(taskInfo.getAppId());
            taskInfoCache.setOrgId(taskInfo.getOrgId());
            taskInfoCache.setBatchNo(batchNo);
            taskInfoCache.setId(taskInfo.getId());
            taskInfoCache.setDataType(paramModel.getDataType());
            taskInfoCache.setPercent(100);
            taskInfoCache.setTaskStatus(TaskStatusEnum.ERROR);
        } else {
            // The cached task is stored as a Base64-serialized TaskInfo and is deserialized here.
            taskInfoCache = (TaskInfo) SerializationUtils.deSerializeFromBase64(AppCacheHelper.getTaskCache(batchNo, taskId));
        }
        taskInfoCache.addError(ThrowableHelper.toString(e));
        AppCacheHelper.updateTaskStatus(batchNo, taskId, taskInfoCache.getCode(), taskInfoCache.getStatus(), TaskStatusEnum.ERROR, null, taskInfoCache.getError());
    }

    /**
     * Entry point for one task's results. Export-detail mode sums business amounts per bill entry
     * for its own view and uses a separate body cache key, so its rows stay apart from normal
     * results. In analyze mode the collected logs are also stored in the application cache under
     * "frmLogger" plus the task id.
     */
    public static void handleReconResult(String appId, ReconciliationParamModel paramModel, TaskInfo taskInfo, List<BizResultModel> reconResult) {
        // 导出明细时按单据分录汇总业务金额
        if (paramModel.isExportDetail()) {
            Map<String, Object[]> dataMap = ReconServiceHelper.handleExportDetail(reconResult);
            ReconciliationSummaryExportDetailView view = new ReconciliationSummaryExportDetailView();
            view.setDataMap(dataMap);
            ReconServiceHelper.handleReconResult(appId, paramModel, "AbstractReconciliationService.innerExecute()", 1, 2, reconResult, view, "fi_ai_rec_body_syncresult_exportDetail", taskInfo);
        } else {
            ReconServiceHelper.handleReconResult(appId, paramModel, "AbstractReconciliationService.innerExecute()", 1, 2, reconResult, taskInfo);
        }
        if (paramModel.isAnalyzeMode()) {
            IAppCache cache = AppCache.get(FRM_APP);
            cache.put("frmLogger" + taskInfo.getId(), paramModel.getFrmLogger().getLogs());
        }
    }

    /**
     * Groups business details by entity, bill id and entry id into rows of nine cells. Cells 0 to
     * 3 hold the entity display name, bill id, entry id and bill number, taken from the first
     * detail seen for that entry. The remaining cells hold amount totals by business data type.
     */
    private static Map<String, Object[]> handleExportDetail(List<BizResultModel> reconResult) {
        Map<String, Object[]> dataMap = new HashMap<>();
        Map<String, EntityType> entityTypeMap = new HashMap<>();
        for (BizResultModel bizResultModel : reconResult) {
            Map<BizDataTypeEnum, Map<BizDataKey, List<BizDataDetail>>> resultDetail = bizResultModel.getResultDetail();
            for (Map<BizDataKey, List<BizDataDetail>> map : resultDetail.values()) {
                for (Entry<BizDataKey, List<BizDataDetail>> entry : map.entrySet()) {
                    String entityName = entry.getKey().getEntityKey();
                    List<BizDataDetail> bizDataDetailLst = entry.getValue();
                    for (BizDataDetail bizDataDetail : bizDataDetailLst) {
                        long billid = bizDataDetail.getBillid();
                        long entryId = bizDataDetail.getEntryId();
                        // Key example: an entry with bill id 7 and entry id 9 in an entity named x
                        // gets the key "x,7,9".
                        String key = String.format("%s,%s,%s", entityName, billid, entryId);
                        Object[] data = dataMap.get(key);
                        if (data == null) {
                            data = new Object[9];
                            dataMap.put(key, data);
                            // Entity metadata is fetched at most once per entity name in each call
                            // and reused for later rows.
                            EntityType entityType = entityTypeMap.get(entityName);
                            if (entityType == null) {
                                entityType = EntityMetadataCache.getDataEntityType(entityName);
                                entityTypeMap.put(entityName, entityType);
                            }
                            data[0] = entityType.getDisplayName().getLocaleValue();
                            data[1] = billid;
                            data[2] = entryId;
                            data[3] = bizDataDetail.getBillno();
                        }
                        BizDataTypeEnum bizDataType = bizDataDetail.getBizDataType();
                        // The type's value plus 4 picks the amount column, so values from 0 to 4
                        // fit in the nine cells. For example, two details of the same type with
                        // amounts 10 and 5 leave 15 in that type's column.
                        int colIndex = bizDataType.getValue() + 4;
                        BigDecimal amount = (BigDecimal) data[colIndex];
                        if (amount == null) {
                            // An amount cell that has not been written yet is null, so it starts
                            // at zero before the first add.
                            amount = BigDecimal.ZERO;
                        }
                        amount = amount.add(bizDataDetail.getAmount());
                        data[colIndex] = amount;
                    }
                }
            }
        }
        return dataMap;
    }
}
