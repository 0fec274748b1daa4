/*
 * Stores reconciliation task progress in the frm_task entity: one header, one plan row for each
 * plan detail, and one rule row for each data-source config. updateTask builds both kinds of row,
 * and in MQ mode publishes one message for each rule row. Workers then move rule rows through
 * start, finish or fail. isExecutePlanEntryFinish reports once per plan row that all of that row's
 * rule rows are finished, and finishExecutePlanEntry closes plan rows and marks non-MQ tasks
 * finished through AppCacheHelper. Each write loads the whole task, changes it and saves it while
 * holding a per-task monitor from LOCKS, so writers are serialised only within one JVM.
 */
package kd.fi.frm.common.task;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 对账任务持久化（实体 frm_task）：任务表头、方案分录执行行（planentry）、取数规则分录执行行（ruleentry）。
 */
public class TaskDao {

    private static final Log logger = LogFactory.getLog(TaskDao.class);

    public static final String ENTITY_TASK = "frm_task";
    public static final String ENTRY_PLAN = "planentry";
    public static final String ENTRY_RULE = "ruleentry";

    /** MQ：取数规则分录消息队列 */
    public static final String MQ_REGION = "fi";
    public static final String MQ_QUEUE = "kd.fi.frm.recon_rule_entry";

    /** 分录执行状态 */
    public static final String STATE_WAITING = "0";
    /**
     * A blank state counts as STATE_WAITING when plan rows are started and rule rows are looked
     * up; a rule row in STATE_FAILED is never moved to another state by updateRuleRow.
     */
    public static final String STATE_DOING = "1";
    public static final String STATE_FINISHED = "2";
    public static final String STATE_FAILED = "3";

    /** 同一任务的写操作串行（读-改-写整单保存） */
    private static final ConcurrentHashMap<Long, Object> LOCKS = new ConcurrentHashMap<>();
    /** 任务分录 id → 任务 id */
    private static final ConcurrentHashMap<Long, Long> ENTRY_TASK_INDEX = new ConcurrentHashMap<>();

    /**
     * Only static methods; no instances.
     */
    private TaskDao() {
    }

    // ---------------------------------------------------------------- 任务表头

    /**
     * 读取任务表头，不存在时返回 null
     */
    public static TaskInfo getTaskInfo(long taskId) {
        DynamicObject task = loadTask(taskId);
        if (task == null) {
            return null;
        }
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setBatchNo(task.getString("batchno"));
        info.setOrgId(ReconciliationUtil.pk(task.get("org")));
        // 组织名称随核算组织基础资料带出（结果行的 orgname 列）
        DynamicObject org = task.getDynamicObject("org");
        info.setOrgName(org == null ? null : emptyToNull(org.getString("name")));
        info.setAppId(task.getString("appid"));
        info.setTaskStatus(TaskStatusEnum.getEnum(task.getString("taskstatus")));
        info.setCode(toCode(task.getString("code")));
        info.setStatus(emptyToNull(task.getString("status")));
        info.setPercent(toInt(task.get("percent")));
        info.setTotalStep(toInt(task.get("totalstep")));
        info.setExedStep(toInt(task.get("exedstep")));
        Long planId = ReconciliationUtil.pk(task.get("plan"));
        // A plan id of 0 means no plan, which is what updateTaskReconPlan writes for null, so 0 is
        // read back as null.
        info.setPlanId(planId == null || planId == 0L ? null : planId);
        Long ruleId = ReconciliationUtil.pk(task.get("datarule"));
        // A missing data rule reads as 0, the same "no rule" value that updateTaskReconPlan
        // stores.
        info.setDataRuleId(ruleId == null ? 0L : ruleId);
        String msg = emptyToNull(task.getString("errormsg"));
        if (msg != null) {
            // saveTaskStatus writes the message itself as the detail when only one error text was
            // given, so a detail is present whenever a message is.
            info.addError(msg, emptyToNull(task.getString("errordetail")));
        }
        return info;
    }

    /**
     * 记录任务使用的对账方案与取数规则（0 表示无规则）
     */
    public static void updateTaskReconPlan(Long taskId, Long planId, long dataRuleId) {
        if (taskId == null) {
            return;
        }
        synchronized (lock(taskId)) {
            // Creates the task with WAITING status if it is not yet in the database.
            DynamicObject task = loadOrNewTask(taskId);
            task.set("plan", planId == null ? 0L : planId);
            task.set("datarule", dataRuleId);
            save(task);
        }
    }

    /**
     * 按方案分录构建任务分录、按取数规则分录构建规则执行行；MQ 模式下每个规则执行行发一条消息。
     *
     * @return 待执行的规则分录数（任务总步数）
     */
    public static int updateTask(Long taskId, Long orgId, BizReconPlanModel planModel,
                                 ReconciliationParamModel paramModel, DynamicObject dataRule) {
        // planModel.getDetail() must not be null, because it is iterated directly both here and
        // inside the lock.
        List<BizReconPlanDetailModel> details = planModel.getDetail();
        // 规则参数：方案分录 → 取数参数（每个取数配置即一个规则执行行）
        Map<Long, List<BizDataParam>> paramMap = new HashMap<>();
        int totalStep = 0;
        // The rule parameters are built before the monitor is taken, so the lock is held only
        // while the entity is read and saved.
        for (BizReconPlanDetailModel detail : details) {
            Set<Long> amountTypes = new HashSet<>();
            if (detail.getAmountTypeList() != null) {
                amountTypes.addAll(detail.getAmountTypeList());
            }
            List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(detail, dataRule, amountTypes, paramModel,
                    orgId, planModel.getReconAmountType());
            paramMap.put(detail.getId(), params);
            // Counts data-source configs, not params: detail A with params of 2 and 1 configs plus
            // detail B with none gives totalStep 3.
            totalStep += countConfigs(params);
        }
        boolean mq = paramModel.isEnableMq();
        TaskInfo taskInfo = paramModel.getTaskInfo();
        Map<Long, Long> taskEntryIds = new HashMap<>();
        synchronized (lock(taskId)) {
            DynamicObject task = loadOrNewTask(taskId);
            if (taskInfo != null) {
                task.set("batchno", taskInfo.getBatchNo());
                task.set("appid", taskInfo.getAppId());
            }
            task.set("org", orgId);
            task.set("plan", planModel.getId());
            if (dataRule != null) {
                task.set("datarule", dataRule.getLong("id"));
            }
            TaskStatusEnum status = TaskStatusEnum.getEnum(task.getString("taskstatus"));
            // A task already in a status whose isOver() is true keeps that status; any other
            // status, or none, becomes DOING.
            if (status == null || !status.isOver()) {
                task.set("taskstatus", TaskStatusEnum.DOING.getValue());
            }
            task.set("enablemq", mq);
            task.set("totalstep", totalStep);
            task.set("exedstep", 0);
            task.set("percent", 0);
            task.set("starttime", new Date());
            DynamicObjectCollection planRows = task.getDynamicObjectCollection(ENTRY_PLAN);
            // Both entries are cleared, so running a task again replaces its earlier rows instead
            // of adding to them.
            planRows.clear();
            task.getDynamicObjectCollection(ENTRY_RULE).clear();
            for (BizReconPlanDetailModel detail : details) {
                DynamicObject row = planRows.addNew();
                row.set("planentryid", detail.getId());
                boolean noRule = countConfigs(paramMap.get(detail.getId())) == 0;
                // MQ 模式下没有规则分录的方案分录无消息驱动，直接完成
                row.set("state", mq && noRule ? STATE_FINISHED : STATE_WAITING);
                row.set("aggregated", mq && noRule);
            }
            // This save has to come before the rule rows are built, because the reload below is
            // the only source of the plan rows' primary keys that rule rows and configs store as
            // taskentryid.
            save(task);
            // 重新加载取得任务分录 id
            task = loadTask(taskId);
            for (DynamicObject row : task.getDynamicObjectCollection(ENTRY_PLAN)) {
                Long entryId = ReconciliationUtil.pk(row.getPkValue());
                // Keyed by plan detail id, so the loop below can find each detail's task entry.
                taskEntryIds.put(ReconciliationUtil.pk(row.get("planentryid")), entryId);
                // Filling the index lets findTaskIdByEntry answer later lookups without a query.
                ENTRY_TASK_INDEX.put(entryId, taskId);
            }
            DynamicObjectCollection ruleRows = task.getDynamicObjectCollection(ENTRY_RULE);
            for (BizReconPlanDetailModel detail : details) {
                Long taskEntryId = taskEntryIds.get(detail.getId());
                for (BizDataParam param : paramMap.get(detail.getId())) {
                    for (BizDataSourceConfig cfg : param.getSourceConfigs()) {
                        // Set on the config object before publish serialises cfg, so each message
                        // carries its task entry id.
                        cfg.setTaskEntryId(taskEntryId);
                        DynamicObject row = ruleRows.addNew();
                        row.set("taskentryid", taskEntryId);
                        row.set("planentryid", detail.getId());
                        row.set("ruleentryid", cfg.getRuleEntryId());
                        row.set("bizobj", param.getEntityKey());
                        row.set("datatype", cfg.getType() == null ? 0 : cfg.getType().getValue());
                        row.set("state", STATE_WAITING);
                        // An empty placeholder; getTaskEntryDetailCachedId skips blank ids until
                        // finishExecuteRuleEntry stores a real one.
                        row.set("cacheid", "");
                    }
                }
            }
            save(task);
        }
        // Messages are sent only after the second save and outside the lock, so every rule row
        // already exists in the database when its message goes out.
        if (mq && totalStep > 0) {
            publish(taskId, paramModel, details, paramMap);
        }
        return totalStep;
    }

    /** 每个规则执行行一条消息，格式与 ReconSpecialRuleConsumer 读取的一致 */
    private static void publish(Long taskId, ReconciliationParamModel paramModel, List<BizReconPlanDetailModel> details,
                                Map<Long, List<BizDataParam>> paramMap) {
        // The parameter model is serialised once and the same text is placed in every message.
        String reconParam = SerializationUtils.toJsonString(paramModel);
        Set<Long> bizOrgIds = paramModel.getBizOrgIds() == null ? new HashSet<>() : new HashSet<>(paramModel.getBizOrgIds());
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(MQ_REGION, MQ_QUEUE);
        try {
            for (BizReconPlanDetailModel detail : details) {
                String planDetailJson = SerializationUtils.toJsonString(detail);
                // A null assist type is sent as tab 1.
                int reconTab = detail.getAssistType() == null ? 1 : detail.getAssistType().getValue();
                for (BizDataParam param : paramMap.get(detail.getId())) {
                    String bizParam = SerializationUtils.toJsonString(param);
                    for (BizDataSourceConfig cfg : param.getSourceConfigs()) {
                        Map<String, Object> message = new HashMap<>(8);
                        message.put("taskId", taskId);
                        message.put("reconParam", reconParam);
                        message.put("bizParam", bizParam);
                        message.put("bizConfig", SerializationUtils.toJsonString(cfg));
                        message.put("planDetailModel", planDetailJson);
                        // Each message receives its own copy of the org id set.
                        message.put("bizOrgIds", new HashSet<>(bizOrgIds));
                        message.put("reconTab", Integer.valueOf(reconTab));
                        publisher.publish(message);
                    }
                }
            }
        } finally {
            // The publisher is closed even if a publish call throws.
            publisher.close();
        }
    }

    /**
     * 缓存中的状态、编码、进度与错误写入任务表（AppCacheHelper.updateTaskStatusWithDB 调用）
     */
    public static void saveTaskStatus(Long taskId, String batchNo, TaskInfo info) {
        if (taskId == null || info == null) {
            return;
        }
        synchronized (lock(taskId)) {
            DynamicObject task = loadOrNewTask(taskId);
            // An existing batch number is kept; the argument only fills a blank one.
            if (ReconciliationUtil.isBlank(task.getString("batchno")) && batchNo != null) {
                task.set("batchno", batchNo);
            }
            if (info.getTaskStatus() != null) {
                task.set("taskstatus", info.getTaskStatus().getValue());
                if (info.getTaskStatus().isOver()) {
                    // endtime is written again every time a status whose isOver() is true is
                    // saved.
                    task.set("endtime", new Date());
                }
            }
            if (info.getCode() != null) {
                // The code is stored by enum name; toCode accepts either that name or the enum
                // index.
                task.set("code", info.getCode().name());
            }
            if (info.getStatus() != null) {
                task.set("status", info.getStatus());
            }
            // percent and exedstep are always written from info, zero included, unlike the fields
            // above that are skipped when null.
            task.set("percent", info.getPercent());
            task.set("exedstep", info.getExedStep());
            String[] error = info.getError();
            if (error != null) {
                task.set("errormsg", error[0]);
                // With a one-element error array the message is also stored as the detail.
                task.set("errordetail", error.length > 1 ? error[1] : error[0]);
            }
            save(task);
        }
    }

    // ---------------------------------------------------------------- 方案分录

    /**
     * 增加方案分录数据的执行标记（幂等）
     */
    public static void startExecutePlanEntry(Long taskId, Long planEntryId) {
        if (taskId == null || planEntryId == null) {
            return;
        }
        synchronized (lock(taskId)) {
            // Unlike updateTaskReconPlan, a missing task is not created here; the call does
            // nothing.
            DynamicObject task = loadTask(taskId);
            if (task == null) {
                return;
            }
            DynamicObject row = findPlanRow(task, planEntryId);
            if (row == null) {
                // An unknown plan entry gets a new row that is then started at once.
                row = task.getDynamicObjectCollection(ENTRY_PLAN).addNew();
                row.set("planentryid", planEntryId);
                row.set("state", STATE_WAITING);
            }
            // Only a waiting or blank row moves to DOING and is saved; a row that is already doing
            // or finished is left unchanged and nothing is saved, so repeated calls are harmless.
            if (STATE_WAITING.equals(row.getString("state")) || ReconciliationUtil.isBlank(row.getString("state"))) {
                row.set("state", STATE_DOING);
                row.set("starttime", new Date());
                save(task);
            }
        }
    }

    /**
     * 方案分录执行完成（幂等）。非 MQ 任务的方案分录全部完成时任务完成。
     */
    public static void finishExecutePlanEntry(Long taskId, Long planEntryId) {
        if (taskId == null || planEntryId == null) {
            return;
        }
        boolean allFinished;
        String batchNo;
        boolean mq;
        synchronized (lock(taskId)) {
            DynamicObject task = loadTask(taskId);
            if (task == null) {
                return;
            }
            DynamicObject row = findPlanRow(task, planEntryId);
            if (row == null) {
                return;
            }
            if (!STATE_FINISHED.equals(row.getString("state"))) {
                row.set("state", STATE_FINISHED);
                row.set("endtime", new Date());
                save(task);
            }
            // The values are copied out inside the lock so that the cache update below runs after
            // the monitor is released.
            allFinished = allPlanFinished(task);
            batchNo = task.getString("batchno");
            mq = ReconciliationUtil.toBool(task.get("enablemq"));
        }
        // Only non-MQ tasks are finished here. allPlanFinished is true for a task with no plan
        // rows, so such a task also finishes on its first call.
        if (allFinished && !mq && batchNo != null) {
            logger.info("对账任务[{}]方案分录全部执行完成", taskId);
            AppCacheHelper.updateTaskStatusWithDB(batchNo, String.valueOf(taskId), null, null,
                    TaskStatusEnum.FINISHED, null, null);
        }
    }

    /**
     * 任务分录 id（方案分录在任务中的执行行），没有时返回 null
     */
    public static Long getTaskEntryId(Long taskId, Long planEntryId) {
        if (taskId == null || planEntryId == null) {
            return null;
        }
        // Reads without the lock, so the row may change right after it is returned.
        DynamicObject task = loadTask(taskId);
        DynamicObject row = task == null ? null : findPlanRow(task, planEntryId);
        return row == null ? null : ReconciliationUtil.pk(row.getPkValue());
    }

    /**
     * 任务下还有未完成的方案分录
     */
    public static boolean hasUnfinishedPlanEntry(Long taskId) {
        if (taskId == null) {
            return false;
        }
        DynamicObject task = loadTask(taskId);
        // A missing task counts as having nothing unfinished.
        return task != null && !allPlanFinished(task);
    }

    /**
     * 任务的全部方案分录都已完成
     */
    public static boolean isTaskAllFinish(Long taskId) {
        DynamicObject task = taskId == null ? null : loadTask(taskId);
        // A task with no plan rows counts as all finished.
        return task != null && allPlanFinished(task);
    }

    // ---------------------------------------------------------------- 规则分录

    public static void startExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId) {
        updateRuleRow(taskId, ruleEntryId, taskEntryId, STATE_DOING, null);
    }

    public static void finishExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId, String cacheId) {
        updateRuleRow(taskId, ruleEntryId, taskEntryId, STATE_FINISHED, cacheId);
    }

    public static void failExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId) {
        updateRuleRow(taskId, ruleEntryId, taskEntryId, STATE_FAILED, null);
    }

    private static void updateRuleRow(Long taskId, Long ruleEntryId, Long taskEntryId, String state, String cacheId) {
        if (taskId == null || ruleEntryId == null) {
            return;
        }
        synchronized (lock(taskId)) {
            DynamicObject task = loadTask(taskId);
            if (task == null) {
                return;
            }
            // No matching row, or a missing task, ends the call silently with nothing saved.
            DynamicObject row = findRuleRow(task, ruleEntryId, taskEntryId, state);
            if (row == null) {
                return;
            }
            String old = row.getString("state");
            // 已失败的分录不再改为完成
            if (STATE_FAILED.equals(old) && !STATE_FAILED.equals(state)) {
                return;
            }
            row.set("state", state);
            // Moving to DOING stamps starttime; moving to finished or failed stamps endtime.
            if (STATE_DOING.equals(state)) {
                row.set("starttime", new Date());
            } else {
                row.set("endtime", new Date());
            }
            // A null cacheId keeps the cache id already on the row.
            if (cacheId != null) {
                row.set("cacheid", cacheId);
            }
            save(task);
        }
    }

    /**
     * 任务分录下的规则分录全部完成（无失败）。每个任务分录只返回一次 true，避免重复汇总。
     */
    public static boolean isExecutePlanEntryFinish(Long taskEntryId) {
        // Resolved through the index or a query, because callers pass only the task entry id.
        Long taskId = findTaskIdByEntry(taskEntryId);
        if (taskId == null) {
            return false;
        }
        synchronized (lock(taskId)) {
            DynamicObject task = loadTask(taskId);
            if (task == null) {
                return false;
            }
            // Any rule row of this entry that is waiting, doing or failed returns false, so an
            // entry with a failed rule row is never reported.
            for (DynamicObject rule : task.getDynamicObjectCollection(ENTRY_RULE)) {
                if (taskEntryId.equals(ReconciliationUtil.pk(rule.get("taskentryid")))
                        && !STATE_FINISHED.equals(rule.getString("state"))) {
                    return false;
                }
            }
            DynamicObject planRow = null;
            for (DynamicObject row : task.getDynamicObjectCollection(ENTRY_PLAN)) {
                if (taskEntryId.equals(ReconciliationUtil.pk(row.getPkValue()))) {
                    planRow = row;
                    break;
                }
            }
            // The aggregated flag is set and saved under the lock, so only the first caller gets
            // true. Example: two finished rule rows give true on the first call and false on every
            // later call.
            if (planRow == null || ReconciliationUtil.toBool(planRow.get("aggregated"))) {
                return false;
            }
            planRow.set("aggregated", true);
            save(task);
            return true;
        }
    }

    /**
     * 任务分录下各规则分录的取数结果缓存 id（不含空占位）
     */
    public static Set<String> getTaskEntryDetailCachedId(Long taskEntryId) {
        // Linked set: duplicate ids are removed and the first-seen row order is kept.
        Set<String> ids = new LinkedHashSet<>();
        Long taskId = findTaskIdByEntry(taskEntryId);
        // Read without the lock.
        DynamicObject task = taskId == null ? null : loadTask(taskId);
        if (task == null) {
            return ids;
        }
        for (DynamicObject rule : task.getDynamicObjectCollection(ENTRY_RULE)) {
            if (taskEntryId.equals(ReconciliationUtil.pk(rule.get("taskentryid")))) {
                String cacheId = rule.getString("cacheid");
                if (!ReconciliationUtil.isBlank(cacheId)) {
                    // Ids are trimmed before they are added, so ids that differ only in
                    // surrounding spaces count once.
                    ids.add(cacheId.trim());
                }
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- 任务状态

    /**
     * 任务是否已结束（完成、异常、终止）：以任务缓存和任务表为准，空任务返回 false
     */
    public static boolean isTaskOver(TaskInfo taskInfo) {
        if (taskInfo == null || taskInfo.getId() == null) {
            return false;
        }
        // A cached status whose isOver() is true settles the answer; otherwise the stored status
        // is read from the database.
        TaskInfo cached = AppCacheHelper.getCachedTaskInfo(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()));
        if (cached != null && cached.getTaskStatus() != null && cached.getTaskStatus().isOver()) {
            return true;
        }
        DynamicObject task = loadTask(taskInfo.getId());
        if (task != null) {
            TaskStatusEnum status = TaskStatusEnum.getEnum(task.getString("taskstatus"));
            return status != null && status.isOver();
        }
        return false;
    }

    // ---------------------------------------------------------------- 内部

    private static DynamicObject loadTask(Long taskId) {
        if (taskId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(taskId, ENTITY_TASK);
    }

    private static DynamicObject loadOrNewTask(Long taskId) {
        DynamicObject task = loadTask(taskId);
        if (task == null) {
            task = BusinessDataServiceHelper.newDynamicObject(ENTITY_TASK);
            // The new entity uses the caller's id, so every later load by that id finds the same
            // task.
            task.set("id", taskId);
            task.set("taskstatus", TaskStatusEnum.WAITING.getValue());
            task.set("createtime", new Date());
        }
        return task;
    }

    private static void save(DynamicObject task) {
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    private static DynamicObject findPlanRow(DynamicObject task, Long planEntryId) {
        for (DynamicObject row : task.getDynamicObjectCollection(ENTRY_PLAN)) {
            if (planEntryId.equals(ReconciliationUtil.pk(row.get("planentryid")))) {
                return row;
            }
        }
        return null;
    }

    /** 按（规则分录, 任务分录）定位；任务分录为空时取该规则分录第一条未到目标状态的行 */
    private static DynamicObject findRuleRow(DynamicObject task, Long ruleEntryId, Long taskEntryId, String state) {
        DynamicObject first = null;
        for (DynamicObject row : task.getDynamicObjectCollection(ENTRY_RULE)) {
            if (!ruleEntryId.equals(ReconciliationUtil.pk(row.get("ruleentryid")))) {
                continue;
            }
            // With a task entry id only an exact (rule entry, task entry) pair matches; if none
            // does the method returns null.
            if (taskEntryId != null) {
                if (taskEntryId.equals(ReconciliationUtil.pk(row.get("taskentryid")))) {
                    return row;
                }
                continue;
            }
            String rowState = row.getString("state");
            // Finish or fail picks the first row that is not yet finished or failed; DOING picks
            // the first waiting or blank row. Example: rows doing and waiting, target DOING, picks
            // the waiting row; if every row is already finished, the first matching row is
            // returned and is rewritten.
            if (STATE_FINISHED.equals(state) || STATE_FAILED.equals(state)
                    ? !STATE_FINISHED.equals(rowState) && !STATE_FAILED.equals(rowState)
                    : STATE_WAITING.equals(rowState) || ReconciliationUtil.isBlank(rowState)) {
                return row;
            }
            if (first == null) {
                first = row;
            }
        }
        return taskEntryId == null ? first : null;
    }

    private static boolean allPlanFinished(DynamicObject task) {
        for (DynamicObject row : task.getDynamicObjectCollection(ENTRY_PLAN)) {
            if (!STATE_FINISHED.equals(row.getString("state"))) {
                return false;
            }
        }
        return true;
    }

    private static Long findTaskIdByEntry(Long taskEntryId) {
        if (taskEntryId == null) {
            return null;
        }
        Long taskId = ENTRY_TASK_INDEX.get(taskEntryId);
        if (taskId != null) {
            return taskId;
        }
        // Falls back to querying tasks by plan-entry id, and caches the hit so the next call skips
        // the query.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_TASK, "id",
                new QFilter[]{new QFilter(ENTRY_PLAN + ".id", "=", taskEntryId)});
        for (DynamicObject row : rows) {
            taskId = ReconciliationUtil.pk(row.get("id"));
            if (taskId != null) {
                ENTRY_TASK_INDEX.put(taskEntryId, taskId);
                return taskId;
            }
        }
        return null;
    }

    private static int countConfigs(List<BizDataParam> params) {
        int count = 0;
        if (params != null) {
            for (BizDataParam param : params) {
                // Each param must have a non-null config list; a null params list counts as 0.
                count += param.getSourceConfigs().size();
            }
        }
        return count;
    }

    private static Object lock(Long taskId) {
        // computeIfAbsent makes every thread receive the same monitor for one task id; entries are
        // never removed.
        return LOCKS.computeIfAbsent(taskId, k -> new Object());
    }

    private static int toInt(Object value) {
        // Reuses pk for numeric conversion; null becomes 0.
        Long l = ReconciliationUtil.pk(value);
        return l == null ? 0 : l.intValue();
    }

    private static ReconcilationResultEnum toCode(String name) {
        if (ReconciliationUtil.isBlank(name)) {
            return null;
        }
        for (ReconcilationResultEnum e : ReconcilationResultEnum.values()) {
            // Matches the enum name ignoring case, or the enum index written as text, after
            // trimming.
            if (e.name().equalsIgnoreCase(name.trim()) || String.valueOf(e.getIndex()).equals(name.trim())) {
                return e;
            }
        }
        return null;
    }

    private static String emptyToNull(String s) {
        return ReconciliationUtil.isBlank(s) ? null : s;
    }
}
