/*
 * Holds the state of one reconciliation task that is passed between threads and through the task
 * cache, so it is Serializable and its error lists are guarded by the instance monitor. Plain
 * setters fill the identifying and configuration fields, while setPercent clamps progress and
 * setBizOrgIds copies the set. Errors are collected as parallel summary and detail lists through
 * addError, which drops exact duplicates. getError reads them back as one truncated summary plus
 * the joined full text.
 */
package kd.fi.frm.common.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 对账任务信息：一个批次内某核算组织 × 业务应用的一次对账。
 * 以 Base64（Java 序列化）存入任务缓存，也作为多线程回写结果时的同步锁对象。
 */
public class TaskInfo implements Serializable {

    /**
     * A fixed serial version lets cached Base64 copies still deserialize after recompilation, as
     * long as the fields stay compatible.
     */
    private static final long serialVersionUID = 6093425016843185251L;

    /** 错误摘要的最大长度（任务表字段长度） */
    public static final int ERROR_SUMMARY_MAX_LENGTH = 255;

    private Long id;
    private String batchNo;
    private Long orgId;
    private String orgName;
    private String appId;
    private ReconcilationResultEnum code;
    /** 对账状态："0" 未对平，"1" 对平，"2" 执行中，"3" 异常 */
    private String status;
    private TaskStatusEnum taskStatus;
    private int percent;
    private int totalStep;
    private int exedStep;
    private Long planId;
    private long dataRuleId;
    private String reconAmountType;
    private String balanceBasis;
    private DataTypeEnum dataType;
    private Set<Long> bizOrgIds;
    /** 错误摘要（每条一句） */
    private final List<String> errorMessages = new ArrayList<>();
    /** 错误详情（与摘要一一对应，如异常堆栈） */
    private final List<String> errorDetails = new ArrayList<>();

    public TaskInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public TaskStatusEnum getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(TaskStatusEnum taskStatus) {
        this.taskStatus = taskStatus;
    }

    public int getPercent() {
        return percent;
    }

    /** 进度百分比，限制在 0..100 */
    public void setPercent(int percent) {
        // Example: 130 is stored as 100, -5 as 0, and 42 stays 42.
        this.percent = Math.max(0, Math.min(100, percent));
    }

    public int getTotalStep() {
        return totalStep;
    }

    public void setTotalStep(int totalStep) {
        this.totalStep = totalStep;
    }

    public int getExedStep() {
        return exedStep;
    }

    public void setExedStep(int exedStep) {
        this.exedStep = exedStep;
    }

    public Long getPlanId() {
        return planId;
    }

    public void setPlanId(Long planId) {
        this.planId = planId;
    }


    public void setDataRuleId(long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    /** 对账金额类型（ReconAmountTypeEnum 的值） */
    public String getReconAmountType() {
        return reconAmountType;
    }

    public void setReconAmountType(String reconAmountType) {
        this.reconAmountType = reconAmountType;
    }

    /** 平账依据（BalanceBasisEnum 的值） */
    public String getBalanceBasis() {
        return balanceBasis;
    }

    public void setBalanceBasis(String balanceBasis) {
        this.balanceBasis = balanceBasis;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    /** 复制为 HashSet，保证可 Java 序列化 */
    public void setBizOrgIds(Set<Long> bizOrgIds) {
        // A null argument stays null rather than becoming an empty set; otherwise later changes to
        // the caller's set do not reach this task.
        this.bizOrgIds = bizOrgIds == null ? null : new HashSet<>(bizOrgIds);
    }

    /** 追加一条错误（摘要即详情） */
    public void addError(String msg) {
        // Delegates with a null detail, so the summary is also stored as its own detail.
        addError(msg, null);
    }

    /**
     * 追加一条错误。
     * @param msg 错误摘要
     * @param detail 错误详情（如异常堆栈），为空时取摘要
     */
    public synchronized void addError(String msg, String detail) {
        if (msg == null && detail == null) {
            return;
        }
        // A missing summary falls back to the detail and a missing detail to the summary, so both
        // lists get a non-null entry at the same index.
        String m = msg == null ? detail : msg;
        String d = detail == null ? m : detail;
        // 同一错误重复回写（多次更新缓存）时只记一次
        for (int i = 0; i < errorMessages.size(); i++) {
            if (errorMessages.get(i).equals(m) && errorDetails.get(i).equals(d)) {
                return;
            }
        }
        errorMessages.add(m);
        errorDetails.add(d);
    }


    /**
     * 错误信息：{摘要（不超过 255 字符）, 全文}；没有错误时返回 null。
     */
    public synchronized String[] getError() {
        if (errorMessages.isEmpty()) {
            // Null rather than an empty array marks a task with no errors.
            return null;
        }
        // Summaries are joined with a full-width semicolon and then cut to 255 characters; e.g.
        // three 100-character messages give 302 characters, of which the first 255 are kept.
        // Details are joined with newlines and never cut.
        String summary = String.join("；", errorMessages);
        if (summary.length() > ERROR_SUMMARY_MAX_LENGTH) {
            summary = summary.substring(0, ERROR_SUMMARY_MAX_LENGTH);
        }
        String full = String.join("\n", errorDetails);
        return new String[]{summary, full};
    }


    @Override
    public String toString() {
        return "TaskInfo{id=" + id + ", batchNo=" + batchNo + ", orgId=" + orgId + ", appId=" + appId
                + ", taskStatus=" + taskStatus + ", code=" + code + ", status=" + status
                + ", percent=" + percent + ", step=" + exedStep + "/" + totalStep + "}";
    }
}
