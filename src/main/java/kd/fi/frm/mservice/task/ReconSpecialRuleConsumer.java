/*
 * Consumes queue messages that each carry one rule entry of a reconciliation task. Each message is
 * a map with taskId, JSON strings for the reconciliation, business-data, source-config and
 * plan-detail models, a set of business org ids and a reconTab integer. The first phase loads the
 * task and parses the map, dropping messages for a missing or ended task or with missing parts,
 * and sets the task to ERROR when it exists. The second phase marks the plan entry started,
 * fetches business data through BizDataService and runs ReconBizDataRuleEntryTask on this thread.
 * Every path acknowledges the message.
 */
package kd.fi.frm.mservice.task;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.bizdata.BizDataService;

public class ReconSpecialRuleConsumer implements MessageConsumer {

	private static final Log logger = LogFactory.getLog(ReconSpecialRuleConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker ack) {
		logger.info("recon task receive message {}", message);
		TaskInfo taskInfo = null;
		BizDataSourceConfig bizConfig = null;
		BizReconPlanDetailModel planDetailModel = null;

		ReconciliationParamModel reconParamModel = null;
		BizDataParam bizParam = null;
		try {
			Map<String, Object> param = (Map<String, Object>) message;
			Object taskId = param.get("taskId");
			// String.valueOf accepts an id sent as a number or a string; a null id becomes "null",
			// parseLong throws, and the catch below only acknowledges because taskInfo is still
			// null.
			taskInfo = TaskDao.getTaskInfo(Long.parseLong(String.valueOf(taskId)));
			if (taskInfo == null) {
				logger.warn("recon task[{}] not exists!", taskId);
				ack.ack(messageId);
				return;
			}

			TaskStatusEnum taskStatus = taskInfo.getTaskStatus();
			// Tasks that are FINISHED, ERROR or STOPPED are skipped, so late messages do not
			// restart work.
			if (TaskStatusEnum.FINISHED == taskStatus || TaskStatusEnum.ERROR == taskStatus || TaskStatusEnum.STOPPED == taskStatus) {
				logger.warn("recon task[{}] not running!", taskId);
				ack.ack(messageId);
				return;
			}

			reconParamModel = SerializationUtils.fromJsonString(param.get("reconParam").toString(), ReconciliationParamModel.class);

			bizParam = SerializationUtils.fromJsonString(param.get("bizParam").toString(), BizDataParam.class);

			bizConfig = SerializationUtils.fromJsonString(param.get("bizConfig").toString(), BizDataSourceConfig.class);

			String planDetailModelStr = (String) param.get("planDetailModel");
			planDetailModel = SerializationUtils.fromJsonString(planDetailModelStr, BizReconPlanDetailModel.class);
			Set<Long> bizOrgIds = (Set<Long>) param.get("bizOrgIds");
			taskInfo.setBizOrgIds(bizOrgIds);
			// bizParam is not part of this check; if it is null, setTaskInfo below throws and the
			// second catch handles it.
			if (reconParamModel == null || bizConfig == null || planDetailModel == null || bizOrgIds == null) {
				ack.ack(messageId);
				String errorMsg = ResManager.loadKDString("参数传递异常，请重新发起对账", "ReconSpecialRuleConsumer_0", "fi-frm-mservice");
				AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null, TaskStatusEnum.ERROR, null,
						new String[] { errorMsg, errorMsg + message });
				return;
			}
		} catch (Exception e) {
			logger.error("数据消费异常", e);
			if (taskInfo != null) {
				String errorMsg = ResManager.loadKDString("参数传递异常，请重新发起对账", "ReconSpecialRuleConsumer_0", "fi-frm-mservice");
				AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null, TaskStatusEnum.ERROR, null,
						new String[] { errorMsg, errorMsg });
			}
			ack.ack(messageId);
			return;
		}

		try {
			// 开始消费数据
			Map<String, Object> param = (Map<String, Object>) message;

			TaskDao.startExecutePlanEntry(taskInfo.getId(), planDetailModel.getId());

			reconParamModel.setTaskInfo(taskInfo);

			bizParam.setTaskInfo(taskInfo);
			bizParam.setSourceConfigs(Collections.singletonList(bizConfig));

			bizParam.setAcctOrgID(taskInfo.getOrgId());

			// reconTab must arrive as an Integer; any other type throws ClassCastException and
			// ends in the error branch.
			int reconTab = ((Integer) param.get("reconTab")).intValue();

			BizDataService bizDataService = new BizDataService(bizParam, reconParamModel, null, null);
			BizDataResult bizData = bizDataService.getBizData();
			ReconBizDataRuleEntryTask task = new ReconBizDataRuleEntryTask(bizData, reconParamModel, bizConfig, planDetailModel, reconTab);

			// call catches its own errors and returns false, and this result is ignored here, so
			// the catch below mainly sees failures from the earlier steps.
			task.call();
		} catch (Exception e) {
			logger.error("任务执行异常", e);
			// taskInfo and bizConfig are non-null here, because the first phase returns whenever
			// either is missing.
			TaskDao.failExecuteRuleEntry(taskInfo.getId(), bizConfig.getRuleEntryId(), bizConfig.getTaskEntryId());
			String errorTag = ThrowableHelper.toString(e);
			// Text longer than 255 characters is cut to its first 200: a 300-character trace
			// becomes 200, while a 250-character one stays whole. The full text goes along as the
			// second message.
			String errorMsg = errorTag.length() > 255 ? errorTag.substring(0, 200) : errorTag;
			AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null, TaskStatusEnum.ERROR, null,
					new String[] { errorMsg, errorTag });
		} finally {
			ack.ack(messageId);
		}
	}
}
