package kd.fi.frm.mservice;

/**
 * 对账服务：执行一个对账任务（组织 × 应用），结果写入任务缓存与结果缓存。
 */
public interface IReconciliationService {

    /**
     * 执行对账任务
     */
    void execute();
}
