/*
 * Keeps reconciliation task state and result values in the "frm" app cache. Task entries are
 * Base64 TaskInfo under a key built from batch number and task id. Each read-modify-write runs
 * under a per-key JVM monitor plus a distributed lock. putTaskCache merges an incoming task with
 * the cached one, and updateTaskStatus applies partial updates. Both follow the same merge rules:
 * the result code only gets more severe, a terminal status stays terminal except that ERROR wins,
 * progress is capped at 99 until the task ends, and a task with a step count finishes once all
 * steps are done and no plan entry is left open.
 */
package kd.fi.frm.common.cache.frm;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 对账任务状态缓存与结果缓存（AppCache "frm"）。
 * 任务缓存值为 Base64（Java 序列化）的 TaskInfo，键为 批次号 + 任务 id；多线程/多节点回写时加锁做读-改-写。
 */
public class AppCacheHelper {

    private static final Log logger = LogFactory.getLog(AppCacheHelper.class);

    public static final String CACHE_APP = "frm";
    private static final String TASK_KEY_PREFIX = "fi_frm_task_";
    /**
     * The wait for the distributed lock is 10 seconds.
     */
    private static final long LOCK_WAIT_MILLIS = 10000L;

    /** 本节点内的读-改-写互斥（分布式锁之外再加一层，保证进程内严格串行） */
    private static final ConcurrentHashMap<String, Object> LOCAL_LOCKS = new ConcurrentHashMap<>();

    private AppCacheHelper() {
    }

    private static IAppCache cache() {
        return AppCache.get(CACHE_APP);
    }

    /**
     * Example: batch "batch-42" and task "42" give key fi_frm_task_batch-42_42.
     */
    private static String taskKey(String batchNo, String taskId) {
        return TASK_KEY_PREFIX + batchNo + "_" + taskId;
    }

    /**
     * 对账任务数据基础数据更新到缓存。
     * 与已有缓存合并：已执行步数、终态、更严重的结果编码和错误不被覆盖（MQ 消费可能先于此处回写）。
     */
    public static void putTaskCache(String batchNo, String taskId, String taskInfoBase64) {
        String key = taskKey(batchNo, taskId);
        // The JVM monitor serializes writers for the same key within one node; writers on other
        // nodes meet only at the distributed lock.
        synchronized (localLock(key)) {
            DLock lock = DLock.create("fi.frm.taskcache." + key);
            try {
                // A timeout is only logged, and the update then goes on without the lock.
                tryLock(lock, key);
                TaskInfo newInfo = deserialize(taskInfoBase64);
                // When either side is missing or blank, the incoming value is stored unchanged.
                TaskInfo oldInfo = deserialize(cache().get(key, String.class));
                if (newInfo != null && oldInfo != null) {
                    // The executed step count is the larger of the two, so an older write cannot
                    // move progress backwards.
                    newInfo.setExedStep(Math.max(newInfo.getExedStep(), oldInfo.getExedStep()));
                    if (oldInfo.getTaskStatus() != null && oldInfo.getTaskStatus().isOver()) {
                        newInfo.setTaskStatus(oldInfo.getTaskStatus());
                        newInfo.setStatus(oldInfo.getStatus());
                    }
                    newInfo.setCode(worse(newInfo.getCode(), oldInfo.getCode()));
                    addErrors(newInfo, oldInfo.getError());
                    // Once merged, the progress is recomputed from the merged step counts, e.g. 3
                    // of 4 steps gives 75.
                    refreshPercent(newInfo, 0);
                    taskInfoBase64 = SerializationUtils.serializeToBase64(newInfo);
                }
                cache().put(key, taskInfoBase64);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 任务缓存（Base64 TaskInfo），不存在时返回 null
     */
    public static String getTaskCache(String batchNo, String taskId) {
        return cache().get(taskKey(batchNo, taskId), String.class);
    }

    /**
     * 任务缓存反序列化后的 TaskInfo，不存在时返回 null
     */
    public static TaskInfo getCachedTaskInfo(String batchNo, String taskId) {
        // Any read or deserialization failure is logged and turned into null, which pollers treat
        // as not yet available.
        try {
            return deserialize(getTaskCache(batchNo, taskId));
        } catch (Throwable e) {
            logger.warn("读取任务缓存失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 更新任务缓存：逐项应用非空参数。
     * step 为已执行步数增量（有总步数时按步数算进度，否则直接加到进度百分比）；
     * 已执行步数达到总步数且任务下的方案分录都已完成时，任务完成。
     *
     * @return 更新后的任务信息
     */
    public static TaskInfo updateTaskStatus(String batchNo, String taskId, ReconcilationResultEnum code, String status,
                                            TaskStatusEnum taskStatus, Integer step, String[] error) {
        String key = taskKey(batchNo, taskId);
        synchronized (localLock(key)) {
            DLock lock = DLock.create("fi.frm.taskcache." + key);
            try {
                tryLock(lock, key);
                TaskInfo info = deserialize(cache().get(key, String.class));
                // With no cache entry, the task is first loaded from the task table, or a new
                // TaskInfo is created when that fails.
                if (info == null) {
                    info = newTaskInfo(batchNo, taskId);
                }
                apply(info, code, status, taskStatus, step, error);
                cache().put(key, SerializationUtils.serializeToBase64(info));
                return info;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 同 updateTaskStatus，并把编码、状态、任务状态、进度与错误写入任务表
     */
    public static TaskInfo updateTaskStatusWithDB(String batchNo, String taskId, ReconcilationResultEnum code,
                                                  String status, TaskStatusEnum taskStatus, Integer step, String[] error) {
        // The cache is updated first; a failure writing the table is only logged, so the cache can
        // move ahead of the table.
        TaskInfo info = updateTaskStatus(batchNo, taskId, code, status, taskStatus, step, error);
        try {
            TaskDao.saveTaskStatus(ReconciliationUtil.toLong(taskId), batchNo, info);
        } catch (Throwable e) {
            logger.error("更新任务表状态失败, taskId=" + taskId, e);
        }
        return info;
    }

    /**
     * 结果缓存（结果缓存 id、明细金额等），值不截断
     */
    public static void putResultCache(String key, String value) {
        cache().put(key, value);
    }

    public static String getResultCache(String key) {
        return cache().get(key, String.class);
    }

    // ------------------------------------------------------------------------------------------

    private static void apply(TaskInfo info, ReconcilationResultEnum code, String status, TaskStatusEnum taskStatus,
                              Integer step, String[] error) {
        if (code != null) {
            info.setCode(worse(info.getCode(), code));
        }
        if (status != null) {
            info.setStatus(status);
        }
        if (taskStatus != null) {
            info.setTaskStatus(mergeTaskStatus(info.getTaskStatus(), taskStatus));
        }
        // Steps are added only when the task has a total step count; without one, step is added
        // straight to the percentage, e.g. 40 plus 30 gives 70.
        if (step != null && step != 0) {
            if (info.getTotalStep() > 0) {
                info.setExedStep(info.getExedStep() + step);
            }
            refreshPercent(info, step);
        } else {
            refreshPercent(info, 0);
        }
        addErrors(info, error);
        // 步数执行完毕且方案分录都已完成：任务完成
        TaskStatusEnum current = info.getTaskStatus();
        // Example: total 4, executed 3, step 1 gives executed 4 and percent 99; if no plan entry
        // is open, the task becomes FINISHED here. A task without an id never finishes this way.
        if ((current == null || !current.isOver()) && info.getTotalStep() > 0
                && info.getExedStep() >= info.getTotalStep() && info.getId() != null
                && !TaskDao.hasUnfinishedPlanEntry(info.getId())) {
            info.setTaskStatus(TaskStatusEnum.FINISHED);
        }
        // Applies to every terminal state, whether just set or already there: percent becomes 100
        // and the status is settled.
        if (info.getTaskStatus() != null && info.getTaskStatus().isOver()) {
            info.setPercent(100);
            resolveStatus(info);
        }
    }

    /** 进度：有总步数按已执行步数计算（完成前最多 99），否则把 step 直接加到百分比 */
    private static void refreshPercent(TaskInfo info, int step) {
        if (info.getTaskStatus() != null && info.getTaskStatus().isOver()) {
            info.setPercent(100);
            return;
        }
        if (info.getTotalStep() > 0) {
            // The floor of executed over total, e.g. 2 of 3 steps gives 66; it is capped at 99 so
            // only a terminal state shows 100.
            int percent = (int) Math.floor(info.getExedStep() * 100.0 / info.getTotalStep());
            info.setPercent(Math.min(99, percent));
        } else if (step != 0) {
            info.setPercent(Math.min(99, info.getPercent() + step));
        }
    }

    /** 结束时把"执行中"状态按结果编码落定 */
    private static void resolveStatus(TaskInfo info) {
        ReconcilationResultEnum code = info.getCode();
        // An ERROR task never keeps a passing code; a null or Pass code is raised to error.
        if (info.getTaskStatus() == TaskStatusEnum.ERROR && (code == null || code == ReconcilationResultEnum.Pass)) {
            info.setCode(ReconcilationResultEnum.error);
            code = ReconcilationResultEnum.error;
        }
        String status = info.getStatus();
        // Only a null status or "2" is replaced; any other status the caller has set is kept.
        if (status != null && !"2".equals(status)) {
            return;
        }
        if (info.getTaskStatus() == TaskStatusEnum.ERROR) {
            info.setStatus("3");
        } else if (code == null || code == ReconcilationResultEnum.Pass) {
            info.setStatus("1");
        } else if (code == ReconcilationResultEnum.fail) {
            info.setStatus("0");
        } else {
            info.setStatus("3");
        }
    }

    /** 异常、终止不被"完成"覆盖；终态不被非终态覆盖 */
    private static TaskStatusEnum mergeTaskStatus(TaskStatusEnum current, TaskStatusEnum next) {
        // ERROR replaces anything, FINISHED included; otherwise a terminal current state is kept,
        // e.g. ERROR then FINISHED stays ERROR.
        if (current == null || next == TaskStatusEnum.ERROR) {
            return next;
        }
        return current.isOver() ? current : next;
    }

    /** 结果编码只升不降：error 类 > fail > Pass */
    private static ReconcilationResultEnum worse(ReconcilationResultEnum a, ReconcilationResultEnum b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // On equal severity the second argument wins, so a new error-level code replaces an old
        // one.
        return severity(b) >= severity(a) ? b : a;
    }

    private static int severity(ReconcilationResultEnum code) {
        // Pass ranks 0, fail 1, and every other code, null excluded, ranks 2.
        if (code == ReconcilationResultEnum.Pass) {
            return 0;
        }
        if (code == ReconcilationResultEnum.fail) {
            return 1;
        }
        return 2;
    }

    private static void addErrors(TaskInfo info, String[] error) {
        // An empty error, or one equal to the error already recorded, is skipped, so the same
        // error written twice is not added again.
        if (error == null || error.length == 0 || Arrays.equals(error, info.getError())) {
            return;
        }
        // With one element, that text is used for both arguments.
        info.addError(error[0], error.length > 1 ? error[1] : error[0]);
    }

    private static TaskInfo newTaskInfo(String batchNo, String taskId) {
        TaskInfo info = null;
        Long id = ReconciliationUtil.toLong(taskId);
        // A task id that does not convert to a number skips the table lookup and leaves the new
        // TaskInfo without an id.
        if (id != null) {
            try {
                info = TaskDao.getTaskInfo(id);
            } catch (Throwable e) {
                logger.warn("读取任务表失败: " + e.getMessage());
            }
        }
        if (info == null) {
            info = new TaskInfo();
            info.setId(id);
        }
        info.setBatchNo(batchNo);
        return info;
    }

    private static TaskInfo deserialize(String base64) {
        if (base64 == null || base64.trim().isEmpty()) {
            return null;
        }
        return (TaskInfo) SerializationUtils.deSerializeFromBase64(base64);
    }

    private static Object localLock(String key) {
        // One monitor object per key, created on first use and kept for the life of the process.
        return LOCAL_LOCKS.computeIfAbsent(key, k -> new Object());
    }

    private static void tryLock(DLock lock, String key) {
        if (!lock.tryLock(LOCK_WAIT_MILLIS)) {
            logger.warn("分布式锁[更新任务缓存]获取超时: " + key);
        }
    }
}
