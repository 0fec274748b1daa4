/*
 * Loads sample data, builds one task and one reconciliation parameter model the way a host form
 * would, and runs the service picked by the first argument. For close, closemq and init it then
 * polls the task cache until the task reaches a terminal state and prints the header and body
 * result rows. The detail and preview modes do their own waiting and printing, so they return
 * straight from the switch. The task's id links the services to the cache keys that are read back.
 */
package kd.fi.frm.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.model.DetailAmountModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.BizDataServicePreviewHandler;
import kd.fi.frm.mservice.impl.ReconciliationDetailService;
import kd.fi.frm.mservice.impl.ReconciliationInitService;
import kd.fi.frm.mservice.impl.ReconciliationPeriodCloseService;

/**
 * 示例：扮演宿主 ERP 的角色。载入示例数据，按宿主表单的方式填好参数和任务，运行参数指定的服务，
 * 等待任务结束后打印任务状态和从缓存读回的结果行。
 * 用法：close | closemq | init | detail | preview
 */
public class ReconciliationExample {
    /**
     * Fixed ids shared by every task, model and rule parameter built below, so all modes address
     * the same org, book type and period.
     */
    static final long ORG = 100L, BOOK_TYPE = 1L, PERIOD = 202411L, ACCOUNT_TABLE = 1L, CURRENCY = 1L;
    static final String APP = "APP_AR";

    public static void main(String[] args) throws Exception {
        // With no argument the period-close run is used.
        String mode = args.length > 0 ? args[0] : "close";
        // The sample data has to be loaded before any task id is generated or any plan, rule or
        // parameter is looked up.
        DataStore.loadJson(ReconciliationExample.class.getResourceAsStream("sample-data.json"));
        // The same task object is placed in the model, so the services report under its batch
        // number and id, and the final cache reads use that id.
        TaskInfo task = newTask();
        ReconciliationParamModel model = newParamModel(task);
        switch (mode) {
            case "closemq":
                // 组织参数 enablebiz 含应用编码时，业务取数按规则分录经 MQ 分发
                DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_sysparameter");
                param.set("appid", "APP_FRM");
                param.set("viewtype", "10");
                param.set("org", ORG);
                param.set("paramkey", "enablebiz");
                param.set("paramvalue", "ar");
                // There is no break here, so after the parameter is saved control falls into the
                // close case and runs the same period-close service with the parameter in place.
                SaveServiceHelper.save(new DynamicObject[] {param});
            case "close":
                new ReconciliationPeriodCloseService(model).execute();
                break;
            case "init":
                // The init flag is set on the model before the init service is built from it.
                model.setInit(true);
                new ReconciliationInitService(model).execute();
                break;
            case "detail":
                // Detail and preview wait for and print their own results, so they skip the common
                // wait and printing below.
                runDetail(model);
                return;
            case "preview":
                runPreview(model);
                return;
            default:
                System.out.println("unknown mode: " + mode + " (close | closemq | init | detail | preview)");
                return;
        }
        // The service is only started above; the task state has to be polled from the cache until
        // it ends.
        TaskInfo done = waitForTask(task);
        System.out.println("task " + task.getId() + ": code=" + done.getCode() + ", status=" + done.getStatus()
            + ", taskStatus=" + done.getTaskStatus() + ", percent=" + done.getPercent());
        // Each result cache value is a comma-separated list of cached dataset ids keyed by task
        // id; printRows prints nothing after the title when the key is absent.
        printRows("header", AppCacheHelper.getResultCache("fi_ai_rec_header_syncresult_" + task.getId()));
        printRows("body", AppCacheHelper.getResultCache("fi_ai_rec_body_syncresult_" + task.getId()));
    }

    /**
     * The batch number is built from the generated id, e.g. id 42 gives batch "batch-42", and the
     * task cache key then combines both.
     */
    static TaskInfo newTask() {
        TaskInfo task = new TaskInfo();
        task.setId(DataStore.genId());
        task.setBatchNo("batch-" + task.getId());
        task.setOrgId(ORG);
        task.setAppId(APP);
        return task;
    }

    static ReconciliationParamModel newParamModel(TaskInfo task) {
        ReconciliationParamModel model = new ReconciliationParamModel();
        model.setTaskInfo(task);
        // The sets are wrapped in HashSet so the services get mutable collections rather than the
        // immutable singleton or List.of results.
        model.setOrgIds(new HashSet<>(Collections.singleton(ORG)));
        model.setAppIds(new HashSet<>(Collections.singleton(APP)));
        model.setBookTypeId(BOOK_TYPE);
        model.setPeriodId(PERIOD);
        // Business orgs include 101 besides the accounting org.
        model.setBizOrgIds(new HashSet<>(List.of(ORG, 101L)));
        return model;
    }

    /**
     * Polls at most 600 times with 100 ms sleeps, about 60 seconds in all. A missing or unreadable
     * cache entry counts as not finished, FINISHED or ERROR returns the cached copy, and any other
     * outcome ends in IllegalStateException.
     */
    static TaskInfo waitForTask(TaskInfo task) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            TaskInfo cached = AppCacheHelper.getCachedTaskInfo(task.getBatchNo(), String.valueOf(task.getId()));
            if (cached != null && (cached.getTaskStatus() == TaskStatusEnum.FINISHED || cached.getTaskStatus() == TaskStatusEnum.ERROR)) {
                return cached;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("task " + task.getId() + " did not end");
    }

    static void runDetail(ReconciliationParamModel model) throws InterruptedException {
        // 凭证与单据的关联（DAP 追踪表）由宿主写入
        DB.execute(DBRoute.of("fi"), "create table if not exists t_ai_daptracker (fvoucherid bigint, fsourcebillid bigint)");
        DB.execute(DBRoute.of("fi"), "insert into t_ai_daptracker values (8001, 6002), (8002, 6003)");
        // The bill tracker table is only created here and gets no rows.
        DB.execute(DBRoute.of("sys"), "create table if not exists T_BOTP_BillTracker (fsbillid bigint, ftbillid bigint)");
        // 明细表从对账结果的一行（方案分录 20013 的一个客户）打开：总账维度与业务维度都是该行的客户
        for (long customer : new long[] {7001L, 7002L, 7003L}) {
            // The first customer reuses the main model and its task, while every other customer
            // gets a fresh model and task, so each detail run has its own task id and its own
            // result and amount cache keys.
            ReconciliationParamModel rowModel = customer == 7001L ? model : newParamModel(newTask());
            rowModel.setCurrency(CURRENCY);
            rowModel.setPlanDetailId(20013L);
            RelationDataParam3 glParam = new RelationDataParam3();
            glParam.setId(20013L);
            glParam.setAppId(APP);
            glParam.setAcctOrgID(ORG);
            glParam.setAcctBookTypeID(BOOK_TYPE);
            glParam.setAccountTableId(ACCOUNT_TABLE);
            glParam.setPeriodid(PERIOD);
            glParam.setAccountIds(new HashSet<>(Collections.singleton(1122L)));
            // The GL and business assist maps are both narrowed to the same single customer, so
            // each run compares one customer on both sides.
            glParam.setAssistMap(new HashMap<>(Collections.singletonMap("bd_customer", new HashSet<>(List.of(customer)))));
            glParam.setBizAssistMap(new HashMap<>(Collections.singletonMap("bd_customer", new HashSet<>(List.of(customer)))));
            glParam.setRelation(true);
            glParam.setShowAll(true);
            // The task is taken from the row model so the wait and cache reads below use that
            // run's id.
            TaskInfo task = rowModel.getTaskInfo();
            new ReconciliationDetailService(rowModel, glParam).execute();
            TaskInfo done = waitForTask(task);
            System.out.println("task " + task.getId() + " (customer " + customer + "): taskStatus=" + done.getTaskStatus());
            printRows("detail", AppCacheHelper.getResultCache("ai_gldata3_resultCache_" + task.getId()));
            // The amount cache holds a Base64-serialized DetailAmountModel and is cast back to it.
            DetailAmountModel amount = (DetailAmountModel) SerializationUtils
                .deSerializeFromBase64(AppCacheHelper.getResultCache("ai_gldata3_amountCache_" + task.getId()));
            System.out.println("amounts: " + amount);
        }
    }

    static void runPreview(ReconciliationParamModel model) {
        // 表单取方案分录与取数规则，预览借方规则行取到的单据
        model.setCurrency(CURRENCY);
        // The plan is found by book type, org, app and period; the last argument is passed as
        // null.
        BizReconPlanModel plan = ReconciliationUtil.getPlanModel(BOOK_TYPE, ORG, APP, PERIOD, null);
        DynamicObject rule = ReconciliationUtil.getDataRule(plan.getRuleId(), plan.getReconAmountType());
        List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(ReconciliationUtil.getDetailModel(plan, 20013L),
            rule, new HashSet<>(), model, ORG, plan.getReconAmountType());
        // This needs at least one rule parameter with at least one source config, otherwise get(0)
        // or subList(0, 1) throws IndexOutOfBoundsException.
        BizDataParam param = params.get(0);
        // Only the first source config is kept, copied into a new list so the preview does not
        // work on a subList view of the original.
        param.setSourceConfigs(new ArrayList<>(param.getSourceConfigs().subList(0, 1)));
        BizDataServicePreviewHandler handler = new BizDataServicePreviewHandler(param.getEntityKey(), "amount");
        // The preview is narrowed to customers 7001 and 7002 and to at most 1000 rows.
        handler.setBizAssistMap(new HashMap<>(Collections.singletonMap("bd_customer", new HashSet<>(List.of(7001L, 7002L)))));
        handler.setQueryTop(1000);
        new BizDataService(param, model, null, null).preview(handler);
        for (BizDataServicePreviewHandler.Column column : handler.getColumns()) {
            System.out.print(column.name + "(" + column.displayName + ")  ");
        }
        System.out.println();
        handler.getDataLst().forEach(System.out::println);
    }

    /**
     * Splits the cache value on commas and prints every row of each cached dataset as name=value
     * pairs, leaving out null values and BigDecimal zeros.
     */
    static void printRows(String title, String cacheIds) {
        System.out.println("== " + title + " ==");
        if (cacheIds == null) {
            return;
        }
        for (String id : cacheIds.split(",")) {
            CachedDataSet ds = Algo.getCacheDataSet(id);
            Field[] fields = ds.getRowMeta().getFields();
            for (Row row : ds.getList(0, ds.getRowCount())) {
                StringBuilder sb = new StringBuilder();
                for (Field f : fields) {
                    Object v = row.get(f.getName());
                    // Zero is tested with signum, so 0.00 and 0 are both skipped, while a zero
                    // Long or Integer is still printed.
                    if (v == null || (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0)) {
                        continue;
                    }
                    sb.append(f.getName()).append('=').append(v).append(' ');
                }
                // trim drops the trailing space; a row whose fields were all skipped prints as an
                // empty line.
                System.out.println(sb.toString().trim());
            }
        }
    }
}
