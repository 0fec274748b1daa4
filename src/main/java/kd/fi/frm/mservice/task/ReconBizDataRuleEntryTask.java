/*
 * Finishes one rule entry of a distributed reconciliation task. It caches this entry's summed
 * business amounts as a dataset and records the entry as done. When every rule entry of its plan
 * entry is done, it merges all cached entry results, fetches the matching ledger amounts and
 * records the outcome. A per-plan-entry distributed lock lets one finisher at a time run the
 * completion check and ledger step, and a per-task lock does the same for marking the whole task
 * finished. Any failure marks the rule entry failed and the task ERROR, and call returns false.
 */
package kd.fi.frm.mservice.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.impl.ReconService4Account;
import kd.fi.frm.mservice.impl.ReconService4AccountAssist;
import kd.fi.frm.mservice.impl.ReconService4Assist;
import kd.fi.frm.mservice.impl.ReconServiceHelper;

public class ReconBizDataRuleEntryTask implements Callable<Boolean> {

	private static final Log logger = LogFactory.getLog(ReconBizDataRuleEntryTask.class);

	private ReconciliationParamModel paramModel;
	private BizDataSourceConfig config;
	private Integer reconTab;

	private BizReconPlanDetailModel planDetailModel;

	private BizDataResult result = null;

	public ReconBizDataRuleEntryTask(BizDataResult result, ReconciliationParamModel paramModel, BizDataSourceConfig config, BizReconPlanDetailModel planDetailModel,int reconTab) {
		this.paramModel = paramModel;
		if (paramModel.isAnalyzeMode()) {
			paramModel.setAnalyzeMode();
		}
		this.config = config;
		this.reconTab = reconTab;
		this.planDetailModel = planDetailModel;
		this.result = result;
	}

	@Override
	public Boolean call() throws Exception {
		Long taskEntryId = config.getTaskEntryId();
		TaskInfo taskInfo = paramModel.getTaskInfo();
		try {
			long t1 = System.currentTimeMillis();

			// Each row holds one business-data key and its summed amount; the key is stored as a
			// Base64 string so it fits a plain string field and can be read back on another node.
			RowMeta rowMeta = new RowMeta(new Field[] { new Field("bizdatakey", DataType.StringType), new Field("amount", DataType.BigDecimalType) });
			DataSetBuilder dataSetBuilder = Algo.create("ReconBizDataRuleEntryTask").createDataSetBuilder(rowMeta);

			Map<BizDataKey, BigDecimal> resultSum = this.result.getResultSum();
			resultSum.forEach((k, v) -> {
				String bizdatakey = SerializationUtils.serializeToBase64(k);
				dataSetBuilder.append(new Object[] { bizdatakey, v });
			});
			// Caching gives the dataset an id that Algo.getCacheDataSet can load later; the id is
			// saved with the rule entry just below and read back during the merge.
			CachedDataSet cache = dataSetBuilder.build().cache(CacheHint.getDefault());

			// 分录执行完成，回调，更新状态
			TaskDao.finishExecuteRuleEntry(taskInfo.getId(), config.getRuleEntryId(), taskEntryId, cache.getCacheId());

			long t2 = System.currentTimeMillis();
			// Each tN log shows the time since the previous mark, not since the start.
			logger.info("entry task const t2 = {}", t2 - t1);

			// 再次缓存一下主单状态信息
			TaskInfo cacheInfo = AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), taskInfo.getId().toString(), null, null, null, 1, null);
			logger.info("规则分录ruleEntry{}执行完成", config.getRuleEntryId());
			// 说明 需要所有规则分录最后完成时原子更新
			DLock lock = DLock.create("fi.frm.task.entry.FINISH." + taskEntryId);
			try {
				// Waits up to 10 seconds; if the lock is not obtained, this call skips the
				// completion check and returns true.
				boolean locked = lock.tryLock(10000L);
				if (locked) {
					logger.info("获取到分录结束更新状态锁，开始处理数据, taskEntryId = {}", taskEntryId);
					// Only a finisher that finds every rule entry of this plan entry done
					// continues; others just release the lock.
					if (TaskDao.isExecutePlanEntryFinish(taskEntryId)) {

						logger.info("方案分录业务取数完成,taskId = {}, planEntryId = {}", taskInfo.getId(), planDetailModel.getId());
						// 有了中间状态 这里需要判断主单状态
						if (TaskDao.isTaskOver(taskInfo) || cacheInfo == null) {
							// The task has already ended or the status cache update returned
							// nothing, so no ledger step runs.
							return true;
						}

						// 重新获取任务缓存
						String taskCache = AppCacheHelper.getTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString());
						TaskInfo cacheTaskInfo = (TaskInfo) SerializationUtils.deSerializeFromBase64(taskCache);

						// A null cache entry is treated as cleared, and the work ends without
						// error.
						if (cacheTaskInfo == null) {
							// 清理掉了
							return true;
						}

						// 整个对账任务完成，执行总账取数与对账。
						long t3 = System.currentTimeMillis();
						logger.info("entry task const t3 = {}", t3 - t2);

						// One cached dataset id for each finished rule entry; each becomes its own
						// BizDataResult in resultList.
						Set<String> taskEntryDetailCachedIds = TaskDao.getTaskEntryDetailCachedId(taskEntryId);
						List<BizDataResult> resultList = new ArrayList<>(taskEntryDetailCachedIds.size());
						for (String cacheId : taskEntryDetailCachedIds) {
							BizDataResult cacheResult = new BizDataResult();
							CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
							List<Row> rows = cacheDataSet.getList(0, cacheDataSet.getRowCount());
							Map<BizDataKey, BigDecimal> mergeResultSum = cacheResult.getResultSum();
							for (Row row : rows) {
								String bizdatakey = row.getString("bizdatakey");
								BizDataKey key = (BizDataKey) SerializationUtils.deSerializeFromBase64(bizdatakey);
								// If a key repeats within one dataset, put keeps the last amount
								// read.
								mergeResultSum.put(key, row.getBigDecimal("amount"));
							}
							resultList.add(cacheResult);
						}

						long t4 = System.currentTimeMillis();
						logger.info("entry task const t4 = {}", t4 - t3);

						ReconciliationUtil.initFrmLoggerCache(paramModel.getFrmLogger());
						// 取当前执行的方案模型
						BizReconPlanModel planModel = ReconciliationUtil.getPlanModel(paramModel.getBookTypeId(), taskInfo.getOrgId(), taskInfo.getAppId(),
								paramModel.getPeriodId(), null);
						// With no plan for this book type, org, app and period, the call returns
						// true without fetching ledger amounts.
						if (planModel == null) {
							return true;
						}
						long t5 = System.currentTimeMillis();
						logger.info("entry task const t5 = {}", t5 - t4);
						List<BizResultModel> glAmount = null;
						// reconTab chooses the ledger service: 1 uses ReconService4Account, 2
						// ReconService4AccountAssist, 3 ReconService4Assist. For any other value,
						// glAmount stays null and is passed as null to handleReconResult.
						if (1 == reconTab.intValue()) {
							ReconService4Account reconService = new ReconService4Account(paramModel);
							Map<Long, Integer> dcMap = reconService.getDCMap(Collections.singletonList(planDetailModel));
							// 科目维度取账簿数
							glAmount = reconService.getGlAmount(planModel, taskInfo.getOrgId(), resultList, paramModel, this.planDetailModel, dcMap);

						} else if (2 == reconTab.intValue()) {

							ReconService4AccountAssist reconService = new ReconService4AccountAssist(paramModel);
							Map<Long, Integer> dcMap = reconService.getDCMap(Collections.singletonList(planDetailModel));
							// 核算维度取账簿数
							glAmount = reconService.getGlAmountAssistAcct(planModel, taskInfo.getOrgId(), resultList, paramModel, this.planDetailModel, dcMap);
						} else if (3 == reconTab.intValue()) {
							ReconService4Assist reconService = new ReconService4Assist(paramModel);
							Map<Long, Integer> dcMap = reconService.getDCMap(Collections.singletonList(planDetailModel));
							glAmount = reconService.getGlAmountAssist(planModel, taskInfo.getOrgId(), resultList, paramModel, this.planDetailModel,
									this.planDetailModel.getId(), dcMap);
						}
						logger.info("方案分录总账取数完成,taskId = {}, planEntryId = {}", taskInfo.getId(), planDetailModel.getId());

						ReconServiceHelper.handleReconResult(taskInfo.getAppId(),paramModel, taskInfo, glAmount);

						// In OnlyStatus mode a failed result marks the whole task FINISHED at
						// once. Otherwise only the code and status are written, and the task
						// status is left to the check below.
						if (paramModel.getDataType() == DataTypeEnum.OnlyStatus &&
								ReconcilationResultEnum.fail == taskInfo.getCode()) {
							AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), taskInfo.getCode(), taskInfo.getStatus(),
									TaskStatusEnum.FINISHED, null, null);
						} else {
							AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), taskInfo.getCode(), taskInfo.getStatus(), null,
									null, null);
						}
						// 更新方案分录状态
						TaskDao.finishExecutePlanEntry(taskInfo.getId(), planDetailModel.getId());

						long t6 = System.currentTimeMillis();
						logger.info("entry task const t6 = {}", t6 - t5);
						// A second lock, keyed by task id with a 5-second wait, keeps plan-entry
						// finishers from running the all-finished check and the FINISHED update at
						// the same moment.
						DLock taskFinishLock = DLock.create("fi.frm.task.FINISH." + taskInfo.getId());
						try {
							if (taskFinishLock.tryLock(5000)) {
								// Checked again under the lock because another finisher, or the
								// OnlyStatus branch above, may already have ended the task.
								if (TaskDao.isTaskOver(taskInfo)) {
									return true;
								}
								// 更新主单状态 获取锁
								if (TaskDao.isTaskAllFinish(taskInfo.getId())) {
									logger.info("分布式对账任务[{}]全部完成，更新任务状态...", taskInfo.getId());
									taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);
									taskInfo.setPercent(100);
									AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), null, null, TaskStatusEnum.FINISHED,
											null, null);
								}
							}
						} finally {
							taskFinishLock.unlock();
						}
					}
				}
			} finally {
				lock.unlock();
			}
		} catch (Throwable e) {
			logger.error("对账获取业务数据ID报错", e);
			String errorMsgTag = ThrowableHelper.toString(e);
			// The summary is cut to TaskInfo.ERROR_SUMMARY_MAX_LENGTH characters, while the full
			// text is passed as the second message.
			String errorMsg = errorMsgTag.length() > TaskInfo.ERROR_SUMMARY_MAX_LENGTH ? errorMsgTag.substring(0, TaskInfo.ERROR_SUMMARY_MAX_LENGTH) : errorMsgTag;

			TaskDao.failExecuteRuleEntry(taskInfo.getId(), config.getRuleEntryId(), taskEntryId);
			AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null,
					new String[] { errorMsg, errorMsgTag });
			return false;
		}
		return true;
	}
}
