/*
 * Reconciles business amounts against general-ledger balances for the detail entries of a
 * reconciliation plan whose assist type is Asstact. execute submits one task per detail entry to a
 * thread pool. Each task runs getResultByAccountId: it fetches business data, then calls
 * getGlAmountAssistAcct, which groups the business rows by dimension values and currency through
 * buildBizDataAssistAcct, queries the ledger with GLDataService2, pairs the two sides and marks
 * each group pass or fail. All tasks share paramModel, the TaskInfo (updated under its lock), the
 * account dc map and appResultList, and execute collects their results in submission order.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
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
 * desc: 科目核算维度对账服务类
 */
public class ReconService4AccountAssist extends ReconServiceHelper {
	private static final Log logger = LogFactory.getLog(ReconService4AccountAssist.class);

	/**
	 * Shared by every task that execute submits; each task reads the data type, task info and
	 * logger from it, and sets its own plan detail id on it.
	 */
	private ReconciliationParamModel paramModel;

	public ReconService4AccountAssist(ReconciliationParamModel paramModel) {
		this.paramModel = paramModel;
	}

	/**
	 * Returns the combined results of all Asstact detail entries, or an empty list when the plan
	 * has none; the first task failure or timeout aborts with a KDException.
	 */
	public List<BizResultModel> execute(final BizReconPlanModel planModel, final Long orgId, final String appId, final DynamicObject dataRule,
			final Integer acctStep, final TaskInfo taskInfo) {
		//获取所有的明细项
		List<BizReconPlanDetailModel> details = ReconciliationUtil
				.getDetailModel(planModel, AssistTypeEnum.Asstact);

		// Synchronized because worker threads and the collecting loop may touch it; the same list
		// is returned, empty when there are no details.
		final List<BizResultModel> resultList = Collections.synchronizedList(new ArrayList(details.size()));
		if (details.size() == 0)
			return resultList;

		// Amount types are keyed by detail id, so two details with the same id get the union of
		// their amount types.
		final Map<Long, Set<Long>> amountTypeMap = new HashMap(details.size());

		// Accounts from all details are unioned so that their dc values can be loaded with a
		// single bd_accountview query.
		final Set<Long> accts = new HashSet(details.size());//所有明细涉及的科目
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
		final List<Map<BizDataKey, BigDecimal>> appResultList = Collections.synchronizedList(new ArrayList<>());
		DynamicObject[] accountviews = BusinessDataServiceHelper.load("bd_accountview", "id,dc",
				new QFilter[]{new QFilter("id", "in", accts)});

		// Maps account id to its dc value; getGlAmountAssistAcct hands it to calcDcAmount and
		// caclBalance.
		final Map<Long, Integer> dcMap = Collections.synchronizedMap(new HashMap<>(accountviews.length));
		for (DynamicObject av : accountviews) {
			dcMap.put(av.getLong("id"), av.getInt("dc"));
		}
		// Captured on the calling thread so that each pool thread logs under the caller as its
		// parent.
		final String parentThreadId = Thread.currentThread().getId() + "";

		List<Callable<List<BizResultModel>>> tasks = new ArrayList<>();

		// In OnlyStatus mode a separate pool is used, and one unbalanced entry is enough to finish
		// the whole task as failed.
		final boolean onStatus = DataTypeEnum.OnlyStatus == paramModel.getDataType();

		final String batchNo = taskInfo.getBatchNo();
		final String taskId = String.valueOf(taskInfo.getId());
		details.stream().forEach(detailEntry ->
				tasks.add(new Callable<List<BizResultModel>>() {
					@Override
					public List<BizResultModel> call() throws Exception {
						// Inside the task, taskInfo is the object held by paramModel, not the
						// method argument; the lock and status updates below use this object.
						TaskInfo taskInfo = paramModel.getTaskInfo();
						// A stopped task returns an empty list, which the collecting loop then
						// records as Pass.
						if (CheckSttopUtil.isStoped(paramModel.getDataType(), taskInfo)) {
							return Collections.emptyList();
						}
						paramModel.getFrmLogger().setParentThread(parentThreadId);
						paramModel.setPlanDetailId(detailEntry.getId());
						// Paired with finishExecutePlanEntry in the finally block, so the entry is
						// marked finished even if fetching or comparing throws.
						TaskDao.startExecutePlanEntry(paramModel.getTaskInfo().getId(), detailEntry.getId());
						List<BizResultModel> resultModelList = new ArrayList(1);
						try {
							resultModelList = getResultByAccountId(planModel, orgId, appId, detailEntry, amountTypeMap, dataRule, paramModel, appResultList, dcMap, taskInfo);
							boolean notEqual = Boolean.FALSE;
							// Several tasks update the same task's code and status at once, so the
							// checks and the setTaskCode call run under its lock.
							synchronized (taskInfo) {
								if (resultModelList != null && resultModelList.size() > 0) {
									// Only the first account of the first result is checked; a
									// null or zero id fails the task with status "3".
									Long accountId = resultModelList.get(0).getAccountIds().toArray(new Long[0])[0];

									if (accountId == null || accountId.longValue() == 0L) {
										//取科目失败，对账失败
										taskInfo.setCode(ReconcilationResultEnum.fail);
										taskInfo.setStatus("3");
										logger.info("ReconService4AccountAssist.execute():fail to get accountId,please check bill data or gl data.");
										notEqual = Boolean.TRUE;
									}
									// One non-Pass result is enough. For example, results [Pass,
									// fail, Pass] set notEqual at the second item and stop the
									// loop there.
									for (BizResultModel bizResultModel : resultModelList) {
										if (bizResultModel.getCode() != ReconcilationResultEnum.Pass) {
											//只要有一条不通过，则任务不通过
											notEqual = Boolean.TRUE;
											break;
										}
									}
									//以全部结果设置任务状态，已记录的失败不被覆盖
									setTaskCode(taskInfo, notEqual ? ReconcilationResultEnum.fail : ReconcilationResultEnum.Pass, notEqual ? "0" : "1");
								} else {
									// An entry that produced no results counts as passed.
									setTaskCode(taskInfo, ReconcilationResultEnum.Pass, "1");
								}
							}
							//仅查状态时，一笔未平即可确定整个任务未平
							if (onStatus && notEqual) {
								// OnlyStatus: fail and FINISHED are written to the database at
								// once, because one mismatch already decides the task.
								paramModel.getTaskInfo().setCode(ReconcilationResultEnum.fail);
								taskInfo.setCode(ReconcilationResultEnum.fail);
								AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskId,
										ReconcilationResultEnum.fail, null, TaskStatusEnum.FINISHED, null, null);
							} else if (notEqual) {
								// Otherwise only the cached status is marked fail, keeping the
								// task's current status value.
								AppCacheHelper.updateTaskStatus(batchNo, taskId, ReconcilationResultEnum.fail, taskInfo.getStatus(), null, null, null);
							}
							// 处理对账结果
							handleReconResult(appId, paramModel, taskInfo, resultModelList);
						} finally {
							TaskDao.finishExecutePlanEntry(paramModel.getTaskInfo().getId(), detailEntry.getId());
						}
						return resultModelList;
					}
				}));

		List<Future<List<BizResultModel>>> futures = null;
		// Each submission carries the current RequestContext along with the task.
		if (onStatus) {
			futures = tasks.stream()
					.map(task -> AbstractReconciliationService.SUB_BIZ_ONLYSTATUS_THREAD_POOL.submit(task, RequestContext.get()))
					.collect(Collectors.toList());
		} else {
			futures = tasks.stream()
					.map(task -> AbstractReconciliationService.SUB_BIZ_THREAD_POOL.submit(task, RequestContext.get()))
					.collect(Collectors.toList());
		}
		// Futures are awaited in submission order, each for up to getMAX_THREDTOMEOUT seconds; a
		// timeout surfaces as TimeoutException and is handled by the generic catch.
		for (Future<List<BizResultModel>> future : futures) {
			try {
				List<BizResultModel> resultModelList = future.get(AbstractReconciliationService.getMAX_THREDTOMEOUT().intValue(), TimeUnit.SECONDS);
				synchronized (taskInfo) {
					// Non-empty results are appended; an empty one, such as from a stopped task,
					// sets the task code to Pass.
					if (!CollectionUtils.isEmpty(resultModelList)) {
						synchronized (resultList) {
							resultList.addAll(resultModelList);
						}
					} else {
						setTaskCode(taskInfo, ReconcilationResultEnum.Pass, "1");
					}
				}
			} catch (InterruptedException e) {
				// Each failure kind is wrapped with the THREAD_POOL_EXECUTION code; throwing
				// leaves any remaining futures unawaited.
				throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION", String.format(ResManager.loadKDString("线程异常中断: %s", "ReconService4AccountAssist_5", "fi-ai-mservice", new Object[0]), e.getMessage())), new Object[0]);
			} catch (ExecutionException e) {
				throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION", String.format(ResManager.loadKDString("线程执行异常: %s", "ReconService4AccountAssist_6", "fi-ai-mservice", new Object[0]), e.getMessage())), new Object[0]);
			} catch (Exception e) {
				throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION", String.format(ResManager.loadKDString("线程执行出错: %s", "ReconService4AccountAssist_7", "fi-ai-mservice", new Object[0]), e.getMessage())), new Object[0]);
			}
		}

		return resultList;
	}

	/**
	 * Runs one detail entry end to end: stop check, build data-rule params, fetch business data,
	 * the early exits, then the ledger comparison.
	 */
	private List<BizResultModel> getResultByAccountId(BizReconPlanModel planModel, Long orgId, String appId, BizReconPlanDetailModel detailModel,
													  Map<Long, Set<Long>> amountTypeMap, DynamicObject dataRule,
													  ReconciliationParamModel paramModel, List<Map<BizDataKey, BigDecimal>> appResultList, Map<Long, Integer> dcMap,
													  TaskInfo taskInfo) {
		// 停止标识,停止所有线程
		if (CheckSttopUtil.isStoped(paramModel.getDataType(), taskInfo)) {
			return Collections.emptyList();
		}
		List<BizResultModel> conResultList = new ArrayList(1);
		List<BizDataResult> bizResult = Collections.synchronizedList(new ArrayList()); // 业务数据结果集
		// Params come from the data rule, this detail's amount types and the plan's reconciliation
		// amount type; null means there is nothing to fetch.
		List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(detailModel,
				dataRule, amountTypeMap.get(detailModel.getId()), paramModel,
				orgId, planModel.getReconAmountType());//取出业务数据的数据集

		if (params == null)
			return Collections.emptyList();

		/**
		 * 先获取业务数据，完成后再获取总账数据进行核对
		 */
		getBizData(paramModel, params, orgId, appId, bizResult, appResultList
				, taskInfo, detailModel, 2);//获取业务数据

		// With MQ enabled, this method returns after fetching business data and does no ledger
		// comparison.
		if (paramModel.isEnableMq()) {
			return Collections.emptyList();
		}
		// Checked again because fetching business data can take long, and a stop request may have
		// arrived in the meantime.
		if (CheckSttopUtil.isStoped(paramModel.getDataType(), taskInfo)) {
			return Collections.emptyList();
		}
		String endLogPrefix = "ReconService4AccountAssist.getBizData.finish：";
		// Cost is read from the current tracer span. appResultList is shared by all tasks, so the
		// logged count covers every entry's business data added so far.
		String endLogSubfix = String.format(ResManager.loadKDString("time cost=%1$s|业务数据量=%2$s", "ReconService4AccountAssist_8", "fi-ai-mservice", new Object[0]), Integer.valueOf(Tracer.getCurrentSpan().getCost()), Integer.valueOf(appResultList.size()));
		Tracer.addTag(endLogPrefix, Long.valueOf(Tracer.getCurrentSpan().getCost()).toString(), true);
		logger.info(String.format("%s %s", endLogPrefix, endLogSubfix));

		// If the task is already over, the ledger query and comparison are skipped.
		if (TaskDao.isTaskOver(taskInfo)) {
			return Collections.emptyList();

		}
		// Start time for the ledger phase; the elapsed milliseconds are logged after the
		// comparison.
		long glStart = System.currentTimeMillis();
		//总帐取值
		conResultList.addAll(getGlAmountAssistAcct(planModel, orgId, bizResult, paramModel, detailModel, dcMap));//获取总帐数据
		endLogPrefix = "ReconService4AccountAssist.getGlAmountAssistAcct.finish：";
		endLogSubfix = String.format(ResManager.loadKDString("time cost=%1$s|总账数据量=%2$s", "ReconService4AccountAssist_9", "fi-ai-mservice", new Object[0]), Integer.valueOf(Tracer.getCurrentSpan().getCost()), Integer.valueOf(conResultList.size()));
		Tracer.addTag(endLogPrefix, Long.valueOf(Tracer.getCurrentSpan().getCost()).toString(), true);
		logger.info(String.format("%s %s", endLogPrefix, endLogSubfix));
		// 总账取数耗时

		glStart = System.currentTimeMillis() - glStart;
		String beginlogSubfix = String.format("orgId=%s|appId=%s", new Object[]{orgId, appId});
		logger.info(String.format("%s %s %s", new Object[]{endLogPrefix, beginlogSubfix, Long.valueOf(glStart)}));
		return conResultList;
	}

	/**
	 * 总账数据和业务数据合并核对
	 */
	public List<BizResultModel> getGlAmountAssistAcct(
			BizReconPlanModel planModel, Long orgId, List<BizDataResult> dataList, ReconciliationParamModel paramModel,//
			BizReconPlanDetailModel detailModel, Map<Long, Integer> dcMap) {
		// Holds one result per dimension group and currency, plus whatever buildRelayGlAmount
		// adds.
		List<BizResultModel> resultList = new ArrayList(10);
		FrmLogger frmLogger = paramModel.getFrmLogger();
		//无明细时直接返回通过状态
		if (detailModel == null) {
			BizResultModel result = new BizResultModel();
			result.setStatus("1");
			resultList.add(result);
			return resultList;
		}
		//按核算维度主数据维度，按业务数据重新分组
		final Map<Map<String, Set<String>>, Map<Long, BizResultModel>> assitActMap = new HashMap(12);

		paramModel.logWithSerialize("dcMap", dcMap);
		frmLogger.begin("buildBizDataAcct()");
		paramModel.logWithSerialize(" detailModel", detailModel);
		paramModel.logWithSerialize(" dataList", dataList);

		// 重新构造业务数据集合
		Map<String, Set<String>> baseDataMap = buildBizDataAssistAcct(detailModel, dataList, assitActMap);
		// assitActMap now maps each business dimension key to results by currency; baseDataMap
		// collects dimension ids for name lookup.
		paramModel.logWithSerialize("assitActMap", assitActMap);

		frmLogger.end("buildBizDataAcct()");
		Long accountId = null;
		Map<GLDataKey, GLDataValue> glResult = null;
		// Ledger query scope: org, account table, period, book type, init flag, currency mode and
		// currency, limited to Asstact type.
		GLDataParam2 glparam = new GLDataParam2();
		glparam.setAcctOrgID(orgId);
		glparam.setAccountTableID(planModel.getAccoutTableId());

		glparam.setPeriodid(paramModel.getPeriodId());
		//设置账簿类型，
		glparam.setAcctBookTypeID(paramModel.getBookTypeId());
		glparam.setInit(paramModel.isInit());
		glparam.setLocalCurrency(paramModel.isLocalCurrency());
		glparam.setCurrencyId(paramModel.getCurrency());
		//设置类型为核算维度
		glparam.setType(AssistTypeEnum.Asstact);

		//设置科目id参数集
		List<GLAccountConfig2> accConfigs = glparam.getAccountConfigs();
		// The account config built below is added to this same list, which is how the query gets
		// its accounts and dimensions.
		glparam.setAccountConfigs(accConfigs);

		glparam.setReconAmountType(planModel.getReconAmountType());
		glparam.setBalanceBasis(planModel.getBalanceBasis());

		// Carries the detail's accounts, dimension types, flex ids, ignore-empty flag and value
		// range into the ledger query.
		GLAccountConfig2 glconfig = new GLAccountConfig2();

		glconfig.setAccountIds(detailModel.getAccountIds());
		glconfig.setFlexfields(detailModel.getAssistAcctTypeList().stream().collect(Collectors.toSet()));
		glconfig.setAsstTypeflexIds(detailModel.getAssistFlexIdList().stream().collect(Collectors.toSet()));
		glconfig.setIgnoreEmpty(detailModel.isIgnoreEmpty());
		glconfig.setAssistValueRange(detailModel.getAssistValueRange());

		accConfigs.add(glconfig);
		GLDataService2 glService = new GLDataService2(glparam, paramModel.getFrmLogger());

		// Keyed by GLDataKey, which carries accounts, dimension values and currency; it may be
		// null.
		glResult = glService.getGLData();

		/*
		 * 总账数据按核算维度、货币币别分组，
		 * 再与业务数据进行对比
		 */

		Map<Long, List<String>> acctFlexMap = new HashMap(1);

		Set<Long> accountIds = detailModel.getAccountIds();
		// The ledger query has already run by this point; a detail without accounts still fails
		// here with KDBizException.
		if (accountIds == null || accountIds.size() == 0) {
			throw new KDBizException(new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), ResManager.loadKDString("对账方案核算维度对账分录未填写科目，请检查！", "ReconService4AccountAssist_10", "fi-frm-mservice", new Object[0])), new Object[0]);
		}


		//为每个科目缓存一个维度列表

		accountId = detailModel.getAccountIds().toArray(new Long[0])[0];
		// Only the detail's first account is given a list, filled with its ignore-empty
		// dimensions.
		List<String> flexs = acctFlexMap.get(accountId);
		if (flexs == null) {
			flexs = new ArrayList(5);
			acctFlexMap.put(accountId, flexs);
		}
		flexs.addAll(detailModel.getIgnoreEmptyFlexs());


		// Ledger values grouped as dimension value map to currency id to value, mirroring the
		// grouping on the business side.
		final Map<Map<String, Set<String>>, Map<Long, GLDataValue>> glDimValueMap = new HashMap(12);
		if (glResult != null) {
			Map<Long, GLDataValue> glDataValueMap;
			Map<String, Set<String>> glKeyMap;
			for (Entry<GLDataKey, GLDataValue> glEntry : glResult.entrySet()) {
				// The ledger row is matched through its first account only.
				accountId = glEntry.getKey().getAccountIds().toArray(new Long[0])[0];

				//总帐科目没有核算维度 则补上默认值0 ,和单据的0相等
				if (glEntry.getKey().getFlexDimDataMap().size() == 0) {
					// Only rows of the detail's first account get defaults. For example,
					// ignore-empty [A, B] with no dimensions gives {A:"0", B:"0"}.
					List<String> acctFlexs = acctFlexMap.get(accountId);
					if (acctFlexs != null) {
						Map<String, Object> flexMap = new HashMap(flexs.size());
						for (String flex : acctFlexs) {
							flexMap.put(flex, "0");
						}
						glEntry.getKey().setDimDataMap(flexMap);
					}
				}

				// When two rows share both the same dimensions and the same currency, the later
				// one overwrites the earlier one; dimension ids are also merged into baseDataMap
				// for name lookup.
				glKeyMap = glEntry.getKey().getFlexDimDataMap();
				glDataValueMap = glDimValueMap.get(glKeyMap);
				if (glDataValueMap == null) {
					glDataValueMap = new HashMap(5);
					glDimValueMap.put(glKeyMap, glDataValueMap);
				}
				glDataValueMap.put(glEntry.getKey().getCurrencyId(), glEntry.getValue());
				ReconciliationUtil.mergeBaseDataMap(glKeyMap, baseDataMap);
			}

		}
		paramModel.logWithSerialize("glDimValueMap", glDimValueMap);

		Map<String, Set<String>> bizDimMap = null;

		// Names are loaded once for all ids gathered from both the business and the ledger side.
		final Map<String, Map<String, String>> baseDataNameMap = ReconciliationUtil.getBaseDataName(baseDataMap, orgId);

		Map<Long, GLDataValue> glDataValueMap = null;
		GLDataValue glValue = null;
		boolean initFlag = paramModel.isInit();
		BalanceBasisEnum balanceBasis = planModel.getBalanceBasis();
		//每个核算维度一次逻辑
		for (Entry<Map<String, Set<String>>, Map<Long, BizResultModel>> entry : assitActMap.entrySet()) {
			for (BizResultModel resultModel : entry.getValue().values()) {
				bizDimMap = resultModel.getBizAssistMap();
				resultModel.setBizAssistStr(ReconciliationUtil.getAssistDesc(baseDataNameMap, resultModel.getBizAssistMap4Desc()));
				Map<BizDataTypeEnum, BizResultDetailModel> detailMap = null;
				accountId = resultModel.getAccountIds().toArray(new Long[0])[0];
				detailMap = resultModel.getDetail();
				// The lookup uses the business dimension map, not assistMap, so the keys must
				// equal the ledger's flex maps exactly.
				glDataValueMap = glDimValueMap.get(bizDimMap);
				if (glDataValueMap == null) {
					glValue = null;
				} else {
					//按货币币别去 ，找到总帐对应值
					glValue = glDataValueMap.get(resultModel.getCurrencyId());
				}
				if (glValue != null) {
					//根据核算维度取值
					resultModel.setAssistStr(ReconciliationUtil.getAssistDesc(baseDataNameMap, resultModel.getAssistMap()));
					storeGlAmount(glValue, detailMap, paramModel);

					// Removing the matched currency leaves only the ledger amounts with no
					// business counterpart, which buildRelayGlAmount later receives.
					glDataValueMap.remove(resultModel.getCurrencyId());

				} else {
					// Without a ledger match, every dimension maps to one shared empty set, so the
					// description shows no ledger dimension values.
					Map<String, Set<String>> assistMap = resultModel.getAssistMap();
					Map<String, Set<String>> assistMap_none = new HashMap(assistMap.size());
					Set<String> noneSet = new HashSet();
					for (String entityName : assistMap.keySet()) {
						assistMap_none.put(entityName, noneSet);
					}
					resultModel.setAssistMap(assistMap_none);
					resultModel.setAssistStr(ReconciliationUtil.getAssistDesc(baseDataNameMap, assistMap_none));
				}
				// Amounts of the PeriodStart, Init and Close types are adjusted using the
				// account's dc value.
				calcDcAmount(dcMap, accountId, detailMap, new BizDataTypeEnum[]{BizDataTypeEnum.PeriodStart,
						BizDataTypeEnum.Init, BizDataTypeEnum.Close});
				// Balances are calculated only when closing, start or init amounts are requested.
				if (paramModel.isHasClose() || paramModel.isHasStart() || paramModel.isHasInit()) {
					caclBalance(dcMap, accountId, detailMap, paramModel);
				}

				// A true value means the amounts differ; it sets status "0" with fail, otherwise
				// "1" with Pass.
				Boolean notEqual = ReconciliationAmountTypeUtil
						.amountEqualCheck(initFlag, detailMap, balanceBasis);

				resultModel.setStatus(notEqual ? "0" : "1");
				resultModel.setCode(notEqual ? ReconcilationResultEnum.fail : ReconcilationResultEnum.Pass);
				resultList.add(resultModel);
				// OnlyStatus stops at the first mismatch within this dimension group; the outer
				// loop still goes on to the remaining groups.
				if (DataTypeEnum.OnlyStatus == paramModel.getDataType() && notEqual) {
					break;
				}

			}
		}
		frmLogger.begin("buildRelayGlAmount()");
		paramModel.logWithSerialize(" glDimValueMap", glDimValueMap);
		paramModel.logWithSerialize(" resultList", resultList);
		paramModel.logWithSerialize(" baseDataNameMap", baseDataNameMap);

		// accountId is whatever the loops assigned last, or the detail's first account if neither
		// loop ran.
		buildRelayGlAmount(accountId, dcMap, glDimValueMap, paramModel, resultList, baseDataNameMap, detailModel,
				initFlag, balanceBasis);

		paramModel.logWithSerialize("resultList", resultList);
		frmLogger.end("buildRelayGlAmount()");
		return resultList;
	}

	/**
	 * 构造业务数据结构
	 */
	private Map<String, Set<String>> buildBizDataAssistAcct(BizReconPlanDetailModel detailModel, List<BizDataResult> dataList, //
															Map<Map<String, Set<String>>, Map<Long, BizResultModel>> assitActMap) {

		BizDataTypeEnum type = null;
		//业务数据主键
		BizDataKey bizDataKey = null;
		BizResultModel resultModel = null;
		//按币别分组的resultModel
		Map<Long, BizResultModel> resultModelMap = null;
		Map<String, Set<String>> assiAcctKey = null;
		Set<String> ids = null;
		//维度基础资料id集合
		Map<String, Set<String>> baseDataMap = new HashMap(12);
		for (BizDataResult data : dataList) {
			BizResultDetailModel resultDetailModel = null;
			for (Entry<BizDataKey, BigDecimal> eachData : data.getResultSum().entrySet()) {
				bizDataKey = eachData.getKey();

				//按业务数据的核算维度分组，放入业务数据集
				assiAcctKey = new HashMap(detailModel.getAssistAcctTypeList().size());
				for (String entity : detailModel.getAssistAcctTypeList()) {
					boolean isIgnore = false;
					ids = bizDataKey.getDimMasterIdDataMap().get(entity);
					if ((ids == null || ids.size() == 0) && detailModel.getIgnoreEmptyFlexs().contains(entity)) {
						isIgnore = true;
					}

					if (!isIgnore) {
						assiAcctKey.put(entity, bizDataKey.getDimMasterIdDataMap().get(entity));
					}
				}
				//过滤不需要核对的业务数据核算维度
				if (assiAcctKey.size() == 0) {
					continue;
				}
				// A new dimension key also gets a model for this row's currency, so the lookup
				// below finds it; the second block covers a new currency under an existing key.
				resultModelMap = assitActMap.get(assiAcctKey);
				if (resultModelMap == null) {
					resultModelMap = new HashMap(5);
					resultModel = new BizResultModel(detailModel);
					resultModel.setAccountIds(detailModel.getAccountIds());
					resultModel.setCurrencyId(bizDataKey.getCurrencyId());
					resultModel.addAssist(assiAcctKey);
					resultModelMap.put(bizDataKey.getCurrencyId(), resultModel);
					assitActMap.put(assiAcctKey, resultModelMap);
				}
				resultModel = resultModelMap.get(bizDataKey.getCurrencyId());
				if (resultModel == null) {
					resultModel = new BizResultModel(detailModel);
					resultModel.setAccountIds(detailModel.getAccountIds());
					resultModel.setCurrencyId(bizDataKey.getCurrencyId());
					resultModel.addAssist(assiAcctKey);
					resultModelMap.put(bizDataKey.getCurrencyId(), resultModel);
				}

				//合并业务数据的规则分录id
				if (bizDataKey.getRuleEntryIds() != null && !bizDataKey.getRuleEntryIds().isEmpty()) {
					for (Long ruleEntryId : bizDataKey.getRuleEntryIds()) {
						if (!resultModel.getRuleEntryIds().contains(ruleEntryId)) {
							resultModel.getRuleEntryIds().add(ruleEntryId);
						}
					}
				}
				// Business amounts are summed per data type; a new detail starts at zero for both
				// the business and the ledger amount.
				type = bizDataKey.getType();
				resultDetailModel = resultModel.getDetail().get(type);
				if (resultDetailModel == null) {
					resultDetailModel = new BizResultDetailModel();
					resultDetailModel.setBizAmount(BigDecimal.ZERO);
					resultDetailModel.setGlAmount(BigDecimal.ZERO);
					resultModel.getDetail().put(type, resultDetailModel);
				}
				resultDetailModel.setBizAmount(resultDetailModel.getBizAmount().add(eachData.getValue()));

				resultDetailModel.addResultDetail(bizDataKey, data.getResultDetail().get(bizDataKey));

				// The business assist map accumulates every row's full dimension map, including
				// ignored dimensions, before it is merged with the grouping key and then with
				// baseDataMap.
				resultModel.addBizAssist(bizDataKey.getDimMasterIdDataMap());
				resultModel.addResultDetailList(bizDataKey, data.getResultDetail().get(bizDataKey));
				Map<String, Set<String>> assistMap = resultModel.getAssistMap();
				Map<String, Set<String>> bizAssistMap = resultModel.getBizAssistMap();
				ReconciliationUtil.mergeBaseDataMap(assistMap, bizAssistMap);
				ReconciliationUtil.mergeBaseDataMap(bizAssistMap, baseDataMap);
			}
		}
		return baseDataMap;
	}

}
