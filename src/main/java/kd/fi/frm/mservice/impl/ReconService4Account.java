/*
 * Reconciles business amounts against general-ledger balances for the account entries of a
 * reconciliation plan. execute makes one task per plan entry and runs them on a shared thread
 * pool. Each task loads business data through getBizData, then getGlAmount groups it by currency
 * with buildBizDataAcct, fills in ledger amounts with buildGlAmount and marks each currency result
 * Pass or fail. Ledger currencies that have no business data still get a result, with zero
 * business amounts. The shared paramModel and TaskInfo carry state across the worker threads, and
 * task codes are changed inside blocks synchronized on the TaskInfo.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.Tracer;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceBasisEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.bizdata.BizResultDetailModel;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.model.gldata.GLAccountConfig;
import kd.fi.frm.common.model.gldata.GLDataParam;
import kd.fi.frm.common.model.gldata.GLDataValue;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.CheckSttopUtil;
import kd.fi.frm.common.util.ReconciliationAmountTypeUtil;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.gldata.GLDataService;

/**
 * 科目对账
 */
public class ReconService4Account extends ReconServiceHelper{

    /**
     * Shared by every task that execute creates. Each task writes its plan-detail id into it, and
     * buildBizDataAcct reads the currency from this field rather than from a parameter.
     */
    private ReconciliationParamModel paramModel;

    public ReconService4Account(ReconciliationParamModel paramModel) {
        this.paramModel = paramModel;
    }

    /**
     * Returns the results of all account entries, collected in the order the tasks were submitted.
     * It returns an empty list when the plan has no account entries. It throws a KDBizException
     * when any task fails or times out.
     */
    public List<BizResultModel> execute(BizReconPlanModel planModel, Long orgId, String appId, DynamicObject dataRule, Integer acctStep, TaskInfo taskInfo) {
        List<BizResultModel> resultList = Collections.synchronizedList(new ArrayList<>(16));
        List<BizReconPlanDetailModel> details = ReconciliationUtil.getDetailModel(planModel, AssistTypeEnum.Acct);
        if (details.size() == 0) {
            return resultList;
        }

        //按分录汇总科目与金额类型
        Map<Long, Set<Long>> amountTypeMap = new HashMap<>(details.size());
        // Entries that share an id get their amount types merged, so amountTypeMap holds one
        // combined set per entry id. accts gathers the accounts of all entries so that one query
        // can load their directions.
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
        List<Map<BizDataKey, BigDecimal>> appResultList = Collections.synchronizedList(new ArrayList<Map<BizDataKey, BigDecimal>>());
        // Loads the dc field of every plan account in one query. getGlAmount multiplies ledger
        // opening, init and closing amounts by this value.
        DynamicObject[] accountviews = BusinessDataServiceHelper.load("bd_accountview", "id,dc", new QFilter[]{new QFilter("id", "in", accts)});
        Map<Long, Integer> dcMap = Collections.synchronizedMap(new HashMap<>(accountviews.length));
        for (DynamicObject av : accountviews) {
            dcMap.put(av.getLong("id"), av.getInt("dc"));
        }
        String batchNo = taskInfo.getBatchNo();
        String taskId = String.valueOf(taskInfo.getId());
        // OnlyStatus mode uses its own thread pool. In this mode the task is finished in the
        // database as soon as any entry comes out unequal.
        boolean onStatus = DataTypeEnum.OnlyStatus == paramModel.getDataType();
        // Passed to each worker's logger so that its log lines point back to the submitting
        // thread.
        String parentThreadId =Thread.currentThread().getId()+"";
        List<Callable<List<BizResultModel>>> tasks = new ArrayList<>();
        details.stream().forEach(planDetail -> tasks.add(new Callable<List<BizResultModel>>() {
            @Override
            public List<BizResultModel> call() throws Exception {
                // This taskInfo comes from paramModel and hides the method parameter of the same
                // name, so the lock below is taken on this object.
                TaskInfo taskInfo = paramModel.getTaskInfo();
                // A stopped task returns before the plan entry is marked as started, so no start
                // or finish is recorded for it.
                if (CheckSttopUtil.isStoped(paramModel.getDataType(),taskInfo)) {
                    return Collections.emptyList();
                }
                paramModel.getFrmLogger().setParentThread(parentThreadId);
                paramModel.setPlanDetailId(planDetail.getId());
                // The entry is marked started before the try block, and the finally block marks it
                // finished even when loading, checking or handleReconResult throws.
                TaskDao.startExecutePlanEntry(paramModel.getTaskInfo().getId(), planDetail.getId());
                List<BizResultModel> resultModelList =  new ArrayList<>(1);
                try {
                	resultModelList = getResultByAccountId(planModel, orgId, appId, planDetail, amountTypeMap, dataRule,
                            paramModel, appResultList, dcMap, taskInfo);
                	boolean notEqual = Boolean.FALSE;
                	// Serializes changes to the task code among the workers that share this
                	// TaskInfo.
                	synchronized (taskInfo) {
                    	//取第一个结果的第一个科目
        	        	if(resultModelList!=null&&resultModelList.size()>0) {
        	        		// Takes the first account of the first result. A null or zero id sets
        	        		// the task to fail with status "3" and makes the entry unequal.
        	        		Long accountId = resultModelList.get(0).getAccountIds().toArray(new Long[] {})[0];
        	        		//未取到科目时对账失败
        					if (accountId == null || accountId == 0) {
        						taskInfo.setCode(ReconcilationResultEnum.fail);
        						taskInfo.setStatus("3");
        						logger.info("ReconService4AccountAssist.execute():fail to get accountId,please check bill data or gl data.");
        						notEqual = Boolean.TRUE;
        					}
        					// One non-Pass result makes the whole entry unequal. For example, if
        					// currency A passes and currency B fails, the entry is reported as
        					// fail with status "0".
        					for (BizResultModel bizResultModel : resultModelList) {
        						if (bizResultModel.getCode() != ReconcilationResultEnum.Pass) {
        	        				notEqual = Boolean.TRUE;
        	        				break;
        	        			}
        					}
        					//已记录的失败不被覆盖；任一结果不平即不平
        					setTaskCode(taskInfo, notEqual ? ReconcilationResultEnum.fail : ReconcilationResultEnum.Pass, notEqual ? "0" : "1");
        				} else {
        					// An entry that produced no results counts as Pass with status "1".
        					setTaskCode(taskInfo, ReconcilationResultEnum.Pass, "1");
        				}
                	}
                	// In OnlyStatus mode an unequal entry writes fail and FINISHED to both the
                	// cache and the database. In other modes only the cache gets fail, together
                	// with the task's current status.
                	if(onStatus && notEqual) {
        	        	paramModel.getTaskInfo().setCode(ReconcilationResultEnum.fail);
        	        	AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(),taskInfo.getId().toString(), ReconcilationResultEnum.fail, null, TaskStatusEnum.FINISHED, null, null);
        	        }else if(notEqual) {
        	        	AppCacheHelper.updateTaskStatus(batchNo, taskId, ReconcilationResultEnum.fail, taskInfo.getStatus(), null, null, null);
        	        }
    				// Runs for every entry that gets this far without an exception, whether it
    				// passed or failed.
    				handleReconResult(appId, paramModel, taskInfo,resultModelList);
                } finally {
                    TaskDao.finishExecutePlanEntry(paramModel.getTaskInfo().getId(), planDetail.getId());
                }
                return  resultModelList;
            }
        }
        ));
        List<Future<List<BizResultModel>>> futures = null;
        // RequestContext.get() runs on the calling thread and is handed to submit, so the workers
        // run under the caller's context.
        if (onStatus) {
            futures = tasks.stream().map(task -> {
                return AbstractReconciliationService.SUB_BIZ_ONLYSTATUS_THREAD_POOL.submit(task, RequestContext.get());
            }).collect(Collectors.toList());
        } else {
            futures = tasks.stream().map(task -> {
                return AbstractReconciliationService.SUB_BIZ_THREAD_POOL.submit(task, RequestContext.get());
            }).collect(Collectors.toList());
        }

        // Waits on the futures in submission order. Each wait gets the full timeout in seconds, so
        // with n entries the total wait can reach n times that limit.
        for (Future<List<BizResultModel>> future : futures) {
            try {
                List<BizResultModel> resultModelList = future.get(AbstractReconciliationService.getMAX_THREDTOMEOUT().intValue(), TimeUnit.SECONDS);
                synchronized (taskInfo) {
                    if (!CollectionUtils.isEmpty(resultModelList)) {
                        resultList.addAll(resultModelList);
                        // The task code is taken from the first result of each entry.
                        setTaskCode(taskInfo, resultModelList.get(0).getCode(), resultModelList.get(0).getStatus());
                    } else {
                        setTaskCode(taskInfo, ReconcilationResultEnum.Pass, "1");
                    }
                }
            } catch (Throwable e) {
                // A worker's exception arrives wrapped, so its cause supplies the message. If the
                // cause has no message, the outer exception's message is used. The first failure
                // ends the loop, and later futures are not collected.
                Throwable cause = (e.getCause() == null) ? e : e.getCause();
                if (cause.getMessage() == null) {
                    cause = e;
                }
                throw new KDBizException(e, new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), cause.getMessage()),new Object[0] );

            }
        }
        return resultList;
    }

    /**
     * Loads business data for one plan entry, then compares it with the ledger through
     * getGlAmount. It returns an empty list if the task is stopped before either step.
     */
    private List<BizResultModel> getResultByAccountId(BizReconPlanModel planModel, Long orgId, String appId, BizReconPlanDetailModel planDetailModel,
                                                      Map<Long, Set<Long>> amountTypeMap, DynamicObject dataRule, ReconciliationParamModel paramModel,
                                                      List<Map<BizDataKey, BigDecimal>> appResultList, Map<Long, Integer> dcMap, TaskInfo taskInfo) {

        if (CheckSttopUtil.isStoped(paramModel.getDataType(),taskInfo)) {
            return Collections.emptyList();
        }
        List<BizResultModel> resultList = new ArrayList<>();
        List<BizDataResult> appResult = new ArrayList<>();
        // The parameters use only this entry's combined amount types, looked up by entry id,
        // together with the plan's reconciliation amount type.
        List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(planDetailModel, dataRule, amountTypeMap.get(planDetailModel.getId()), paramModel, orgId, planModel.getReconAmountType());
        // appResult receives only this entry's data. appResultList is shared by all entries, so
        // the business data count logged below is the size of that shared list.
        getBizData(paramModel, params, orgId, appId, appResult, appResultList, taskInfo, planDetailModel, 1);

        String endLogPrefix = "ReconService4Account.getBizData.finish：";
        String endLogSubfix = String.format(ResManager.loadKDString("time cost=%1$s|业务数据量=%2$s", "ReconService4Account_5", "fi-ai-mservice",
                new Object[0]), Tracer.getCurrentSpan().getCost(), appResultList.size());
        Tracer.addTag(endLogPrefix, Tracer.getCurrentSpan().getCost() + "", true);
        logger.info(String.format("%s %s", endLogPrefix, endLogSubfix));
        // Checked again so that a task stopped during business loading skips the ledger query.
        if (CheckSttopUtil.isStoped(paramModel.getDataType(),taskInfo)) {
            return Collections.emptyList();
        }

        long glStart = System.currentTimeMillis();
        List<BizResultModel> tempResultList = getGlAmount(planModel, orgId, appResult, paramModel, planDetailModel, dcMap);
        String endLogGlPrefix = "ReconService4Account.getGlAmount.finish：";
        String endLogGlSubfix = String.format(ResManager.loadKDString("time cost=%1$s|总账数据量=%2$s", "ReconService4Account_6", "fi-ai-mservice",
                new Object[0]), Tracer.getCurrentSpan().getCost(), tempResultList.size());
        Tracer.addTag(endLogGlPrefix, Tracer.getCurrentSpan().getCost() + "", true);
        logger.info(String.format("%s %s", endLogGlPrefix, endLogGlSubfix));

        // Turns glStart into the elapsed milliseconds of getGlAmount plus the logging after it.
        glStart = System.currentTimeMillis() - glStart;
        String beginlogSubfix = String.format("orgId=%s|appId=%s", orgId, appId);
        logger.info(String.format("%s %s %s", endLogGlPrefix, beginlogSubfix, glStart));
        resultList.addAll(tempResultList);

        return resultList;
    }

    /**
     * 获取总账数据构造对账结果对象
     * <p>
     * 1、按币别汇总业务数据，构造对账结果对象；
     * 2、查询总账数据，期初、期末按科目方向换算；
     * 3、将总账期初、期间贷方、期间借方、期末、初始化期初设置到对象中，并校验是否相等；
     * 4、总账中存在而业务数据中没有的币别，补充对账结果。
     *
     * @param planModel
     * @param orgId
     * @param dataList
     * @param paramModel
     * @param detailModel
     * @param dcMap
     * @return
     */
    public List<BizResultModel> getGlAmount(BizReconPlanModel planModel, Long orgId,
                                            List<BizDataResult> dataList, ReconciliationParamModel paramModel, BizReconPlanDetailModel detailModel,
                                            Map<Long, Integer> dcMap) {
        // Returns an empty list when detailModel is null. It throws when the entry has no
        // accounts.
        List<BizResultModel> resultList = new ArrayList<>(12);
        FrmLogger frmLogger = paramModel.getFrmLogger();
        Long accountId = 0L;
        if (detailModel == null) {
            return resultList;
        }
        Set<Long> accountIds = detailModel.getAccountIds();
        if (accountIds == null || accountIds.size() == 0) {
            throw new KDBizException(new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex())
            ,ResManager.loadKDString("对账方案科目对账分录未填写科目，请检查！","ReconService4Account_7", "fi-frm-mservice",
                                                    new Object[0])),
                    new Object[0] ) ;
        } else {
            // Only the first account of the set is kept. It is used only to look up the direction
            // in dcMap, so every account in the entry shares that direction.
            accountId = detailModel.getAccountIds().iterator().next();
        }

        paramModel.logWithSerialize("dcMap", dcMap);
        frmLogger.begin("buildBizDataAcct()");
        paramModel.logWithSerialize(" detailModel", detailModel);
        paramModel.logWithSerialize(" dataList", dataList);
        paramModel.logWithSerialize(" isLocalCurrency", paramModel.isLocalCurrency());
        //按币别汇总业务数据构造对账结果
        buildBizDataAcct(detailModel, resultList, dataList, paramModel.isLocalCurrency(), orgId);
        paramModel.logWithSerialize("resultList", resultList);
        frmLogger.end("buildBizDataAcct()");

        //总账
        GLDataParam glparam = new GLDataParam();
        glparam.setAcctOrgID(orgId);
        glparam.setAccountTableID(planModel.getAccoutTableId());
        glparam.setInit(paramModel.isInit());
        glparam.setPeriodid(paramModel.getPeriodId());
        glparam.setLocalCurrency(paramModel.isLocalCurrency());

        Set<Long> allCurrencyIds = new HashSet<Long>();
        // Local-currency mode queries only the parameter currency. Otherwise the plan's currencies
        // are used and flagged as special; for example, plan currencies {1, 2} query exactly those
        // two. A plan with no currencies falls back to the parameter currency.
        if (paramModel.isLocalCurrency()) {
            allCurrencyIds.add(paramModel.getCurrency());
        } else {
            Set<Long> planCurrencyIds = detailModel.getCurrencyIds();
            if (planCurrencyIds.size() == 0) {
                allCurrencyIds.add(paramModel.getCurrency());
            } else {
                glparam.setSpecialCurrency(true);
                allCurrencyIds.addAll(planCurrencyIds);
            }
        }
        glparam.setCurrencyIds(allCurrencyIds);
        glparam.setAcctBookTypeID(paramModel.getBookTypeId());

        glparam.setReconAmountType(planModel.getReconAmountType());
        glparam.setBalanceBasis(planModel.getBalanceBasis());

        // A single config carrying all of the entry's accounts is added, so the ledger service
        // returns amounts for those accounts as one group.
        List<GLAccountConfig> accConfigs = glparam.getAccountConfigs();
        glparam.setAccountConfigs(accConfigs);

        GLAccountConfig glconfig = new GLAccountConfig();
        glconfig.setAccountIds(detailModel.getAccountIds());
        accConfigs.add(glconfig);
        GLDataService glService = new GLDataService(glparam, paramModel.getFrmLogger());
        // Ledger values are keyed by currency id. Both loops below look them up that way.
        Map<Long, GLDataValue> glValueMap = glService.getAccountGLData();

        Map<BizDataTypeEnum, BizResultDetailModel> detailMap = null;
        Set<Long> currencyIds = new HashSet<>(5);
        boolean initFlag = paramModel.isInit();
        BalanceBasisEnum balanceBasis = planModel.getBalanceBasis();
        // 处理已有业务数据的币别结果
        for (BizResultModel rs : resultList) {
            detailMap = rs.getDetail();
            currencyIds.add(rs.getCurrencyId());
            buildGlAmount(glValueMap.get(rs.getCurrencyId()), rs, paramModel);
            paramModel.logWithSerialize("buildGlAmount.detailMap", detailMap);
            // The direction is applied only to opening, init and closing balances. Credit and
            // debit amounts keep their raw values.
            calcDcAmount(dcMap, accountId, detailMap, new BizDataTypeEnum[]{BizDataTypeEnum.PeriodStart, BizDataTypeEnum.Init, BizDataTypeEnum.Close});
            paramModel.logWithSerialize("calcDcAmount.detailMap", detailMap);
            // 有期初、期末或初始化期初时计算余额
            if (paramModel.isHasClose() || paramModel.isHasStart() || paramModel.isHasInit()) {
                caclBalance(dcMap, accountId, detailMap, paramModel);
                paramModel.logWithSerialize("caclBalance.detailMap", detailMap);
            }

            // amountEqualCheck returns true when the amounts differ, which maps to status "0" and
            // fail. Otherwise the result gets status "1" and Pass.
            Boolean notEqual = ReconciliationAmountTypeUtil.amountEqualCheck(initFlag, detailMap, balanceBasis);
            rs.setStatus((notEqual ? "0" : "1"));
            rs.setCode((notEqual ? ReconcilationResultEnum.fail : ReconcilationResultEnum.Pass));
        }

        GLDataValue glValue = null;
        Long currencyId = null;
        // Adds a result for each ledger currency that had no business data. Its business amounts
        // are zero, so any nonzero ledger amount makes it unequal.
        for (Map.Entry<Long, GLDataValue> glEntry : glValueMap.entrySet()) {
            glValue = glEntry.getValue();
            currencyId = glEntry.getKey();
            if (currencyIds.contains(currencyId)) {
                continue;
            }
            Map<BizDataTypeEnum, BizResultDetailModel> glDetailMap = new EnumMap<BizDataTypeEnum, BizResultDetailModel>(BizDataTypeEnum.class);
            BizResultModel rs = new BizResultModel(detailModel);
            // In init mode, a ledger-only currency passes only if its begin, credit, debit and end
            // amounts are all zero. For example, an opening of 10 with the rest zero gives fail
            // with status "0".
            if (initFlag) {
                if (glValue.getBeginlocal().compareTo(BigDecimal.ZERO) == 0
                        && glValue.getCreditlocal().compareTo(BigDecimal.ZERO) == 0 &&
                        glValue.getDebitlocal().compareTo(BigDecimal.ZERO) == 0 && glValue.getEndlocal().compareTo(BigDecimal.ZERO) == 0) {
                    rs.setStatus("1");
                    rs.setCode(ReconcilationResultEnum.Pass);
                } else {
                    rs.setStatus("0");
                    rs.setCode(ReconcilationResultEnum.fail);
                }
            }
            rs.setCurrencyId(currencyId);
            rs.setAccountIds(detailModel.getAccountIds());
            // The account's dc value defaults to 1 when the account is missing from dcMap. For
            // example, a dc of -1 turns a ledger opening of 500 into -500.
            BigDecimal dc = (dcMap.get(accountId) == null) ? BigDecimal.ONE : new BigDecimal(dcMap.get(accountId));
            if (paramModel.isInit()) {
                BizResultDetailModel init = new BizResultDetailModel();
                init.setBizAmount(BigDecimal.ZERO);
                init.setGlAmount(glValue.getBeginlocal().multiply(dc));
                glDetailMap.put(BizDataTypeEnum.Init, init);
            } else {
                if (glValue.getBeginlocal() != null) {
                    BizResultDetailModel begin = new BizResultDetailModel();
                    begin.setBizAmount(BigDecimal.ZERO);
                    begin.setGlAmount(glValue.getBeginlocal().multiply(dc));
                    glDetailMap.put(BizDataTypeEnum.PeriodStart, begin);
                }
                if (glValue.getCreditlocal() != null) {
                    BizResultDetailModel credit = new BizResultDetailModel();
                    credit.setBizAmount(BigDecimal.ZERO);
                    credit.setGlAmount(glValue.getCreditlocal());
                    glDetailMap.put(BizDataTypeEnum.Credit, credit);
                }
                if (glValue.getDebitlocal() != null) {
                    BizResultDetailModel debit = new BizResultDetailModel();
                    debit.setBizAmount(BigDecimal.ZERO);
                    debit.setGlAmount(glValue.getDebitlocal());
                    glDetailMap.put(BizDataTypeEnum.Debit, debit);
                }
                if (glValue.getEndlocal() != null) {
                    BizResultDetailModel end = new BizResultDetailModel();
                    end.setBizAmount(BigDecimal.ZERO);
                    end.setGlAmount(glValue.getEndlocal().multiply(dc));
                    glDetailMap.put(BizDataTypeEnum.Close, end);
                }
            }
            rs.setDetail(glDetailMap);
            // In init mode the status was already set from the zero check above, so the amount
            // check runs only outside init mode.
            if (!initFlag) {
                Boolean notEqual = ReconciliationAmountTypeUtil.amountEqualCheck(initFlag, glDetailMap, balanceBasis);
                rs.setStatus((notEqual ? "0" : "1"));
                rs.setCode((notEqual ? ReconcilationResultEnum.fail : ReconcilationResultEnum.Pass));
            }
            resultList.add(rs);
        }

        return resultList;
    }

    /**
     * Copies one currency's ledger amounts into a result's detail map and creates zero entries for
     * missing types, so every compared type has both sides.
     */
    private void buildGlAmount(GLDataValue glValue, BizResultModel resultModel, ReconciliationParamModel paramModel) {
        Map<BizDataTypeEnum, BizResultDetailModel> detailMap = resultModel.getDetail();

        BizResultDetailModel initLocal = null;
        BizResultDetailModel beginlocal = null;
        BizResultDetailModel creditlocal = null;
        BizResultDetailModel debitlocal = null;
        BizResultDetailModel endlocal = null;

        // Starts each amount at zero, so a currency with no ledger row ends up with ledger amounts
        // of zero. For example, a business close of 100 is then compared against 0.
        Map<BizDataTypeEnum, BigDecimal> glAmount = new EnumMap<BizDataTypeEnum, BigDecimal>(BizDataTypeEnum.class);
        glAmount.put(BizDataTypeEnum.PeriodStart, BigDecimal.ZERO);
        glAmount.put(BizDataTypeEnum.Credit, BigDecimal.ZERO);
        glAmount.put(BizDataTypeEnum.Debit, BigDecimal.ZERO);
        glAmount.put(BizDataTypeEnum.Close, BigDecimal.ZERO);
        BigDecimal tempAmount = null;
        if (glValue != null) {
            tempAmount = glValue.getBeginlocal();
            if (tempAmount != null) {
                glAmount.put(BizDataTypeEnum.PeriodStart, glAmount.get(BizDataTypeEnum.PeriodStart).add(tempAmount));
            }

            tempAmount = glValue.getCreditlocal();
            // Credit and debit are filled only when the parameters include them. Otherwise they
            // stay at zero.
            if (paramModel.isHasCredit() && tempAmount != null) {
                glAmount.put(BizDataTypeEnum.Credit, glAmount.get(BizDataTypeEnum.Credit).add(tempAmount));
            }

            tempAmount = glValue.getDebitlocal();
            if (paramModel.isHasDebit() && tempAmount != null) {
                glAmount.put(BizDataTypeEnum.Debit, glAmount.get(BizDataTypeEnum.Debit).add(tempAmount));
            }

            tempAmount = glValue.getEndlocal();
            if (tempAmount != null) {
                glAmount.put(BizDataTypeEnum.Close, glAmount.get(BizDataTypeEnum.Close).add(tempAmount));
            }
        }

        // In init mode the ledger opening amount is placed on the Init entry, and the other types
        // are not touched.
        if (paramModel.isInit()) {
            initLocal = detailMap.get(BizDataTypeEnum.Init);
            if (initLocal == null) {
                initLocal = new BizResultDetailModel();
                initLocal.setBizAmount(BigDecimal.ZERO);
                initLocal.setGlAmount(BigDecimal.ZERO);
                detailMap.put(BizDataTypeEnum.Init, initLocal);
            }
            initLocal.setGlAmount(glAmount.get(BizDataTypeEnum.PeriodStart));
        } else {
            // Outside init mode, the opening, credit, debit and closing entries are each created
            // with zero amounts when the business data lacked them, then given the ledger amount.
            beginlocal = detailMap.get(BizDataTypeEnum.PeriodStart);
            if (beginlocal == null) {
                beginlocal = new BizResultDetailModel();
                beginlocal.setBizAmount(BigDecimal.ZERO);
                beginlocal.setGlAmount(BigDecimal.ZERO);
                detailMap.put(BizDataTypeEnum.PeriodStart, beginlocal);
            }
            beginlocal.setGlAmount(glAmount.get(BizDataTypeEnum.PeriodStart));

            creditlocal = detailMap.get(BizDataTypeEnum.Credit);
            if (creditlocal == null) {
                creditlocal = new BizResultDetailModel();
                creditlocal.setBizAmount(BigDecimal.ZERO);
                creditlocal.setGlAmount(BigDecimal.ZERO);
                detailMap.put(BizDataTypeEnum.Credit, creditlocal);
            }
            creditlocal.setGlAmount(glAmount.get(BizDataTypeEnum.Credit));

            debitlocal = detailMap.get(BizDataTypeEnum.Debit);
            if (debitlocal == null) {
                debitlocal = new BizResultDetailModel();
                debitlocal.setBizAmount(BigDecimal.ZERO);
                debitlocal.setGlAmount(BigDecimal.ZERO);
                detailMap.put(BizDataTypeEnum.Debit, debitlocal);
            }
            debitlocal.setGlAmount(glAmount.get(BizDataTypeEnum.Debit));

            endlocal = detailMap.get(BizDataTypeEnum.Close);
            if (endlocal == null) {
                endlocal = new BizResultDetailModel();
                endlocal.setBizAmount(BigDecimal.ZERO);
                endlocal.setGlAmount(BigDecimal.ZERO);
                detailMap.put(BizDataTypeEnum.Close, endlocal);
            }
            endlocal.setGlAmount(glAmount.get(BizDataTypeEnum.Close));
        }
    }

    /**
     * Sums business amounts into one result per currency, keeping only data keys whose dimensions
     * match the plan. It then resolves base-data names once for all results.
     */
    private void buildBizDataAcct(BizReconPlanDetailModel detailModel, List<BizResultModel> resultList,
                                  List<BizDataResult> dataList, boolean isLocalCurrency, Long orgId) {
        BizDataTypeEnum type = null;
        BizDataKey bizDataKey = null;
        Set<Long> accountIds = detailModel.getAccountIds();
        BizResultModel resultModel = null;
        Map<Long, BizResultModel> resultMap = new HashMap<>(10);
        Long currencyId = null;
        Map<String, Set<String>> baseDataMap = new HashMap<>(12);
        BizResultDetailModel resultDetailModel = null;
        Map<String, Integer> materialCategoryMap = detailModel.getMaterialCategoryMap();
        Map<Integer, String> indexMaterialCategoryMap = detailModel.getIndexMaterialCategoryMap();
        for (BizDataResult data : dataList) {
            resultDetailModel = null;
            for (Map.Entry<BizDataKey, BigDecimal> eachData : data.getResultSum().entrySet()) {
                bizDataKey = eachData.getKey();
                //核对数据维度是否是方案配置的维度
                boolean contains = false;
                // A key matches when any of its dimension lists contains every key of any plan
                // dimension list. For example, plan ["a"] matches data ["a","b"]. An empty plan
                // list matches no keys.
                out_of:
                for (List<String> planDimKeys : detailModel.getBizDimKeys()) {
                    for (List<String> dataDimKeys : bizDataKey.getDimKeys()) {
                        if (dataDimKeys.containsAll(planDimKeys)) {
                            contains = true;
                            break out_of;
                        }
                    }
                }
                if (!contains) {
                    continue;
                }
                // Local-currency mode puts all data into one result under the parameter currency.
                // Otherwise each key's currency gets its own result.
                if (isLocalCurrency) {
                    currencyId = paramModel.getCurrency();
                    resultModel = resultMap.get(currencyId);
                    if (resultModel == null) {
                        resultModel = new BizResultModel(detailModel);
                        resultModel.setCurrencyId(currencyId);
                        resultMap.put(currencyId, resultModel);
                    }
                } else {
                    if (!isLocalCurrency) {
                        currencyId = bizDataKey.getCurrencyId();
                        resultModel = resultMap.get(currencyId);
                        if (resultModel == null) {
                            resultModel = new BizResultModel(detailModel);
                            resultModel.setCurrencyId(currencyId);
                            resultMap.put(currencyId, resultModel);
                        }
                    }
                }
                if (resultModel == null) {
                    continue;
                }
                // Rule entry ids from each matching key are collected on the result.
                if (!CollectionUtils.isEmpty(bizDataKey.getRuleEntryIds())) {
                    resultModel.getRuleEntryIds().addAll(bizDataKey.getRuleEntryIds());
                }
                resultModel.setAccountIds(accountIds);
                type = bizDataKey.getType();
                resultDetailModel = resultModel.getDetail().get(type);
                if (resultDetailModel == null) {
                    resultDetailModel = new BizResultDetailModel();
                    resultDetailModel.setBizAmount(BigDecimal.ZERO);
                    resultDetailModel.setGlAmount(BigDecimal.ZERO);
                    resultModel.getDetail().put(type, resultDetailModel);
                }
                // Amounts of the same type add up. For example, two Debit keys of 30 and 70 give a
                // business amount of 100, and both keys' details are attached.
                resultDetailModel.setBizAmount(resultDetailModel.getBizAmount().add(eachData.getValue()));
                resultDetailModel.addResultDetail(bizDataKey, data.getResultDetail().get(bizDataKey));
                resultModel.addResultDetailList(bizDataKey, data.getResultDetail().get(bizDataKey));
                //物料大类处理
                if (detailModel.isMaterialCategory()) {
                    //处理对账结果物料
                    Map<String, Set<String>> dimMasterIdDataMap = bizDataKey.getDimMasterIdDataMap();
                    // The bd_material entry is replaced by bd_materialcategory. Each material maps
                    // to an index through materialCategoryMap, and the index maps to a category
                    // through indexMaterialCategoryMap. Materials without a mapping are dropped.
                    Map<String, Set<String>> newDimMasterIdDataMap = new HashMap<>(dimMasterIdDataMap.size());
                    for (Map.Entry<String, Set<String>> entry : dimMasterIdDataMap.entrySet()) {
                        if (!"bd_material".equals(entry.getKey())) {
                            newDimMasterIdDataMap.put(entry.getKey(), entry.getValue());
                        } else {
                            //原值处理掉，设值物料大类
                            Set<String> materialCategories = newDimMasterIdDataMap.get("bd_materialcategory");
                            if (materialCategories == null) {
                                materialCategories = new HashSet<>(6);
                            }
                            Set<String> materialSet = entry.getValue();
                            for (String material : materialSet) {
                                if (materialCategoryMap.get(material) != null) {
                                    materialCategories.add(indexMaterialCategoryMap.get(materialCategoryMap.get(material)));
                                }
                            }
                            newDimMasterIdDataMap.put("bd_materialcategory", materialCategories);
                        }
                    }
                    bizDataKey.setDimMasterIdDataMap(newDimMasterIdDataMap);
                }
                // Adds the key's dimension data to the result's business assist map. The result's
                // assist maps and baseDataMap are then merged through mergeBaseDataMap, so
                // baseDataMap holds the ids needed for the name lookup.
                resultModel.addBizAssist(ReconciliationUtil.getDimDataMap(bizDataKey.getDimKeys()));
                Map<String, Set<String>> assistMap = resultModel.getAssistMap();
                Map<String, Set<String>> bizAssistMap = resultModel.getBizAssistMap();
                ReconciliationUtil.mergeBaseDataMap(assistMap, bizAssistMap);
                ReconciliationUtil.mergeBaseDataMap(bizAssistMap, baseDataMap);
            }
        }

        resultList.addAll(resultMap.values());
        // Looks up names for all collected base-data ids in one call per entry. Each result then
        // gets readable descriptions of its assist maps.
        Map<String, Map<String, String>> baseDataNameMap = ReconciliationUtil.getBaseDataName(baseDataMap, orgId);
        for (BizResultModel rs : resultList) {
            rs.setAssistStr(ReconciliationUtil.getAssistDesc(baseDataNameMap, rs.getAssistMap()));
            rs.setBizAssistStr(ReconciliationUtil.getAssistDesc(baseDataNameMap, rs.getBizAssistMap()));
        }
    }
}
