/*
 * Mutable run settings grouped as analysis, task, recon mode, scope and value-type flags, read and
 * written from several threads. Switching analysis mode creates the shared FrmLogger on demand and
 * turns its recording on or off. The convenience log methods write only while analysis mode is on.
 * Collection setters replace null with an empty ordered set, so the matching getters never return
 * null.
 */
package kd.fi.frm.common.model;

import java.util.LinkedHashSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.task.TaskInfo;

/**
 * 对账运行参数与运行状态。
 * 主线程与各取数线程共用同一实例；以 JSON 随 MQ 消息（reconParam）传给消费端，
 * 运行期对象（分析日志 FrmLogger、任务信息 TaskInfo）不参与 JSON。
 */
public class ReconciliationParamModel {

    // ---------- 数据分析 ----------
    private volatile boolean analyzeMode;
    /**
     * Created lazily by getFrmLogger with double-checked locking, which needs volatile so other
     * threads see a fully built logger; transient keeps it out of Java serialization.
     */
    private transient volatile FrmLogger frmLogger;
    /**
     * Null means the logger keeps its own default, which prints data set rows.
     */
    private Boolean printDataSet;
    /**
     * Starts as an empty insertion-ordered set rather than null.
     */
    private Set<Long> analyzeRuleIds = new LinkedHashSet<>();
    private long analyzeBillId;
    private long analyzeVoucherId;

    // ---------- 任务 ----------
    private transient volatile TaskInfo taskInfo;
    /**
     * Defaults are Summary and STATUS until a setter or the restored JSON changes them.
     */
    private DataTypeEnum dataType = DataTypeEnum.Summary;
    private DetailTypeEnum detailTypeEnum = DetailTypeEnum.STATUS;

    // ---------- 对账方式 ----------
    /** 初始化检查 */
    private boolean init;
    /** api 调用 */
    private boolean api;
    /** api 调用时要求返回真实结果 */
    private boolean oriResult;
    /** 明细查看/导出明细 */
    private boolean exportDetail;
    /** 导出明细的业务辅助维度（JSON: 维度实体 → masterid 集合） */
    private String exportBizAssist;
    /** 明细表的业务辅助维度（JSON: 维度实体 → masterid 集合） */
    private String bizAssist;
    /** 本位币对账 */
    private boolean localCurrency = true;
    /** 业务取数通过 MQ 分布式执行 */
    private boolean enableMq;
    /** 启用算子（AlgoX）取数 */
    private boolean enableAlgox;

    // ---------- 范围 ----------
    private Long periodId;
    private Long bookTypeId;
    private Long currency;
    private Long accountTable;
    private Set<Long> orgIds = new LinkedHashSet<>();
    private Set<String> appIds = new LinkedHashSet<>();
    private Set<Long> bizOrgIds = new LinkedHashSet<>();
    private Set<Long> accountIds = new LinkedHashSet<>();
    /**
     * Volatile, so a value set on one thread is visible to others without locking.
     */
    private volatile Long planDetailId;

    // ---------- 取数规则包含的取值类型 ----------
    private boolean hasInit;
    private boolean hasStart;
    private boolean hasClose;
    private boolean hasDebit;
    private boolean hasCredit;

    public ReconciliationParamModel() {
    }

    // ================= 数据分析与日志 =================

    public boolean isAnalyzeMode() {
        return analyzeMode;
    }

    /** 进入数据分析模式：分析日志开始记录（可重复调用） */
    public void setAnalyzeMode() {
        // Same as setAnalyzeMode(true); calling it again only re-enables recording.
        setAnalyzeMode(true);
    }

    /** JSON 还原及显式设置用 */
    public void setAnalyzeMode(boolean analyzeMode) {
        // The field is set before the logger is fetched, so a logger created by this call starts
        // with the new mode; setting false also stops an existing logger from recording.
        this.analyzeMode = analyzeMode;
        getFrmLogger().setRecording(analyzeMode);
    }

    /** 分析日志，同一模型始终是同一实例；非分析模式下为不记录的空日志 */
    @JsonIgnore
    public FrmLogger getFrmLogger() {
        // The volatile field is read once into a local, so the fast path does a single read.
        FrmLogger l = frmLogger;
        if (l == null) {
            synchronized (this) {
                // Checked again under the lock, so two threads racing here cannot create two
                // loggers.
                l = frmLogger;
                if (l == null) {
                    l = new FrmLogger(analyzeMode);
                    // Applies a print setting that was made before the logger existed.
                    if (printDataSet != null) {
                        l.setPrintDataSet(printDataSet);
                    }
                    frmLogger = l;
                }
            }
        }
        return l;
    }

    public void log(String msg) {
        // Checking the flag first avoids creating a logger when analysis is off.
        if (analyzeMode) {
            getFrmLogger().log(msg);
        }
    }

    public void logWithSerialize(String label, Object value) {
        if (analyzeMode) {
            getFrmLogger().logWithSerialize(label, value);
        }
    }

    public Boolean getPrintDataSet() {
        return printDataSet;
    }

    public void setPrintDataSet(Boolean printDataSet) {
        this.printDataSet = printDataSet;
        // Uses the field rather than getFrmLogger, so storing the flag never creates a logger; a
        // logger made later picks the flag up when it is created. Setter order during JSON restore
        // therefore does not matter.
        if (frmLogger != null && printDataSet != null) {
            frmLogger.setPrintDataSet(printDataSet);
        }
    }

    /** 要分析的取数规则分录 id，空表示全部 */
    public Set<Long> getAnalyzeRuleIds() {
        return analyzeRuleIds;
    }

    public void setAnalyzeRuleIds(Set<Long> analyzeRuleIds) {
        // Null becomes a new empty set; a non-null set is kept as the same object, so later
        // changes by the caller show up here.
        this.analyzeRuleIds = analyzeRuleIds == null ? new LinkedHashSet<>() : analyzeRuleIds;
    }

    public long getAnalyzeBillId() {
        return analyzeBillId;
    }

    public void setAnalyzeBillId(long analyzeBillId) {
        this.analyzeBillId = analyzeBillId;
    }

    public long getAnalyzeVoucherId() {
        return analyzeVoucherId;
    }

    public void setAnalyzeVoucherId(long analyzeVoucherId) {
        this.analyzeVoucherId = analyzeVoucherId;
    }

    // ================= 任务 =================

    @JsonIgnore
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    /**
     * Ignored by JSON on both getter and setter, so a restored model has no task info until one is
     * set.
     */
    @JsonIgnore
    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public DetailTypeEnum getDetailTypeEnum() {
        return detailTypeEnum;
    }

    public void setDetailTypeEnum(DetailTypeEnum detailTypeEnum) {
        this.detailTypeEnum = detailTypeEnum;
    }

    // ================= 对账方式 =================

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isApi() {
        return api;
    }

    public void setApi(boolean api) {
        this.api = api;
    }

    public boolean isOriResult() {
        return oriResult;
    }

    public void setOriResult(boolean oriResult) {
        this.oriResult = oriResult;
    }

    public boolean isExportDetail() {
        return exportDetail;
    }

    public void setExportDetail(boolean exportDetail) {
        this.exportDetail = exportDetail;
    }

    public String getExportBizAssist() {
        return exportBizAssist;
    }

    public void setExportBizAssist(String exportBizAssist) {
        this.exportBizAssist = exportBizAssist;
    }

    public String getBizAssist() {
        return bizAssist;
    }

    public void setBizAssist(String bizAssist) {
        this.bizAssist = bizAssist;
    }

    public boolean isLocalCurrency() {
        return localCurrency;
    }

    public void setLocalCurrency(boolean localCurrency) {
        this.localCurrency = localCurrency;
    }

    public boolean isEnableMq() {
        return enableMq;
    }

    public void setEnableMq(boolean enableMq) {
        this.enableMq = enableMq;
    }

    public boolean isEnableAlgox() {
        return enableAlgox;
    }

    public void setEnableAlgox(boolean enableAlgox) {
        this.enableAlgox = enableAlgox;
    }

    // ================= 范围 =================

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    /** 账簿本位币 */
    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public void setAccountTable(Long accountTable) {
        this.accountTable = accountTable;
    }

    /** 核算组织（有序，调用方取第一个） */
    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        // Same null handling as setAnalyzeRuleIds; the given set's own iteration order is what
        // callers see.
        this.orgIds = orgIds == null ? new LinkedHashSet<>() : orgIds;
    }

    /** 业务应用 id（bos_devportal_bizapp） */
    public Set<String> getAppIds() {
        return appIds;
    }

    public void setAppIds(Set<String> appIds) {
        this.appIds = appIds == null ? new LinkedHashSet<>() : appIds;
    }

    /** 核算组织账簿关联的业务组织（或业务账簿）id */
    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds == null ? new LinkedHashSet<>() : bizOrgIds;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds == null ? new LinkedHashSet<>() : accountIds;
    }

    /** 只执行（或当前执行）的方案分录 id */
    public Long getPlanDetailId() {
        return planDetailId;
    }

    public void setPlanDetailId(Long planDetailId) {
        this.planDetailId = planDetailId;
    }

    // ================= 取值类型标记 =================

    public boolean isHasInit() {
        return hasInit;
    }

    public void setHasInit(boolean hasInit) {
        this.hasInit = hasInit;
    }

    public boolean isHasStart() {
        return hasStart;
    }

    public void setHasStart(boolean hasStart) {
        this.hasStart = hasStart;
    }

    public boolean isHasClose() {
        return hasClose;
    }

    public void setHasClose(boolean hasClose) {
        this.hasClose = hasClose;
    }

    public boolean isHasDebit() {
        return hasDebit;
    }

    public void setHasDebit(boolean hasDebit) {
        this.hasDebit = hasDebit;
    }

    public boolean isHasCredit() {
        return hasCredit;
    }

    public void setHasCredit(boolean hasCredit) {
        this.hasCredit = hasCredit;
    }
}
