/*
 * Shared helpers for the reconciliation tests. loadData resets the DataStore and loads the sample
 * JSON, which tests do first. newParamModel then builds a ReconciliationParamModel around a new
 * TaskInfo, and frmParam, set and setEntryRow change stored objects before a run. After a task is
 * started, waitForTask polls the app cache by batch number and task id. readRows, bodyRows and
 * entryRows read the cached result data sets back and filter them by plan entry.
 */
package kd.fi.frm.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

/**
 * 测试公用：按宿主方式载入测试数据、建任务和参数、等待任务结束、读回结果缓存。
 * 数据见示例的 kd/fi/frm/example/sample-data.json：组织 100（业务组织 101），期间 202411，应收科目 1122（客户维度）、1221，
 * 方案 2001（分录 20011/20012 科目，20013 科目+维度，20014 维度），取数规则 3001。
 */
public final class ReconTestSupport {
    public static final long ORG = 100L, BOOK_TYPE = 1L, PERIOD = 202411L, CURRENCY = 1L;
    public static final String APP = "APP_AR";
    /**
     * The counter is seeded from nanoTime mod 1e9 times 10, e.g. 12345678901234 → 678901234 →
     * 6789012340, so the first id is 6789012341. incrementAndGet gives distinct ids within the
     * JVM, and ids from one run are unlikely to repeat in another run.
     */
    private static final AtomicLong TASK_IDS = new AtomicLong(System.nanoTime() % 1_000_000_000L * 10);

    private ReconTestSupport() {
    }

    /** 清空存储并载入测试数据 */
    public static void loadData() {
        // Clearing first drops objects saved or edited by earlier tests.
        DataStore.clear();
        DataStore.loadJson(ReconTestSupport.class.getResourceAsStream("/kd/fi/frm/example/sample-data.json"));
    }

    public static ReconciliationParamModel newParamModel() {
        TaskInfo task = new TaskInfo();
        // The task id and the random batch number together key the cached task that waitForTask
        // reads.
        task.setId(TASK_IDS.incrementAndGet());
        task.setBatchNo(UUID.randomUUID().toString());
        task.setOrgId(ORG);
        task.setAppId(APP);
        ReconciliationParamModel model = new ReconciliationParamModel();
        model.setTaskInfo(task);
        // Singletons are wrapped in HashSets so the model gets mutable sets.
        model.setOrgIds(new HashSet<>(Collections.singleton(ORG)));
        model.setAppIds(new HashSet<>(Collections.singleton(APP)));
        model.setBookTypeId(BOOK_TYPE);
        model.setPeriodId(PERIOD);
        // The business org set holds the org itself plus business org 101 from the sample data.
        model.setBizOrgIds(new HashSet<>(List.of(ORG, 101L)));
        return model;
    }

    /** 财务对账（APP_FRM）的系统参数 */
    public static void frmParam(long org, String key, String value) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("bos_sysparameter");
        p.set("appid", "APP_FRM");
        p.set("viewtype", "10");
        p.set("org", org);
        p.set("paramkey", key);
        p.set("paramvalue", value);
        DataStore.save(p);
    }

    /** 改写一个对象的字段并保存 */
    public static void set(String entity, long id, String field, Object value) {
        DynamicObject obj = DataStore.get(entity, id);
        obj.set(field, value);
        DataStore.save(obj);
    }

    /** 改写一个对象某分录行（entryentity）的字段并保存 */
    public static void setEntryRow(String entity, long id, long rowId, String field, Object value) {
        DynamicObject obj = DataStore.get(entity, id);
        // Changes every entry row whose id matches. If none matches, the object is saved
        // unchanged.
        obj.getDynamicObjectCollection("entryentity").stream().filter(r -> r.getLong("id") == rowId)
            .forEach(r -> r.set(field, value));
        DataStore.save(obj);
    }

    /** 等待任务结束（完成或出错），返回缓存中的任务 */
    public static TaskInfo waitForTask(TaskInfo task) {
        // Up to 300 polls 50 ms apart, about 15 seconds, before the AssertionError.
        for (int i = 0; i < 300; i++) {
            TaskInfo cached = AppCacheHelper.getCachedTaskInfo(task.getBatchNo(), String.valueOf(task.getId()));
            // The cached task is null until the task is cached. Any status other than FINISHED or
            // ERROR keeps the loop waiting.
            if (cached != null && (cached.getTaskStatus() == TaskStatusEnum.FINISHED || cached.getTaskStatus() == TaskStatusEnum.ERROR)) {
                return cached;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("task " + task.getId() + " did not end");
    }

    /** 读回结果缓存键下（逗号分隔的缓存数据集 id）的全部行 */
    public static List<Row> readRows(String resultCacheKey) {
        List<Row> rows = new ArrayList<>();
        // The cache value is a comma-separated list of cached data set ids. With no value at the
        // key, an empty list is returned.
        String ids = AppCacheHelper.getResultCache(resultCacheKey);
        if (ids == null) {
            return rows;
        }
        for (String id : ids.split(",")) {
            CachedDataSet ds = Algo.getCacheDataSet(id);
            // Reads every row of each set, in the order of the ids.
            rows.addAll(ds.getList(0, ds.getRowCount()));
        }
        return rows;
    }

    /** 期结/初始化对账的结果行（body） */
    public static List<Row> bodyRows(TaskInfo task) {
        // The body result key is a fixed prefix plus the task id.
        return readRows("fi_ai_rec_body_syncresult_" + task.getId());
    }

    /** 某方案分录的结果行 */
    public static List<Row> entryRows(List<Row> rows, long planDetailId) {
        List<Row> result = new ArrayList<>();
        for (Row row : rows) {
            // Keeps the matching rows in their original order.
            if (row.getLong("plandetailid") == planDetailId) {
                result.add(row);
            }
        }
        return result;
    }
}
