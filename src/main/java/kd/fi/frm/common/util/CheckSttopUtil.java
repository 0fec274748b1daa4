/*
 * Decides whether a data-fetching thread should stop. A task with no id never stops, and a task
 * that TaskDao reports as over always stops. In OnlyStatus mode, a task already known to be
 * unbalanced also stops early.
 */
package kd.fi.frm.common.util;

import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 停止标识检查：任务已终止/结束时停止所有取数线程
 */
public class CheckSttopUtil {

    private CheckSttopUtil() {
    }

    /**
     * @return true 表示任务不应继续执行
     */
    public static boolean isStoped(DataTypeEnum dataType, TaskInfo taskInfo) {
        if (taskInfo == null || taskInfo.getId() == null) {
            return false;
        }
        // 任务已结束（用户终止、已完成、异常）
        if (TaskDao.isTaskOver(taskInfo)) {
            return true;
        }
        // 仅查状态时，一笔未平即可确定整个任务未平
        if (DataTypeEnum.OnlyStatus == dataType) {
            if (ReconcilationResultEnum.fail == taskInfo.getCode()) {
                return true;
            }
            // Besides the local copy, the cached copy keyed by batch number and task id is
            // checked, so a fail or error recorded there by another thread also stops this one.
            TaskInfo cached = AppCacheHelper.getCachedTaskInfo(taskInfo.getBatchNo(),
                    String.valueOf(taskInfo.getId()));
            return cached != null && (ReconcilationResultEnum.fail == cached.getCode()
                    || ReconcilationResultEnum.error == cached.getCode());
        }
        return false;
    }
}
