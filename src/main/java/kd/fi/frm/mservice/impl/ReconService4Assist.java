/*
 * Reconciles business-data amounts against general-ledger balances grouped by accounting-dimension
 * values, for each Assist-type entry of a reconciliation plan. execute loads the balance direction
 * of every involved account, then runs one pool task per plan entry and collects the results in
 * entry order. Each task fetches business data in getResultByAccountId and hands it to
 * getGlAmountAssist. That method groups the business amounts by dimension values and currency
 * through buildBizDataAssist, loads and folds GL balances, and compares each pair. All tasks share
 * one paramModel, the appResultList and dcMap, and they update the shared TaskInfo only inside
 * synchronized blocks.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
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
import kd.fi.frm.common.model.gldata.GLDataKey;
import kd.fi.frm.common.model.gldata.GLDataValue;
import kd.fi.frm.common.model2.GLAccountConfig2;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.CheckSttopUtil;
import kd.fi.frm.common.util.ReconciliationAmountTypeUtil;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.gldata.GLDataService2;

/**
 * 核算维度对账
 */
public class ReconService4Assist extends ReconServiceHelper {

	/**
	 * Shared by every task that execute submits: the tasks read its task info, data type and
	 * logger from it, and each task writes its own plan entry id into it.
	 */
	private ReconciliationParamModel paramModel;

	public ReconService4Assist(ReconciliationParamModel paramModel) {
		this.paramModel = paramModel;
	}

	/**
	 * Returns at once with an empty list when the plan has no Assist entries. Otherwise it blocks
	 * until every entry task finishes, and any task error or timeout is rethrown as a KDException.
	 */
	public List<BizResultModel> execute(BizReconPlanModel planModel, Long orgId, String appId, DynamicObject dataRule,
			Integer acctStep, TaskInfo taskInfo) {
		List<BizReconPlanDetailModel> details = ReconciliationUtil.getDetailModel(planModel, AssistTypeEnum.Assist);
		// Filled by the collecting loop in the order the futures were created, so results follow
		// plan-entry order, not completion order.
		List<BizResultModel> resultList = Collections.synchronizedList(new ArrayList<>(details.size()));
		if (details.size() == 0) {
			return resultList;
		}
		// 按方案分录汇总科目及金额类型
		Map<Long, Set<Long>> amountTypeMap = new HashMap<>(details.size());
		// Union of the account ids of all entries, used for one direction lookup instead of one
		// per task.
		Set<Long> accts = new HashSet<>(details.size());
		Set<Long> amountTypeList = null;
		for (BizReconPlanDetailModel detail : details) {
			accts.addAll(detail.getAccountIds());
			// Amount types are keyed by entry id, so entries that share an id add their types into
			// one set rather than replacing each other's.
			amountTypeList = amountTypeMap.get(detail.getId());
			if (amountTypeList == null) {
				amountTypeList = new HashSet<>();
				amountTypeMap.put(detail.getId(), amountTypeList);
			}
			amountTypeList.addAll(detail.getAmountTypeList());
		}

		// Passed to every task's getBizData call, so it accumulates business data across all
		// entries.
		List<Map<BizDataKey, BigDecimal>> appResultList = Collections.synchronizedList(new ArrayList<>(10));
		// Loads each account's balance direction (dc) once; the tasks then read it from dcMap by
		// account id without querying again.
		DynamicObject[] accountviews = BusinessDataServiceHelper.load("bd_accountview", "id,dc",
				new QFilter[] { new QFilter("id", "in", accts) });
		Map<Long, Integer> dcMap = Collections.synchronizedMap(new HashMap<>(accountviews.length));
		for (DynamicObject av : accountviews) {
			dcMap.put(av.getLong("id"), av.getInt("dc"));
		}
		String batchNo = taskInfo.getBatchNo();
		String taskId = String.valueOf(taskInfo.getId());
		// Status-only mode picks a separate pool and lets a task stop at its first mismatch.
		boolean onStatus = DataTypeEnum.OnlyStatus == paramModel.getDataType();
		// Captured here because inside a pool task the current thread is the worker, not the
		// caller.
		String parentThreadId = Thread.currentThread().getId() + "";
		List<Callable<List<BizResultModel>>> tasks = new ArrayList<>();

		details.forEach(planDetail -> {
			tasks.add(new Callable<List<BizResultModel>>() {
				@Override
				public List<BizResultModel> call() throws Exception {
					// Shadows the execute parameter, so the locks and updates inside the task use
					// the TaskInfo held by paramModel.
					TaskInfo taskInfo = paramModel.getTaskInfo();
					// Checked before the entry is marked as executing, so a stopped task never
					// calls startExecutePlanEntry. Its empty list is counted as Pass by the
					// collecting loop.
					if (CheckSttopUtil.isStoped(paramModel.getDataType(), taskInfo)) {
						return Collections.emptyList();
					}
					// 传递父线程名称，打印日志用
					paramModel.getFrmLogger().setParentThread(parentThreadId);

					Long asstId = planDetail.getId();
					// Writes into the shared paramModel that all tasks use.
					paramModel.setPlanDetailId(planDetail.getId());
					// 增加方案分录数据的执行标记
					TaskDao.startExecutePlanEntry(paramModel.getTaskInfo().getId(), planDetail.getId());
					// A placeholder only; the reconciliation call below replaces it.
					List<BizResultModel> resultModelList = new ArrayList(1);
					try {
						resultModelList = getResultByAccountId(planModel, orgId, appId, asstId, planDetail, amountTypeMap,
								dataRule, paramModel, appResultList, dcMap, taskInfo);
						boolean notEqual = Boolean.FALSE;
						// Several tasks update the same task code and status, so the check and the
						// update happen under one lock.
						synchronized (taskInfo) {
							if ((resultModelList != null) && (resultModelList.size() > 0)) {
								// The rowAssistId of the first result is the hash of its dimension
								// key map, set in buildBizDataAssist. A null or 0 value is handled
								// as an unresolved dimension: the task is marked failed with
								// status "3".
								asstId = resultModelList.get(0).getRowAssistId();
								if ((asstId == null) || (asstId == 0)) {
									taskInfo.setCode(ReconcilationResultEnum.fail);
									taskInfo.setStatus("3");
									AppCacheHelper.updateTaskStatus(batchNo, taskId, null, null, null, acctStep, null);
									logger.info("ReconService4Assist.execute():fail to get asstId,please check bill data or gl data.");
									notEqual = Boolean.TRUE;
								}

								// 有一个对账失败，则认为对账失败
								for (BizResultModel bizResultModel : resultModelList) {
									if (bizResultModel.getCode() != ReconcilationResultEnum.Pass) {
										notEqual = Boolean.TRUE;
										break;
									}
								}
								// 已记录的失败不被覆盖
								setTaskCode(taskInfo, notEqual ? ReconcilationResultEnum.fail : ReconcilationResultEnum.Pass, notEqual ? "0" : "1");
							} else {
								// An entry that produced no results counts as Pass.
								setTaskCode(taskInfo, ReconcilationResultEnum.Pass, "1");
							}
						}

						// In status-only mode a mismatch writes a fail result with FINISHED status
						// through updateTaskStatusWithDB. In other modes a mismatch only updates
						// the cached status, keeping the task's current status.
						if (onStatus && notEqual) {
							paramModel.getTaskInfo().setCode(ReconcilationResultEnum.fail);
							AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskId,
									ReconcilationResultEnum.fail, null, TaskStatusEnum.FINISHED, null, null);
						} else if (notEqual) {
							AppCacheHelper.updateTaskStatus(batchNo, taskId, ReconcilationResultEnum.fail,
									taskInfo.getStatus(), null, null, null);
						}

						// Runs for every non-stopped entry, whether it passed or failed.
						handleReconResult(appId, paramModel, taskInfo, resultModelList);
					} finally {
						// Paired with startExecutePlanEntry so that the entry's execution mark is
						// cleared even when reconciliation throws.
						TaskDao.finishExecutePlanEntry(paramModel.getTaskInfo().getId(), planDetail.getId());
					}
					return resultModelList;
				}
			});
		});

		List<Future<List<BizResultModel>>> futures = null;
		// The caller's RequestContext is handed to the pool together with each task.
		if (onStatus)
			futures = tasks.stream()
					.map(task -> AbstractReconciliationService.SUB_BIZ_ONLYSTATUS_THREAD_POOL.submit(task,
							RequestContext.get()))
					.collect(Collectors.toList());
		else
			futures = tasks.stream()
					.map(task -> AbstractReconciliationService.SUB_BIZ_THREAD_POOL.submit(task, RequestContext.get()))
					.collect(Collectors.toList());
		// Waits in submission order, and each get has its own timeout of getMAX_THREDTOMEOUT
		// seconds. With 3 entries the total wait can therefore reach three timeouts.
		for (Future<List<BizResultModel>> future : futures) {
			try {
				List<BizResultModel> resultModelList = future
						.get(AbstractReconciliationService.getMAX_THREDTOMEOUT().intValue(), TimeUnit.SECONDS);
				synchronized (taskInfo) {
					if (!CollectionUtils.isEmpty(resultModelList)) {
						resultList.addAll(resultModelList);
						// The task code follows the code and status of the first result in each
						// list, passed through setTaskCode.
						setTaskCode(taskInfo, resultModelList.get(0).getCode(), resultModelList.get(0).getStatus());
					} else {
						setTaskCode(taskInfo, ReconcilationResultEnum.Pass, "1");
					}
				}
			} catch (InterruptedException e) {
				// The first failing future aborts the loop, so the futures after it are not
				// awaited.
				throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION",
						String.format(ResManager.loadKDString("线程异常中断: %s", "ReconService4Assist_6",
								"fi-ai-mservice", new Object[0]), e.getMessage())),
						new Object[0]);
			} catch (ExecutionException e) {
				throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION",
						String.format(ResManager.loadKDString("线程执行异常: %s", "ReconService4Assist_7",
								"fi-ai-mservice", new Object[0]), e.getMessage())),
						new Object[0]);
			} catch (Exception e) {
				// A TimeoutException from future.get lands in this branch.
				throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION",
						String.format(ResManager.loadKDString("线程执行出错: %s", "ReconService4Assist_8",
								"fi-ai-mservice", new Object[0]), e.getMessage())),
						new Object[0]);
			}
		}
		return resultList;
	}

	/**
	 * 根据核算维度账号获取金额数据
	 */
	private List<BizResultModel> getResultByAccountId(BizReconPlanModel planModel, Long orgId, String appId,
			Long asstId, BizReconPlanDetailModel planDetailModel, Map<Long, Set<Long>> amountTypeMap,
			DynamicObject dataRule, ReconciliationParamModel paramModel, List<Map<BizDataKey, BigDecimal>> appResultList,
			Map<Long, Integer> dcMap, TaskInfo taskInfo) {
		// Checked on entry and again after data fetching, so a stop request issued during the slow
		// fetch still skips the GL work.
		if (CheckSttopUtil.isStoped(paramModel.getDataType(), taskInfo))
			return Collections.emptyList();

		List<BizDataResult> bizResult = new ArrayList<>();

		// 构建业务数据取数参数
		List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(planDetailModel, dataRule,
				amountTypeMap.get(asstId), paramModel, orgId, planModel.getReconAmountType());
		if (params == null)
			return Collections.emptyList();

		String beginLogPrefix = "ReconService4Assist.getBizData.begin:";
		String beginlogSubfix = String.format("orgId=%s|appId=%s|asstId=%s", orgId, appId, asstId);
		Tracer.addTag(beginLogPrefix, beginlogSubfix, true);
		logger.info(String.format("%s %s", beginLogPrefix, beginlogSubfix));

		// 取业务数据
		getBizData(paramModel, params, orgId, appId, bizResult, appResultList, taskInfo, planDetailModel, 3);

		// With MQ enabled, this call fetches the business data but produces no comparison results.
		if (paramModel.isEnableMq())
			return Collections.emptyList();

		if (CheckSttopUtil.isStoped(paramModel.getDataType(), taskInfo))
			return Collections.emptyList();

		String endLogPrefix = "ReconService4Assist.getBizData.finish：";
		String endLogSubfix = String.format(
				ResManager.loadKDString("time cost=%1$s|业务数据量=%2$s", "ReconService4Assist_9", "fi-ai-mservice",
						new Object[0]),
				new Object[] { Tracer.getCurrentSpan().getCost(), appResultList.size() });
		Tracer.addTag(endLogPrefix, Tracer.getCurrentSpan().getCost() + "", true);
		logger.info(String.format("%s %s", endLogPrefix, endLogSubfix));

		String beginLogGlPrefix = "ReconService4Assist.getGlAmountAssist.begin：";
		Tracer.addTag(beginLogGlPrefix, beginlogSubfix, true);
		logger.info(String.format("%s %s", beginLogGlPrefix, beginlogSubfix));

		// Checked before the GL load, which is the second expensive step.
		if (TaskDao.isTaskOver(taskInfo)) {
			return Collections.EMPTY_LIST;
		}

		// 根据业务数据解析明细账，并根据对账方案汇总数据
		long glStart = System.currentTimeMillis();

		List<BizResultModel> conResultList = getGlAmountAssist(planModel, orgId, bizResult,
				paramModel, planDetailModel, asstId, dcMap);

		String endLogGlPrefix = "ReconService4Assist.getGlAmountAssist.finish：";
		String endLogGlSubfix = String.format(
				ResManager.loadKDString("time cost=%1$s|总账数据量=%2$s", "ReconService4Assist_10", "fi-ai-mservice",
						new Object[0]),
				new Object[] { Tracer.getCurrentSpan().getCost(), conResultList.size() });
		Tracer.addTag(endLogGlPrefix, Tracer.getCurrentSpan().getCost() + "", true);
		logger.info(String.format("%s %s", endLogGlPrefix, endLogGlSubfix));

		// The same variable now holds the elapsed milliseconds of the GL step.
		glStart = System.currentTimeMillis() - glStart;
		logger.info(String.format("%s %s %s", endLogGlPrefix, beginlogSubfix, glStart));

		synchronized (taskInfo) {
			// In status-only mode getGlAmountAssist returns at the first mismatch, so when a
			// mismatch stopped it, the last element is the failing result. Its code is copied only
			// while no failure has been recorded yet.
			if (DataTypeEnum.OnlyStatus == paramModel.getDataType() && conResultList.size() > 0 && noFailureRecorded(taskInfo)) {
				taskInfo.setCode(conResultList.get(conResultList.size() - 1).getCode());
			}
		}
		return conResultList;
	}

	/**
	 * 按核算维度汇总总账数据并与业务数据对账
	 */
	public List<BizResultModel> getGlAmountAssist(BizReconPlanModel planModel, Long orgId, List<BizDataResult> dataList,
			ReconciliationParamModel paramModel, BizReconPlanDetailModel detailModel, Long asstId, Map<Long, Integer> dcMap) {
		List<BizResultModel> resultList = new ArrayList<>(10);
		FrmLogger frmLogger = paramModel.getFrmLogger();
		if (detailModel == null) {
			BizResultModel result = new BizResultModel();
			result.setStatus("1");
			resultList.add(result);
			return resultList;
		}
		Long accountId = null;

		Map<Map<String, Set<String>>, Map<Long, BizResultModel>> assitActMap = new HashMap<>(12);

		Set<Long> accounts = new HashSet<>();
		paramModel.logWithSerialize("isLocalCurrency", paramModel.isLocalCurrency());
		// An entry without configured accounts gets them derived from its assist types. The ids
		// are written back into detailModel, so later reads see them.
		if (!detailModel.getHasAccount()) {
			detailModel.setAccountIds(
					getAcctIds(detailModel.getAssistAcctTypeList(), planModel.getAccoutTableId(), orgId, planModel.getPeriodId()));
		}
		accounts.addAll(detailModel.getAccountIds());
		paramModel.logWithSerialize("accounts", accounts);
		paramModel.logWithSerialize("dcMap", dcMap);
		frmLogger.begin("buildBizDataAssist()");
		paramModel.logWithSerialize(" detailModel", detailModel);
		paramModel.logWithSerialize(" dataList", dataList);
		// Fills assitActMap with the grouped business results and returns every dimension id seen,
		// which is later used for the name lookup.
		Map<String, Set<String>> baseDataMap = buildBizDataAssist(detailModel, dataList, assitActMap);
		paramModel.logWithSerialize("assitActMap", assitActMap);
		frmLogger.end("buildBizDataAssist()");

		// 获取总账科目数据
		Map<GLDataKey, GLDataValue> glResult = new HashMap<>(12);
		Set<String> assistSet = new HashSet<>();
		Set<Long> acctIds = new HashSet<>();
		assistSet.addAll(detailModel.getAssistAcctTypeList());
		acctIds.addAll(detailModel.getAccountIds());
		GLDataParam2 glparam = new GLDataParam2();
		glparam.setAcctOrgID(orgId);
		glparam.setAccountTableID(planModel.getAccoutTableId());
		glparam.setPeriodid(paramModel.getPeriodId());
		glparam.setAcctBookTypeID(paramModel.getBookTypeId());

		glparam.setInit(paramModel.isInit());
		glparam.setLocalCurrency(paramModel.isLocalCurrency());
		glparam.setCurrencyId(paramModel.getCurrency());

		glparam.setType(AssistTypeEnum.Assist);
		List<GLAccountConfig2> accConfigs = glparam.getAccountConfigs();
		glparam.setReconAmountType(planModel.getReconAmountType());
		glparam.setBalanceBasis(planModel.getBalanceBasis());
		// The parameter is reduced to exactly one config, which covers all accounts and assist
		// types of this entry.
		accConfigs.clear();
		GLAccountConfig2 glconfig = new GLAccountConfig2();
		glconfig.setAccountIds(acctIds);
		glconfig.setFlexfields(assistSet);
		glconfig.setIgnoreEmpty(detailModel.isIgnoreEmpty());
		if (detailModel != null) {
			glconfig.setAsstTypeflexIds(
					detailModel.getAssistFlexIdList().stream().collect(Collectors.toSet()));
		}
		glconfig.setAssistValueRange(detailModel.getAssistValueRange());

		accConfigs.add(glconfig);

		GLDataService2 glService = new GLDataService2(glparam, paramModel.getFrmLogger());
		glResult.putAll(glService.getGLData());
		// 总账金额按核算维度汇总
		Map<Map<String, Set<String>>, Set<Long>> glDimAcctMap = new HashMap<>(16);
		Map<Map<String, Set<String>>, Map<Long, GLDataValue>> glDimAcctValueMap = new HashMap<>(16);
		// Rows whose keys differ only by account are folded into one GLDataValue per dimension map
		// and currency. For example, two accounts with the same dimension values and currency and
		// endlocal amounts of 100 and 50 give one value with endlocal 150. The first row's value
		// object itself receives the sums.
		if (glResult != null) {
			Map<Long, GLDataValue> glDataValueMap = null;
			Map<String, Set<String>> glKeyMap;
			GLDataValue glDataValue = null;
			for (Map.Entry<GLDataKey, GLDataValue> glEntry : glResult.entrySet()) {
				glKeyMap = glEntry.getKey().getFlexDimDataMap();
				glDataValueMap = glDimAcctValueMap.get(glKeyMap);
				if (glDataValueMap == null) {
					glDataValueMap = new HashMap<>(10);
					glDimAcctValueMap.put(glKeyMap, glDataValueMap);
				}
				glDataValue = glDataValueMap.get(glEntry.getKey().getCurrencyId());
				if (glDataValue == null) {
					glDataValue = glEntry.getValue();
					glDataValueMap.put(glEntry.getKey().getCurrencyId(), glDataValue);
				} else {
					// Each of the four amounts is added only when both the running value and the
					// new row carry it.
					if ((glDataValue.getBeginlocal() != null) && (glEntry.getValue().getBeginlocal() != null)) {
						glDataValue.setBeginlocal(glDataValue.getBeginlocal().add(glEntry.getValue().getBeginlocal()));
					}
					if ((glDataValue.getCreditlocal() != null) && (glEntry.getValue().getCreditlocal() != null)) {
						glDataValue.setCreditlocal(glDataValue.getCreditlocal().add(glEntry.getValue().getCreditlocal()));
					}
					if ((glDataValue.getDebitlocal() != null) && (glEntry.getValue().getDebitlocal() != null)) {
						glDataValue.setDebitlocal(glDataValue.getDebitlocal().add(glEntry.getValue().getDebitlocal()));
					}
					if ((glDataValue.getEndlocal() != null) && (glEntry.getValue().getEndlocal() != null)) {
						glDataValue.setEndlocal(glDataValue.getEndlocal().add(glEntry.getValue().getEndlocal()));
					}
				}

				glDataValueMap.put(glEntry.getKey().getCurrencyId(), glDataValue);

				// Records, for each dimension map, the first account id of each GL key.
				glDimAcctMap.computeIfAbsent(glEntry.getKey().getFlexDimDataMap(), k -> new HashSet(16))
						.add(glEntry.getKey().getAccountIds().toArray(new Long[0])[0]);

				// 基础资料表合并 用来获取基础资料名称
				ReconciliationUtil.mergeBaseDataMap(glKeyMap, baseDataMap);
			}
		}
		paramModel.logWithSerialize("glDimAcctValueMap", glDimAcctValueMap);
		// 获取核算维度基础资料名称
		Map<String, Map<String, String>> baseDataNameMap = ReconciliationUtil.getBaseDataName(baseDataMap, orgId);

		// 业务数据计算发生额和对账结果
		BizResultModel resultModel = null;
		boolean initFlag = paramModel.isInit();
		BalanceBasisEnum balanceBasis = planModel.getBalanceBasis();

		for (Map.Entry<Map<String, Set<String>>, Map<Long, BizResultModel>> entry : assitActMap.entrySet()) {
			// Groups whose dimension key map is null or empty are skipped entirely.
			if ((entry.getKey() != null) && (!entry.getKey().isEmpty())) {
				GLDataValue glValue = null;
				for (Map.Entry<Long, BizResultModel> currencyEntry : entry.getValue().entrySet()) {
					resultModel = currencyEntry.getValue();
					resultModel.setCurrencyId(currencyEntry.getKey());
					// 核算维度明细总账数据对应关系
					Map<String, Set<String>> bizDimMap = resultModel.getAssistMap();
					resultModel.setBizAssistStr(
							ReconciliationUtil.getAssistDesc(baseDataNameMap, resultModel.getBizAssistMap4Desc()));
					Map<BizDataTypeEnum, BizResultDetailModel> detailMap = null;
					// Every result from buildBizDataAssist carries the entry's account set, so
					// this selects the same first account for each result. The variable lives past
					// the loop and is handed to buildRelayAssistGlAmount.
					if ((resultModel.getAccountIds() != null) && (!resultModel.getAccountIds().isEmpty())) {
						accountId = resultModel.getAccountIds().iterator().next();
					}
					detailMap = resultModel.getDetail();
					// 获取明细账数据并计算发生额
					Map<Long, GLDataValue> glDataValueMap = glDimAcctValueMap.get(bizDimMap);
					// Matches only when the dimension names and value sets are equal as maps,
					// because the business key map is used directly as the lookup key.
					if (glDataValueMap != null) {
						glValue = glDataValueMap.get(resultModel.getCurrencyId());
					}
					// On a GL match the GL amounts are stored into the detail map. Without one,
					// the shown dimensions are replaced by empty value sets, so the description
					// reflects that no GL data was found.
					if (glValue != null) {
						resultModel.setAssistStr(
								ReconciliationUtil.getAssistDesc(baseDataNameMap, resultModel.getAssistMap()));
						storeGlAmount(glValue, detailMap, paramModel);
					} else {
						Map<String, Set<String>> assistMap = resultModel.getAssistMap();
						Map<String, Set<String>> assistMap_none = new HashMap<>(assistMap.size());
						Set<String> noneSet = new HashSet<>();
						for (String entityName : assistMap.keySet()) {
							assistMap_none.put(entityName, noneSet);
						}
						resultModel.setAssistMap(assistMap_none);
						resultModel.setAssistStr(ReconciliationUtil.getAssistDesc(baseDataNameMap, assistMap_none));
					}
					// Applies the account direction to the PeriodStart, Init and Close amounts.
					calcDcAmount(dcMap, accountId, detailMap, new BizDataTypeEnum[]{BizDataTypeEnum.PeriodStart, BizDataTypeEnum.Init, BizDataTypeEnum.Close});
					// Balances are computed only when the close, start or init amounts are part of
					// the check.
					if (paramModel.isHasClose() || paramModel.isHasStart() || paramModel.isHasInit()) {
						caclBalance(dcMap, accountId, detailMap, paramModel);
					}
					// A true value means the amounts differ, which gives status "0" with fail;
					// otherwise the result is "1" with Pass.
					Boolean notEqual = ReconciliationAmountTypeUtil.amountEqualCheck(initFlag, detailMap, balanceBasis);
					resultModel.setStatus(notEqual ? "0" : "1");
					resultModel.setCode(notEqual ? ReconcilationResultEnum.fail : ReconcilationResultEnum.Pass);
					resultList.add(resultModel);
					// 标识已经负责对账
					if (glDataValueMap != null) {
						// Removing the matched currency leaves only the GL values that no business
						// group claimed, and buildRelayAssistGlAmount turns those into extra
						// results.
						glDataValueMap.remove(resultModel.getCurrencyId());
					}
					// In status-only mode the first mismatch ends the method early, so the GL-only
					// combinations are not added.
					if (DataTypeEnum.OnlyStatus == paramModel.getDataType() && notEqual) {
						return resultList;
					}
				}
			}
		}

		// 补充业务中没有发生的总账核算维度数据
		frmLogger.begin("buildRelayAssistGlAmount()");
		paramModel.logWithSerialize(" asstId", asstId);
		paramModel.logWithSerialize(" glDimAcctValueMap", glDimAcctValueMap);
		paramModel.logWithSerialize(" resultList", resultList);
		paramModel.logWithSerialize(" baseDataNameMap", baseDataNameMap);
		// accountId is the one set last in the loop, or null when no business group had accounts.
		buildRelayAssistGlAmount(accountId, dcMap, asstId, accounts, glDimAcctValueMap, paramModel,
				resultList, baseDataNameMap, detailModel, initFlag, balanceBasis);
		paramModel.logWithSerialize("resultList", resultList);
		frmLogger.end("buildRelayAssistGlAmount()");
		return resultList;
	}

	/**
	 * 金额统计，存入细类（明细）
	 */
	private Map<String, Set<String>> buildBizDataAssist(BizReconPlanDetailModel detailModel,
			List<BizDataResult> dataList, Map<Map<String, Set<String>>, Map<Long, BizResultModel>> assitActMap) {
		// 获取金额存储粒度/业务数据类型
		BizDataTypeEnum type = null;
		// For each business data key, builds a key map over the entry's assist types only, groups
		// the key by that map and its currency, and sums the amounts per data type. Any other
		// dimensions on the key do not affect the grouping.
		BizDataKey bizDataKey = null;
		BizResultModel resultModel = null;
		Set<Long> accountIds = detailModel.getAccountIds();
		Map<String, Set<String>> assiAcctKey = null;

		BizResultDetailModel resultDetailModel = null;
		Map<Long, BizResultModel> resultModelMap = null;
		// 总的基础资料map
		Map<String, Set<String>> baseDataMap = new HashMap<>(12);
		for (BizDataResult data : dataList) {
			resultDetailModel = null;
			for (Map.Entry<BizDataKey, BigDecimal> eachData : data.getResultSum().entrySet()) {
				bizDataKey = eachData.getKey();
				// For example, with assist types customer and project, a key holding customer
				// {"A"} and no project value becomes {customer:{"A"}, project:{"0"}}.
				assiAcctKey = new HashMap<>(detailModel.getAssistAcctTypeList().size());
				for (String entity : detailModel.getAssistAcctTypeList()) {
					// 维度值为空时以"0"占位
					Set<String> idSet = bizDataKey.getDimMasterIdDataMap().get(entity);
					if ((idSet == null) || (idSet.size() == 0)) {
						idSet = new HashSet<>(1);
						idSet.add("0");
					}
					assiAcctKey.put(entity, idSet);
				}
				// Keys with equal dimension maps land in the same group, because HashMap compares
				// map keys by content.
				resultModelMap = assitActMap.get(assiAcctKey);
				if (resultModelMap == null) {
					resultModelMap = new HashMap<>(5);
					assitActMap.put(assiAcctKey, resultModelMap);
				}
				// 按币别分组，币别未出现时以本条的核算维度数据新建分组项
				resultModel = resultModelMap.get(bizDataKey.getCurrencyId());
				// A new result takes the entry's account set, the dimension key map, and
				// rowAssistId equal to that map's hashCode widened to long; execute later checks
				// this id.
				if (resultModel == null) {
					resultModel = new BizResultModel(detailModel);
					resultModel.setAccountIds(accountIds);
					resultModel.addAssist(assiAcctKey);

					resultModel.setRowAssistId((long) assiAcctKey.hashCode());
					resultModelMap.put(bizDataKey.getCurrencyId(), resultModel);
				}
				// 分录id
				resultModel.getRuleEntryIds().addAll(bizDataKey.getRuleEntryIds());

				// Amounts are summed per BizDataTypeEnum. For example, two keys with the same
				// dimensions, currency and type carrying 30 and 20 give a bizAmount of 50. The
				// glAmount stays 0 until storeGlAmount fills it.
				type = bizDataKey.getType();
				resultDetailModel = resultModel.getDetail().get(type);
				if (resultDetailModel == null) {
					resultDetailModel = new BizResultDetailModel();
					resultDetailModel.setBizAmount(BigDecimal.ZERO);
					resultDetailModel.setGlAmount(BigDecimal.ZERO);
					resultModel.getDetail().put(type, resultDetailModel);
				}
				resultDetailModel.setBizAmount(resultDetailModel.getBizAmount().add(eachData.getValue()));

				// 合并明细数据
				resultDetailModel.addResultDetail(bizDataKey, data.getResultDetail().get(bizDataKey));

				// 汇总基础表合并
				resultModel.addBizAssist(bizDataKey.getDimMasterIdDataMap());
				resultModel.addResultDetailList(bizDataKey, data.getResultDetail().get(bizDataKey));
				Map<String, Set<String>> assistMap = resultModel.getAssistMap();
				Map<String, Set<String>> bizAssistMap = resultModel.getBizAssistMap();
				// Folds the assist map into the business assist map, then into the overall map, so
				// baseDataMap accumulates every dimension id seen across all data.
				ReconciliationUtil.mergeBaseDataMap(assistMap, bizAssistMap);
				ReconciliationUtil.mergeBaseDataMap(bizAssistMap, baseDataMap);
			}
		}
		// The caller merges this with the GL dimension ids before resolving names.
		return baseDataMap;
	}

}
