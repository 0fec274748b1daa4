/*
 * Runs one reconciliation task for a single organization and application. It first fills lookup
 * maps of app numbers and org names. It then resolves the account book and base currency, checks
 * the account book with FRM, loads the plan and data rule, and validates the rule's amount
 * formulas. Finally it hands the plan to three services in a fixed order: account, account plus
 * assist, then assist. The shared ReconciliationParamModel is changed here (period, currency,
 * business org ids, data-type flags, MQ switch) before those services read it. Each early exit
 * sets code, status and percent on the TaskInfo, then records the result and updates the task
 * cache.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.bizdata.BizResultModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.RecAccountBookResult;
import kd.fi.frm.common.util.RecAccountBookUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.SystemParamHelper;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.IReconciliationService;

/**
 * ENTRY_ENTITY, used unqualified below, is inherited from one of the implemented interfaces; each
 * instance keeps per-task state in appMap, orgNameMap and the shared paramModel.
 */
public class AbstractReconciliationService implements IReconciliationService, ReconciliationFormConstant {
    private static final Log logger = LogFactory.getLog(AbstractReconciliationService.class);

    /**
     * The pool size comes from a system property with a default of 4; a non-numeric value makes
     * Integer.parseInt throw while the class is being initialized.
     */
    private static final Integer MAX_POOL_SIZE =
        Integer.parseInt(System.getProperty("prop.fi.ai.recon.bizdata.maxpoolsize", "4"));
    private static final String SUB_THREAD_GROUP_NAME = "fi-ai-reconciliation-subbiz";
    private static final String SUB_THREAD_GROUP_ONLYSTATUS_NAME = "fi-ai-reconciliation-subbiz-onlystatus";
    /**
     * Timeout in seconds (2 * 60 * 60 = 7200). It is static, so every constructor call overwrites
     * the value seen by all instances.
     */
    private static Integer MAX_THREDTOMEOUT = 2 * 60 * 60;
    /**
     * Both pools are static fixed-size pools of MAX_POOL_SIZE threads, created once when the class
     * loads and told apart by their group names.
     */
    public static final ThreadPool SUB_BIZ_THREAD_POOL =
        ThreadPools.newFixedThreadPool(SUB_THREAD_GROUP_NAME, MAX_POOL_SIZE);
    public static final ThreadPool SUB_BIZ_ONLYSTATUS_THREAD_POOL =
        ThreadPools.newFixedThreadPool(SUB_THREAD_GROUP_ONLYSTATUS_NAME, MAX_POOL_SIZE);
    private final int type;
    /**
     * Maps app id, as a string, to app number; it is filled by prepare and read for the FRM
     * account book check and the enablebiz parameter lookup.
     */
    private final Map<String, String> appMap = new HashMap<>();
    private final ReconciliationParamModel paramModel;
    /**
     * Maps org id to org name; filled by prepare and used only to label the task.
     */
    private final Map<Long, String> orgNameMap = new HashMap<>();
    private FrmLogger frmLogger;

    // 线程超时时间取系统参数，最小为 7200 秒
    public AbstractReconciliationService(int type, ReconciliationParamModel paramModel) {
        this.paramModel = paramModel;
        if (paramModel.isAnalyzeMode()) {
            paramModel.setAnalyzeMode();
        }
        this.frmLogger = paramModel.getFrmLogger();
        // The logger cache is initialized with the model's logger before any query runs, so later
        // utility calls can log against it.
        ReconciliationUtil.initFrmLoggerCache(paramModel.getFrmLogger());
        this.type = type;
        // Math.max keeps the value at 7200 or above: a property of 3600 gives 7200, and 10800
        // stays 10800. A non-numeric property throws NumberFormatException out of the constructor.
        AbstractReconciliationService
            .setMAX_THREDTOMEOUT(Math.max(7200, Integer.parseInt(System.getProperty("prop.fi.ai.thread.timeoutsecs", Integer.toString(7200)))));
    }

    @Override
    public void execute() {
        // The try-with-resources closes the trace span even on failure. Catching Throwable means
        // errors from prepare or innerExecute are logged and put in the task error cache instead
        // of reaching the caller.
        try (TraceSpan span = Tracer.create("ReconService", "execute")) {
            prepare();
            innerExecute();
        } catch (Throwable e) {
            logger.error("对账报错：" + ThrowableHelper.toString(e));
            // 主线程异常时写入任务错误缓存
            ReconServiceHelper.setTaskErrorCache(this.paramModel, e);
        }
    }

    /**
     * Loads the lookup maps that innerExecute needs, so it has to run first; without it appMap and
     * orgNameMap stay empty.
     */
    private void prepare() {
        String selectFields = "id,number";
        // An "in" filter over all app ids in the model loads every app number with a single query.
        QFilter idFilter = new QFilter("id", "in", paramModel.getAppIds());
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", selectFields, new QFilter[] {idFilter}, null);
        for (DynamicObject app : apps) {
            // Keys are stored as strings because taskInfo.getAppId() returns a String and is used
            // directly as the lookup key.
            appMap.put(app.getString("id"), app.getString("number"));
        }
        // 获取企业名称
        DataSet dataSet = QueryServiceHelper.queryDataSet("bos_org", "bos_org", "id,name",
            new QFilter[] {new QFilter("id", "in", paramModel.getOrgIds())}, null);
        // Reads org names row by row from a DataSet over the model's org ids.
        Iterator<Row> childIte = dataSet.iterator();
        Row row = null;
        while (childIte.hasNext()) {
            row = childIte.next();
            orgNameMap.put(row.getLong("id"), row.getString("name"));
        }
        // Closing the DataSet releases its underlying result.
        dataSet.close();
    }

    /**
     * Works through the checks in order. Any failed check finishes the task with a specific result
     * code; only a fully valid plan reaches the three reconciliation services.
     */
    private void innerExecute() {
        Tracer.addTag("begin.execute", "execute", true);
        // 任务信息
        TaskInfo taskInfo = paramModel.getTaskInfo();
        Long orgId = taskInfo.getOrgId();
        // The name is null when the task's org is not among the model's org ids.
        taskInfo.setOrgName(orgNameMap.get(orgId));
        String appId = taskInfo.getAppId();
        // Passed empty to the result-recording calls below, so those calls record task state
        // without detail rows.
        List<BizResultModel> reconResult = new ArrayList<>(6);
        DynamicObject acctBook = null;
        // Init mode needs an enabled account book of the given book type that has finished
        // initialization; it supplies the start period and base currency.
        if (paramModel.isInit()) {
            QFilter idFilter = new QFilter("org", "=", orgId);
            QFilter statusFilter = new QFilter("enable", "=", true);
            QFilter endInitFilter = new QFilter("isendinit", "=", true);
            QFilter bookstypeFilter = new QFilter("bookstype", "=", paramModel.getBookTypeId());
            String acctorgSelectFields = "startperiod,basecurrency";
            acctBook = QueryServiceHelper.queryOne("gl_accountbook", acctorgSelectFields,
                new QFilter[] {idFilter, statusFilter, endInitFilter, bookstypeFilter});
            // This return sits before the try block, so the finally tracing below does not run for
            // it.
            if (acctBook == null) {
                taskInfo.setPercent(100);
                taskInfo.setCode(ReconcilationResultEnum.noInit);
                taskInfo.addError(ReconcilationResultEnum.noInit.getName());
                taskInfo.setStatus("3");
                taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);
                // 没有已结束初始化的账簿，记录结果
                ReconServiceHelper.handleReconResult(appId, paramModel, taskInfo, reconResult);
                // 更新任务缓存
                AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), taskInfo.getId().toString(), taskInfo.getCode(),
                    taskInfo.getStatus(), TaskStatusEnum.FINISHED, null, taskInfo.getError());
                return;
            }
            // The condition reduces to !isApi || periodId == null. Non-API runs always take the
            // book's start period; an API run with period 5 supplied keeps 5, and one with no
            // period gets the start period.
            if (!paramModel.isApi() || (paramModel.isApi() && paramModel.getPeriodId() == null)) {
                paramModel.setPeriodId(acctBook.getLong("startperiod"));
            }
            paramModel.setCurrency(acctBook.getLong("basecurrency"));
        }

        // acctBook is non-null here only after the init-mode lookup. Otherwise an enabled book,
        // with no init filter, is looked up just for its base currency; if none is found, the
        // currency is left as it was.
        if (acctBook == null) {
            QFilter idFilter = new QFilter("org", "=", orgId);
            QFilter statusFilter = new QFilter("enable", "=", true);
            QFilter bookstypeFilter = new QFilter("bookstype", "=", paramModel.getBookTypeId());
            String acctorgSelectFields = "basecurrency";
            acctBook = QueryServiceHelper.queryOne("gl_accountbook", acctorgSelectFields,
                new QFilter[] {idFilter, statusFilter, bookstypeFilter});
            if (acctBook != null) {
                paramModel.setCurrency(acctBook.getLong("basecurrency"));
            }
        } else {
            paramModel.setCurrency(acctBook.getLong("basecurrency"));
        }
        // Total progress budget that is later split evenly across plan detail lines.
        final int appStep = 100;

        try {
            // The FRM check uses the app number from appMap. A non-null code means the account
            // book check failed, and that code's name becomes the error text.
            RecAccountBookResult accountBookResultFromFrm = RecAccountBookUtil.getAccountBookResultFromFRM(appMap.get(appId), orgId, paramModel.getBookTypeId(), paramModel.isApi());
            if (accountBookResultFromFrm.getCode() != null) {
                taskInfo.setPercent(100);
                taskInfo.setCode(accountBookResultFromFrm.getCode());
                taskInfo.addError(accountBookResultFromFrm.getCode().getName());
                taskInfo.setStatus("3");
                // 更新任务
                ReconServiceHelper.handleReconResult(appId, paramModel, taskInfo, reconResult);
                // 更新任务缓存
                AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                    taskInfo.getCode(), taskInfo.getStatus(), TaskStatusEnum.FINISHED, null, taskInfo.getError());
                return;
            } else {
                // Business org ids from the FRM result are copied to both the model and the task
                // so that later steps and the recorded task agree.
                paramModel.setBizOrgIds(accountBookResultFromFrm.getBizIds());
                taskInfo.setBizOrgIds(accountBookResultFromFrm.getBizIds());
            }

            // 获取执行方案
            Tracer.addTag("build.plan", "orgId:" + orgId + ",appId:" + appId, true);
            logger.info("build.plan:orgId:" + orgId + ",appId:" + appId);
            // The plan is resolved by book type, org, app and the period settled above.
            BizReconPlanModel planModel =
                ReconciliationUtil.getPlanModel(paramModel.getBookTypeId(), orgId, appId, paramModel.getPeriodId(), null);
            if (planModel == null) {
                taskInfo.setPercent(100);
                // For an API call that does not ask for the original result, a missing plan counts
                // as Pass with status "1". Every other caller gets noExecPlan with status "3".
                if (paramModel.isApi() && paramModel.isOriResult() == false) {
                    taskInfo.setCode(ReconcilationResultEnum.Pass);
                    taskInfo.setStatus("1");
                } else {
                    taskInfo.setCode(ReconcilationResultEnum.noExecPlan);
                    taskInfo.addError(ReconcilationResultEnum.noExecPlan.getName());
                    taskInfo.setStatus("3");
                }
                // 无方案不记录对账明细
                ReconServiceHelper.handleReconResult(appId, paramModel, taskInfo, reconResult);
                // 更新任务缓存
                AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), taskInfo.getId().toString(), taskInfo.getCode(),
                    taskInfo.getStatus(), TaskStatusEnum.FINISHED, null, taskInfo.getError());

                return;
            }

            taskInfo.setPlanId(planModel.getId());
            taskInfo.setReconAmountType(planModel.getReconAmountType().getValue());
            taskInfo.setBalanceBasis(planModel.getBalanceBasis().getValue());

            // 非初始化和关帐判断的api接口只执行平账
            if (paramModel.isApi() && paramModel.isOriResult() == false && paramModel.isInit() == false && planModel.isCloseParam() == false) {
                taskInfo.setCode(ReconcilationResultEnum.Pass);
                taskInfo.setStatus("1");
                // 更新任务缓存
                AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), taskInfo.getId().toString(), taskInfo.getCode(),
                    taskInfo.getStatus(), TaskStatusEnum.FINISHED, null, taskInfo.getError());
                return;
            }

            // 明细查看，只处理相应明细信息
            if (paramModel.isExportDetail()) {
                // Only the detail whose id equals the requested one is kept. If none matches, the
                // list becomes empty and the task later ends as Pass at the empty-detail check.
                long exportDetailPlanDetailId = paramModel.getPlanDetailId();
                //保留指定方案去执行
                List<BizReconPlanDetailModel> list = planModel.getDetail();
                list = list.stream().filter(v -> v.getId() == exportDetailPlanDetailId).collect(Collectors.toList());
                planModel.setDetail(list);
            }
            // 数据分析
            if (paramModel.isAnalyzeMode()) {
                //保留指定方案去执行
                List<BizReconPlanDetailModel> details = planModel.getDetail();
                List<BizReconPlanDetailModel> selectedDetails = new ArrayList<>();
                for (BizReconPlanDetailModel detail : details) {
                    if (detail.getId().equals(paramModel.getPlanDetailId())) {
                        selectedDetails.add(detail);
                        break;
                    }
                }
                details.clear();
                details.addAll(selectedDetails);
            }
            // 获取对账规则
            Tracer.addTag("build.rule", "orgId:" + orgId + ",appId:" + appId, true);
            logger.info("build.rule:orgId:" + orgId + ",appId:" + appId);
            // The rule is looked up by the plan's rule id and amount type.
            DynamicObject dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());
            // The plan and rule ids are written to the task before the null check, with 0 standing
            // in for a missing rule, so the task row references the plan even when the rule is
            // missing.
            TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(), dataRule == null ? 0L : dataRule.getLong("id"));
            if (dataRule == null) {
                taskInfo.setPercent(100);
                taskInfo.setCode(ReconcilationResultEnum.noExecRule);
                taskInfo.addError(ReconcilationResultEnum.noExecRule.getName());
                taskInfo.setStatus("3");
                // 没有对账规则，记录错误
                ReconServiceHelper.handleReconResult(appId, paramModel, taskInfo, reconResult);
                // 更新任务缓存
                AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), taskInfo.getId().toString(), taskInfo.getCode(),
                    taskInfo.getStatus(), TaskStatusEnum.FINISHED, null, taskInfo.getError());
                return;
            }
            // 取数规则校验
            String error = "";
            DynamicObjectCollection dataRuleEntryEntity = dataRule.getDynamicObjectCollection(ENTRY_ENTITY);
            for (DynamicObject dynamicObject : dataRuleEntryEntity) {

                if (StringUtils.isEmpty(dynamicObject.getString("amount_tag"))) {
                    final String bizObj = dynamicObject.getDynamicObject("bizobj").getString("name");
                    final String dataType = BizDataTypeEnum.getEnum(dynamicObject.getInt("datatype")).getName();
                    error = String.format(ResManager.loadKDString("业务对象为[%1$s]，取值类型为[%2$s]的取数规则的金额取值公式不正确，请重新填写",
                        "AbstractReconciliationService_1", "fi-frm-mservice"), bizObj, dataType);
                    break;
                }

            }
            if (StringUtils.isNotEmpty(error)) {
                taskInfo.setPercent(100);
                taskInfo.setCode(ReconcilationResultEnum.error);
                taskInfo.addError(error);
                taskInfo.setStatus("3");
                // 取数规则不正确，记录错误
                ReconServiceHelper.handleReconResult(appId, paramModel, taskInfo, reconResult);
                // 更新任务缓存
                AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), taskInfo.getId().toString(), taskInfo.getCode(),
                    taskInfo.getStatus(), TaskStatusEnum.FINISHED, null, taskInfo.getError());
                return;
            }
            taskInfo.setDataRuleId(dataRule.getLong("id"));
            // 获取对账规则列
            DynamicObjectCollection cols = dataRule.getDynamicObjectCollection(ENTRY_ENTITY);

            // In analyze mode with selected rule ids, entries whose primary key is not selected
            // are removed from cols; the flags below are computed from what is left.
            if (paramModel.isAnalyzeMode() && !paramModel.getAnalyzeRuleIds().isEmpty()) {
                cols.removeIf(v -> {
                    return !paramModel.getAnalyzeRuleIds().contains(v.getPkValue());
                });
            }

            // Each entry's datatype is matched against the five data types in an else-if chain, so
            // an entry sets at most one flag and unmatched types set none. A rule with Init and
            // Debit entries ends with only hasInit and hasDebit true.
            boolean hasInit = Boolean.FALSE;
            boolean hasStart = Boolean.FALSE;
            boolean hasClose = Boolean.FALSE;
            boolean hasDebit = Boolean.FALSE;
            boolean hasCredit = Boolean.FALSE;
            for (DynamicObject entry : cols) {
                if (BizDataTypeEnum.Init.getValue() == entry.getInt("datatype")) {
                    hasInit = Boolean.TRUE;
                } else if (BizDataTypeEnum.PeriodStart.getValue() == entry.getInt("datatype")) {
                    hasStart = Boolean.TRUE;
                } else if (BizDataTypeEnum.Close.getValue() == entry.getInt("datatype")) {
                    hasClose = Boolean.TRUE;
                } else if (BizDataTypeEnum.Debit.getValue() == entry.getInt("datatype")) {
                    hasDebit = Boolean.TRUE;
                } else if (BizDataTypeEnum.Credit.getValue() == entry.getInt("datatype")) {
                    hasCredit = Boolean.TRUE;
                }
            }
            paramModel.setHasInit(hasInit);
            paramModel.setHasStart(hasStart);
            paramModel.setHasClose(hasClose);
            paramModel.setHasDebit(hasDebit);
            paramModel.setHasCredit(hasCredit);
            // Local currency is always switched on here, whatever the rule's entries say.
            paramModel.setLocalCurrency(true);

            // A plan with no detail lines, including one emptied by the export or analyze
            // filtering above, finishes at once as Pass with status "1".
            if (planModel.getDetail().size() == 0) {
                logger.info("方案分录配置行为空，结束任务-对平状态");
                taskInfo.setPercent(100);
                taskInfo.setStatus("1");
                taskInfo.setCode(ReconcilationResultEnum.Pass);
                // 更新任务
                ReconServiceHelper.handleReconResult(appId, paramModel, "AbstractReconciliationService.innerExecute()", 1,
                    1, reconResult, taskInfo);
                // 更新任务缓存
                AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), taskInfo.getId().toString(), taskInfo.getCode(),
                    taskInfo.getStatus(), TaskStatusEnum.FINISHED, null, taskInfo.getError());

                return;
            } else {
                // Status "2" is recorded before the long-running phases, so the result records
                // show the task as in progress.
                taskInfo.setStatus("2");

                // 初始更新执行中的对账明细
                ReconServiceHelper.handleReconResult(appId, paramModel, "AbstractReconciliationService.innerExecute()", 1,
                    1, reconResult, taskInfo);
            }

            // Splits the 100-point budget evenly and rounds down: 3 details give 33 each, 7 give
            // 14, and more than 100 give 0. The check above guarantees the divisor is not zero.
            final int acctStep = (int)Math.floor(appStep * 1.0 / planModel.getDetail().size());
            // 检查任务是否已结束
            boolean taskOver = TaskDao.isTaskOver(taskInfo);
            if (taskOver) {
                logger.info("任务已结束不再执行后续业务");
                return;
            }
            // MQ mode is on when the org's enablebiz parameter lists the plan's app number.
            boolean enablemq = SystemParamHelper.getMultiParam("enablebiz", orgId).contains(appMap.get(planModel.getAppId()));
            paramModel.setEnableMq(enablemq);
            // Builds the task's entries from the plan and rule and returns how many must run;
            // progress and code are then reset so the task starts at 0 with Pass.
            final int totalStep = TaskDao.updateTask(taskInfo.getId(), orgId, planModel, paramModel, dataRule);
            logger.info("任务分录构建完成, 待执行数={}", totalStep);
            taskInfo.setTotalStep(totalStep);
            taskInfo.setExedStep(0);
            taskInfo.setPercent(0);
            taskInfo.setCode(ReconcilationResultEnum.Pass);
            // 对账任务数据基础数据更新到缓存
            AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString(),
                SerializationUtils.serializeToBase64(taskInfo));

            // In MQ mode this method returns here without running the three services below.
            if (enablemq) {
                // 仅凭证单据场景，单据明细表未生成任务，直接处理平账状态
                if (totalStep == 0) {
                    handleOnlyGlData(taskInfo, planModel);
                }
                return;
            }

            Tracer.addTag("beginExec.account", "orgId:" + orgId + ",appId:" + appId, true);
            logger.info("beginExec.account:orgId:" + orgId + ",appId:" + appId);
            frmLogger.begin("===== ReconService4Account  =====");
            // The three services run in a fixed order (account, account plus assist, assist). Each
            // shares paramModel, planModel, dataRule, acctStep and taskInfo, and the task is
            // checked for an end between them.
            new ReconService4Account(paramModel).execute(planModel, orgId, appId, dataRule, acctStep, taskInfo);
            // Logs the cost of the span that is current at this point.
            logger.info("beginExec.account:finish:" + Tracer.getCurrentSpan().getCost());
            frmLogger.end("===== ReconService4Account  =====");
            // 检查任务是否已结束
            taskOver = TaskDao.isTaskOver(taskInfo);
            if (taskOver) {
                return;
            }

            Tracer.addTag("beginExec.acctAssist", "orgId:" + orgId + ",appId:" + appId, true);
            logger.info("beginExec.acctAssist:orgId:" + orgId + ",appId:" + appId);
            frmLogger.begin("===== ReconService4AccountAssist  =====");
            new ReconService4AccountAssist(paramModel).execute(planModel, orgId, appId, dataRule, acctStep, taskInfo);
            logger.info("beginExec.acctAssist:finish:" + Tracer.getCurrentSpan().getCost());
            frmLogger.end("===== ReconService4AccountAssist  =====");
            // 检查任务是否已结束
            taskOver = TaskDao.isTaskOver(taskInfo);
            if (taskOver) {
                return;
            }

            Tracer.addTag("beginExec.assist", "orgId:" + orgId + ",appId:" + appId, true);
            logger.info("beginExec.assist:orgId:" + orgId + ",appId:" + appId);
            frmLogger.begin("===== ReconService4Assist  =====");
            new ReconService4Assist(paramModel).execute(planModel, orgId, appId, dataRule, acctStep, taskInfo);
            logger.info("beginExec.assist:finish:" + Tracer.getCurrentSpan().getCost());
            frmLogger.end("===== ReconService4Assist  =====");

        } catch (Throwable e) {
            logger.error("对账报错:应用Id:" + appId + ",错误信息:" + ThrowableHelper.toString(e));
            taskInfo.setCode(ReconcilationResultEnum.error);
            taskInfo.addError(e.getMessage(), ThrowableHelper.toString(e));
            taskInfo.setStatus("3");
            taskInfo.setPercent(100);
            taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
            String errorMsg = ThrowableHelper.toString(e);
            // Element 0 holds the error text cut to ERROR_SUMMARY_MAX_LENGTH characters and
            // element 1 the full text; text 20 characters over the limit keeps only its first
            // ERROR_SUMMARY_MAX_LENGTH characters in element 0.
            String[] errorInfo = new String[] {errorMsg.length() > TaskInfo.ERROR_SUMMARY_MAX_LENGTH ? errorMsg.substring(0, TaskInfo.ERROR_SUMMARY_MAX_LENGTH) : errorMsg, errorMsg};
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), taskInfo.getCode(),
                "3", TaskStatusEnum.ERROR, null, errorInfo);
            return;
        } finally {
            Tracer.addTag("finishExec", "orgId:" + orgId + ",appId:" + appId, true);
            logger.info("finishExec:finish:" + Tracer.getCurrentSpan().getCost());
        }

    }

    /**
     * 仅有凭证数据的场景：直接取总账金额计算平账结果，并更新任务状态
     */
    private void handleOnlyGlData(TaskInfo taskInfo, BizReconPlanModel planModel) {

        // Collects general-ledger results for all three detail kinds; the matching service builds
        // the results for each detail.
        List<BizResultModel> resultList = new ArrayList<>(100);

        List<BizReconPlanDetailModel> acctDetails = ReconciliationUtil.getDetailModel(planModel, AssistTypeEnum.Acct);
        if (acctDetails.size() > 0) {

            ReconService4Account reconService = new ReconService4Account(paramModel);

            acctDetails.forEach(planDetailModel -> {

                // Each detail gets its own debit/credit map, built from a one-element list, before
                // its GL amounts are fetched.
                Map<Long, Integer> dcMap = reconService.getDCMap(Collections.singletonList(planDetailModel));

                // An empty list is passed where the other rows would go, so only the GL side feeds
                // the result.
                resultList.addAll(reconService.getGlAmount(planModel, taskInfo.getOrgId(), Collections.emptyList(), paramModel, planDetailModel, dcMap));
            });
        }

        List<BizReconPlanDetailModel> acctAssistDetails = ReconciliationUtil.getDetailModel(planModel, AssistTypeEnum.Asstact);
        if (acctAssistDetails.size() > 0) {
            ReconService4AccountAssist reconService = new ReconService4AccountAssist(paramModel);
            acctAssistDetails.forEach(planDetailModel -> {

                Map<Long, Integer> dcMap = reconService.getDCMap(Collections.singletonList(planDetailModel));

                // Same per-detail pattern as the account case, using the account-plus-assist GL
                // query.
                resultList.addAll(reconService.getGlAmountAssistAcct(planModel, taskInfo.getOrgId(), Collections.emptyList(), paramModel, planDetailModel, dcMap));
            });
        }

        List<BizReconPlanDetailModel> assistDetails = ReconciliationUtil.getDetailModel(planModel, AssistTypeEnum.Assist);
        if (assistDetails.size() > 0) {
            ReconService4Assist reconService = new ReconService4Assist(paramModel);
            assistDetails.forEach(planDetailModel -> {

                Map<Long, Integer> dcMap = reconService.getDCMap(Collections.singletonList(planDetailModel));

                // The assist query also takes the detail's own id as a separate argument.
                resultList.addAll(reconService.getGlAmountAssist(planModel, taskInfo.getOrgId(), Collections.emptyList(), paramModel, planDetailModel, planDetailModel.getId(), dcMap));
            });
        }

        // Any collected row is recorded and ends the task as fail; an empty list ends it as Pass.
        // Both cases finish the task with a null status string.
        if (resultList.size() > 0) {
            ReconServiceHelper.handleReconResult(taskInfo.getAppId(), paramModel, taskInfo, resultList);
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                ReconcilationResultEnum.fail, null, TaskStatusEnum.FINISHED, null, null);
        } else {

            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                ReconcilationResultEnum.Pass, null, TaskStatusEnum.FINISHED, null, null);
        }
    }

    /**
     * Divides index by count to two decimals with HALF_UP rounding, then scales by 100: 1 of 3
     * gives 0.33, so 33; 2 of 3 gives 67; 5 of 4 gives 125 because there is no cap. A zero index
     * or count gives 0 and avoids dividing by zero.
     */
    private int countRatioPercent(int columnIndex, int columnCount) {
        BigDecimal total = new BigDecimal(columnCount);
        BigDecimal endNum = new BigDecimal(columnIndex);
        boolean notcalculate = total.compareTo(BigDecimal.ZERO) == 0 || endNum.compareTo(BigDecimal.ZERO) == 0;
        BigDecimal ratio = notcalculate ? BigDecimal.ZERO : endNum.divide(total, 2, RoundingMode.HALF_UP);
        return ratio.multiply(new BigDecimal(100)).intValue();
    }

    /**
     * Returns the shared timeout in seconds, as last set by a constructor or the setter.
     */
    public static Integer getMAX_THREDTOMEOUT() {
        return MAX_THREDTOMEOUT;
    }

    /**
     * Replaces the static value for all instances. Unlike the constructor, it applies no
     * 7200-second floor.
     */
    public static void setMAX_THREDTOMEOUT(Integer timeoutSeconds) {
        MAX_THREDTOMEOUT = timeoutSeconds;
    }

}
