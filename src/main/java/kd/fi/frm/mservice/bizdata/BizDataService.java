/*
 * Gathers business-bill amounts for reconciliation into a shared BizDataResult keyed by
 * BizDataKey, and in detail or export-detail mode also per-bill details. compile must run first:
 * it reads the frm app parameters, rewrites each source config's bill filter into a serialized
 * QFilter, compiles the dimension, currency and amount get-handles, and builds one aliased select
 * string per rule entry id. generateBuildResultTasks turns each config into a callable that
 * assembles query filters and calls handleBillData. handleBillData pages rows through either a
 * plain query or an AlgoX session into buildEachConfig. getBizData runs the callables on fixed
 * pools, while preview runs them inline and feeds a preview handler.
 */
package kd.fi.frm.mservice.bizdata;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.frm.algox.BigFilter;
import kd.fi.frm.algox.DataInputFactory;
import kd.fi.frm.algox.DataRangeHolder;
import kd.fi.frm.algox.SumGroupReduceFunction;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.SingleTaskContext;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.frm.common.builder.getvaluehandle.SourceFieldGetHandle;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.SelectedSourceEntity;
import kd.fi.frm.common.model.bizdata.BizDataDetail;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.AppBookConfig;
import kd.fi.frm.common.util.BuildHelper;
import kd.fi.frm.common.util.CheckSttopUtil;
import kd.fi.frm.common.util.DapCache;
import kd.fi.frm.common.util.DateUtil;
import kd.fi.frm.common.util.FrmQueryServiceHelper;
import kd.fi.frm.common.util.RecAccountBookUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.common.util.TraceOQLUtil;
import kd.fi.frm.mservice.impl.AbstractReconciliationService;

public class BizDataService {
    /**
     * Thread count for each of the two fixed pools below, read once from a system property with a
     * default of 6. A non-integer value makes class initialization fail.
     */
    private static final Integer BIZ_DATA_MAX_THREADS = Integer.parseInt(System.getProperty("prop.fi.ai.recon.bizdata.threadcount", "6"));
    private final BizDataParam param;
    /**
     * Compiled source-entity state per rule entry id, keyed as a string: selected fields, aliases,
     * select string and row properties. Configs that share a rule entry id share one entry.
     * compile and handleBillData also lock on this map's own monitor, which is the monitor the
     * synchronized wrapper uses for its methods.
     */
    protected Map<String, SelectedSourceEntity> selectedEntities = Collections.synchronizedMap(new HashMap<>(16));
    protected MainEntityType mainEntityType;
    /**
     * Read by buildEachConfig on worker threads. The handle is assigned only by compile, and only
     * in detail or export-detail mode, so in other modes it stays null.
     */
    public synchronized SourceFieldGetHandle<Long> getBizOrgGetHandle() {
        return bizOrgGetHandle;
    }

    protected SourceFieldGetHandle<Long> bizOrgGetHandle;
    /**
     * Shared sink for every task of this instance. Writes to resultSum are guarded by
     * resultSumSyncLock, and creation of detail lists is guarded by resultDetailSyncLock.
     */
    protected BizDataResult result = new BizDataResult();
    private static final Log logger = LogFactory.getLog(BizDataService.class);
    /**
     * Number of rows copied into one DynamicObjectCollection page before buildEachConfig runs. For
     * example, 4500 rows give pages of 2000, 2000 and 500.
     */
    private static final int pageSize = 2000;
    /**
     * Captures the text between DATE(' and the next '). The lazy group stops at the first closing
     * quote-paren, so two literals in one expression stay separate. dealConFormular uses this
     * pattern to find, split on and replace date literals.
     */
    private static final String EXPR_DATE_REGEX = "DATE\\('(.+?)'\\)";
    private static final Pattern EXPR_DATE_PATTERN = Pattern.compile(EXPR_DATE_REGEX);
    /**
     * Guards building and rewriting a config's bill filter expression inside compile.
     */
    private final Object expressionSyncLock = new Object();
    private final Object resultSumSyncLock = new Object();
    private final Object resultDetailSyncLock = new Object();
    /**
     * Static and shared by all instances. Tasks for every data type except OnlyStatus are
     * submitted here.
     */
    public static final ThreadPool BIZ_DATA_GETTER_TASK_POOL =
            ThreadPools.newFixedThreadPool("fi-ai-reconciliation-bizdatagetter", BIZ_DATA_MAX_THREADS);
    /**
     *仅用于只处理状态的取数任务
     */
    public static final ThreadPool BIZ_DATA_ONLYSTATUS_GETTER_TASK_POOL =
            ThreadPools.newFixedThreadPool("fi-ai-reconciliation-bizdatagetter-onlystatus", BIZ_DATA_MAX_THREADS);
    /**
     * Accounting period loaded in the constructor. Its begindate and enddate supply the period
     * filter, the date tokens, the split slices and the sharding hint.
     */
    private DynamicObject period = null;
    /**
     * Restricts queries to the param's bill ids. It is set before task generation whenever that id
     * set is non-empty, and each task's filter list then includes it.
     */
    private QFilter idFilter = null;
    /**
     * Global AlgoX switch from a system property. Together with the app whitelist, preview mode
     * and data type, it forms one of the three conditions that route handleBillData to
     * load4AlgoxPatch.
     */
    private boolean enable_algox = false;
    private List<String> enable_algox_apps;
    private boolean previewMode = false;
    private BizDataServicePreviewHandler previewHandler;
    private ReconciliationParamModel paramModel;
    private Map<Integer, String> indexMaterialCategoryMap;
    private Map<String, Integer> materialCategoryMap;
    /**
     * Maps a rule entry id to whether its start-date condition is split into time slices.
     * dealConFormular fills it during compile and getSplitFilters reads it when a task runs, so
     * compile must come first. A missing entry means no split.
     */
    private Map<Long, Boolean> needSplitMap = new HashMap<>(16);
    /**
     * Earliest date, taken from the beginyear app parameter, and the lower end of the slicing
     * loop. While it is null, splitting is off.
     */
    private Date minDate = null;
    /**
     * The ruleid app parameter as text. A rule entry can be split only when its id appears as a
     * substring of this text. A missing parameter becomes the text "null".
     */
    private String ruleEntryIdStr = null;
    /**
     * Months per time slice, from the daterange parameter. The default is -1, and any value not
     * above 0 turns splitting off.
     */
    private int splitStep = -1;

    /**
     * Placeholder for the period start date in bill filter formulas. When a rule splits, the
     * placeholder is left unbound so getSplitFilters can still find it.
     */
    private static final String CON_START_DATE = "con_startdate";


    /**
     * Only resolves entity metadata, the period and the system properties. No filters, handles or
     * select strings exist until compile runs.
     */
    public BizDataService(BizDataParam param, ReconciliationParamModel paramModel, Map<Integer, String> indexMaterialCategoryMap, Map<String, Integer> materialCategoryMap) {
        this.param = param;
        this.paramModel = paramModel;
        this.indexMaterialCategoryMap = indexMaterialCategoryMap;
        this.materialCategoryMap = materialCategoryMap;
        this.mainEntityType = MetadataServiceHelper.getDataEntityType(param.getEntityKey());
        this.period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "begindate,enddate,periodyear,periodnumber", new QFilter[]{new QFilter("id", "=", param.getPeriodid())});
        String apps = System.getProperty("prop.fi.ai.recon.algox.apps", "ar,ap,cal");
        this.enable_algox_apps = Arrays.asList(apps.split(","));
        this.enable_algox = Boolean.parseBoolean(System.getProperty("prop.fi.ai.recon.algox", "false"));
    }

    /**
     * In detail mode with a non-empty biz assist map, the request's assist ids are first narrowed
     * to those also present in the biz map. When nothing is left, the still-empty result returns
     * without any query.
     */
    public BizDataResult getBizData() {
        Map<String, Set<Object>> bizAssistIdSetMap = param.getBizAssistIdSetMap();
        if (DataTypeEnum.Detail == paramModel.getDataType()){
            Map<String, Set<Object>> assIdSetMap = param.getAssIdSetMap();
            if (!CollectionUtils.isEmpty(bizAssistIdSetMap)) {
                if (CollectionUtils.isEmpty(assIdSetMap)) {
                    return result;
                }
                assIdSetMap = this.mergeAssist(assIdSetMap, bizAssistIdSetMap);
                if (CollectionUtils.isEmpty(assIdSetMap)) {
                    return result;
                }
            }
            param.setAssIdSetMap(assIdSetMap);
        }
        // compile fills the handles, select strings and needSplitMap that the tasks read, so it
        // must precede task generation.
        compile();
        if (param.getBillIdSet() != null && !param.getBillIdSet().isEmpty())
            idFilter = new QFilter("id", "in", param.getBillIdSet());
        List<BizDataServiceCallableWrapper<Boolean>> wrapperLst = generateBuildResultTasks();
        //按照任务大的在前，任务小的在后的顺序进行调度
        wrapperLst.sort((v1,v2)->v2.getTaskSize()-v1.getTaskSize());
        List<Callable<Boolean>> taskLst = wrapperLst.stream()
                .map(v->v.getCallable())
                .collect(Collectors.toList());
        if (DataTypeEnum.OnlyStatus == param.getDataType()) {
            // collect submits every task before any wait begins, so the tasks run concurrently.
            // The waits then go in list order, each bounded by MAX_THREDTOMEOUT seconds. A timeout
            // lands in the generic catch. The first failure rethrows as KDException without
            // waiting on later futures. The caller's RequestContext is passed along with each
            // submission.
            taskLst.stream().map(x -> BIZ_DATA_ONLYSTATUS_GETTER_TASK_POOL.submit(x, RequestContext.get())).collect(Collectors.toList()).forEach(f -> {
                try {
                    f.get(AbstractReconciliationService.getMAX_THREDTOMEOUT().intValue(), TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION", String.format(ResManager.loadKDString("线程异常中断: %s", "BizDataService_14", "fi-ai-mservice", new Object[0]), e.getMessage())), new Object[0]);
                } catch (ExecutionException e) {
                    throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION", String.format(ResManager.loadKDString("线程执行异常: %s", "BizDataService_15", "fi-ai-mservice", new Object[0]), e.getMessage())), new Object[0]);
                } catch (Exception e) {
                    throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION", String.format(ResManager.loadKDString("线程执行出错: %s", "BizDataService_16", "fi-ai-mservice", new Object[0]), e.getMessage())), new Object[0]);
                }
            });
        } else {
            // Same submit-all-then-wait scheme and error mapping, on the general getter pool.
            taskLst.stream().map(x -> BIZ_DATA_GETTER_TASK_POOL.submit(x, RequestContext.get())).collect(Collectors.toList()).forEach(f -> {
                try {
                    f.get(AbstractReconciliationService.getMAX_THREDTOMEOUT().intValue(), TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION", String.format(ResManager.loadKDString("线程异常中断: %s", "BizDataService_14", "fi-ai-mservice", new Object[0]), e.getMessage())), new Object[0]);
                } catch (ExecutionException e) {
                    throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION", String.format(ResManager.loadKDString("线程执行异常: %s", "BizDataService_15", "fi-ai-mservice", new Object[0]), e.getMessage())), new Object[0]);
                } catch (Exception e) {
                    throw new KDException(e, new ErrorCode("THREAD_POOL_EXECUTION", String.format(ResManager.loadKDString("线程执行出错: %s", "BizDataService_16", "fi-ai-mservice", new Object[0]), e.getMessage())), new Object[0]);
                }
            });
        }
        return this.result;
    }

    /**
     * For callers that schedule the tasks themselves. It skips the assist narrowing and the size
     * ordering done by getBizData, and returns an empty list when the task is already stopped. The
     * returned callables are not started.
     */
    public List<BizDataServiceCallableWrapper<Boolean>> getBizDataCallableTasks(){
        if (CheckSttopUtil.isStoped(param.getDataType(),param.getTaskInfo()))
            return Collections.emptyList();
        compile();
        if (param.getBillIdSet() != null && !param.getBillIdSet().isEmpty()) {
            idFilter = new QFilter("id", "in", param.getBillIdSet());
        }
        return generateBuildResultTasks();
    }

    /**
     * In preview, generateBuildResultTasks calls each callable at once on this thread and returns
     * null. Data goes to previewHandler rather than to result.
     */
    public void preview(BizDataServicePreviewHandler previewHandler) {
        this.previewMode = true;
        this.previewHandler = previewHandler;
        compile();
        generateBuildResultTasks();
    }

    /**
     * Returns without querying when the task is already over. AlgoX is chosen when date splitting
     * produced more than one filter set, when the AlgoX button in paramModel is on, or under the
     * global rule: not preview, switch on, not detail, app whitelisted. Otherwise plain paged
     * queries are used.
     */
    private void handleBillData(BizDataSourceConfig cfg, QFilter[] filters) {
        TaskInfo taskInfo = paramModel.getTaskInfo();
        if (TaskDao.isTaskOver(taskInfo)) return;
        List<QFilter[]> splitFilters = getSplitFilters(filters, cfg.getRuleEntryId());
        // The whole load runs while holding this map's monitor. Within one service instance, loads
        // of different configs therefore proceed one at a time, and the shared
        // SelectedSourceEntity updates in LoadSourceRowsExt do not interleave.
        synchronized (this.selectedEntities) {
            boolean splitAlgox = splitFilters.size() > 1;
            boolean buttonAlgox = paramModel.isEnableAlgox();// 有个按钮可以开启算子功能
            boolean oriAlgox = !previewMode && enable_algox && DataTypeEnum.Detail != param.getDataType() && enable_algox_apps.contains(param.getAppNumber());  //原有算子逻辑

            if (!splitAlgox && !buttonAlgox && !oriAlgox) {
                handleBillData4Normal(cfg, splitFilters);
            } else {
                load4AlgoxPatch(cfg, this.selectedEntities.get(cfg.getRuleEntryId() + ""), splitFilters);
            }
        }
    }

    /**
     * Reads the frm app parameters of the accounting org: ruleid, beginyear parsed as yyyy-MM-dd,
     * and daterange parsed as an int. A beginyear in another format throws ParseException, which
     * compile wraps in a KDBizException.
     */
    private void initSysParam() throws ParseException {
        long orgId = param.getAcctOrgID();
        String appId = AppMetadataCache.getAppInfo("frm").getId();
        AppParam appParam = new AppParam(appId, "10", orgId, 0L);
        Object ruleIdObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "ruleid");
        this.ruleEntryIdStr = String.valueOf(ruleIdObj);
        Object beginYearObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "beginyear");
        if (beginYearObj != null) {
            this.minDate = DateUtil.parseStrToDate(beginYearObj.toString(), "yyyy-MM-dd");
        }
        Object dateRangeObj = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "daterange");
        if (dateRangeObj != null) {
            this.splitStep = Integer.parseInt(dateRangeObj.toString());
        }
    }

    /**
     * 获取根据时间拆分后的筛选条件
     */
    private List<QFilter[]> getSplitFilters(QFilter[] filters, Long ruleEntryId) {
        // Without a split flag, the original array is the only element. With one, dates walk back
        // from the period begindate B in steps of splitStep months while still after minDate, and
        // each step stores [upper, lower]. With a step of 6 and minDate 12 months before B, this
        // gives [B, B-6], [B-6, B-12] and a final step holding only B-12, so three filter sets.
        // The loop ends because needSplit allows splitting only with minDate set, minDate not
        // after B and a positive step.
        List<QFilter[]> splitFilters = new ArrayList<>(filters.length);
        if (needSplitMap.get(ruleEntryId) != null && needSplitMap.get(ruleEntryId)) {
            Date maxDate = this.period.getDate("begindate");
            List<Date[]> dateStepList = new ArrayList<>(12);
            while (maxDate.after(this.minDate)) {
                Date[] dateArr = new Date[2];
                dateArr[0] = maxDate;
                maxDate = DateUtil.addMonth(maxDate, -this.splitStep);
                dateArr[1] = maxDate;
                dateStepList.add(dateArr);
            }
            Date[] lastStep = new Date[2];
            lastStep[0] = maxDate;
            dateStepList.add(lastStep);
            // tmpList is reused for every slice and cleared after each slice's array is built.
            List<QFilter> tmpList = new ArrayList<>(filters.length);
            String dateField = "";
            QFilter oriDateFilter = null, dateStepFilter = null;
            for (int i = 0; i < dateStepList.size(); i++) {
                Date[] dates = dateStepList.get(i);
                for (QFilter filter : filters) {
                    // Each slice works on a copy, so the original filters stay unchanged for the
                    // next slice.
                    QFilter copy = filter.copy();
                    if (!CON_START_DATE.equals(copy.getValue())) {
                        // Nested case: the nest whose value is the token supplies the date field.
                        // The token is then rewritten in the filter's text form and reparsed.
                        if (copy.toString().contains(CON_START_DATE)) {
                            List<QFilter.QFilterNest> nests = copy.getNests(false);
                            for (QFilter.QFilterNest nest : nests) {
                                oriDateFilter = nest.getFilter();
                                if (CON_START_DATE.equals(oriDateFilter.getValue())) {
                                    dateField = oriDateFilter.getProperty();
                                    break;
                                }
                            }
                            String expression = copy.toString();
                            logger.info("getSplitFilters expression : {}", expression);
                            // Last slice: the token becomes a single parameter bound to the oldest
                            // bound, so only rows before it are taken.
                            if (i == dateStepList.size() - 1) {
                                dateStepFilter = QFilter.of(expression.replace(CON_START_DATE, "?"), new Object[]{dates[0]});
                            } else {
                                // Other slices: the text is cut at the token and rebuilt with "?
                                // AND field>=? " in its place. For example, "A con_startdate B"
                                // becomes "A ? AND field>=? B", bound to [upper, lower].
                                String[] expressionArr = expression.split(CON_START_DATE);
                                expression = expressionArr[0] + "? AND " + dateField + ">=" + "? ";
                                if (expressionArr.length > 1) {
                                    expression += expressionArr[1];
                                }
                                dateStepFilter = QFilter.of(expression, new Object[]{dates[0], dates[1]});
                            }
                            tmpList.add(dateStepFilter);
                            continue;
                        }
                        // 不含开始日期的条件直接保留
                        tmpList.add(copy);
                        continue;
                    }
                    // Top-level case: the filter compares the date field directly with the token.
                    // needSplit allows only "<", so it becomes field < upper, plus field >= lower
                    // on every slice except the last.
                    dateField = copy.getProperty();
                    if (i == dateStepList.size() - 1) {
                        tmpList.add(new QFilter(dateField, "<", dates[0]));
                    } else {
                        tmpList.add(new QFilter(dateField, "<", dates[0]));
                        tmpList.add(new QFilter(dateField, ">=", dates[1]));
                    }
                }
                splitFilters.add(tmpList.toArray(new QFilter[0]));
                tmpList.clear();
            }
        } else {
            splitFilters.add(filters);
        }
        return splitFilters;
    }

    /**
     * Each slice is passed through BigFilter.getNormalQFilter and the slices are loaded one after
     * another. A stopped, non-preview task loads nothing.
     */
    private void handleBillData4Normal(BizDataSourceConfig cfg, List<QFilter[]> splitFilters) {
        List<QFilter[]> bigFilterList = new ArrayList<>(splitFilters.size());
        for (QFilter[] splitFilter : splitFilters) {
            bigFilterList.add(BigFilter.getNormalQFilter(splitFilter));
        }
        SelectedSourceEntity sourceEntity = this.selectedEntities.get(cfg.getRuleEntryId() + "");
        if (!this.previewMode && CheckSttopUtil.isStoped(param.getDataType(), param.getTaskInfo()))
            return;
        for (QFilter[] splitFilter : bigFilterList) {
            load(cfg, sourceEntity, splitFilter);
        }
    }

    private void load(BizDataSourceConfig cfg, SelectedSourceEntity sourceEntity, QFilter[] filters) {
        // round and size only feed the log text, and rows starts null and serves as the page
        // holder. In preview, the handler first receives the original filters and the union of
        // dimension props across all configs. It then supplies its own select string, filters and
        // row limit. Outside preview, top stays -1.
        TaskInfo taskInfo = paramModel.getTaskInfo();
        if (TaskDao.isTaskOver(taskInfo)) return;
        DynamicObjectCollection rows = null;
        int round = 0, size = this.selectedEntities.size();
        String selectString = sourceEntity.getSelectString();
        int top = -1;
        if (this.previewMode) {
            this.previewHandler.setOriginalFilters(filters);
            Map<String, Set<String>> dimPropMap = new HashMap<>();
            for (BizDataSourceConfig sourceConfig : this.param.getSourceConfigs()) {
                Map<String, String> configDimPropMap = sourceConfig.getDimPropMap();
                for (Map.Entry<String, String> entry : configDimPropMap.entrySet()) {
                    Set<String> dimProps = dimPropMap.get(entry.getKey());
                    if (dimProps == null) {
                        dimProps = new HashSet<>();
                        dimPropMap.put(entry.getKey(), dimProps);
                    }
                    dimProps.add(entry.getValue());
                }
            }
            this.previewHandler.setDimPropMap(dimPropMap);
            selectString = this.previewHandler.getSelectString();
            filters = this.previewHandler.getQueryFilter();
            top = this.previewHandler.getQueryTop();
        }
        // The logged OQL shows the compiled select string even when preview has replaced it.
        StringBuilder sbInfo = new StringBuilder(ResManager.loadKDString("开始查询round-", "BizDataService_3", "fi-ai-mservice", new Object[0]));
        sbInfo.append(ResManager.loadKDString("，取数规则分录ID：", "BizDataService_7", "fi-ai-mservice", new Object[0])).append(cfg.getRuleEntryId()).append(", oql=select ").append(sourceEntity.getSelectString()).append(" from ").append(param.getEntityKey()).append(" where ").append(Arrays.toString(filters));
        logger.info(sbInfo.toString());
        // Both cost entities get a sharding hint that limits the physical table to the business
        // org ids and to dates from the period's begin to its end. The hint is set before the
        // query and closed afterwards, even when the query throws.
        if (!"cal_costrecord_subentity".equals(param.getEntityKey()) && !"cal_costadjust_subentity".equals(param.getEntityKey())) {
            queryBizData(selectString, filters, top, cfg, sourceEntity, round, size, rows);
        } else {
            //成本核算实体按核算组织和期间日期设置分片提示
            boolean costRecordFlag = "cal_costrecord_subentity".equals(param.getEntityKey());
            String table = costRecordFlag ? "t_cal_calcostrecord" : "t_cal_costadjustbill";
            String orgField = costRecordFlag ? "fcostaccountid" : "fcostaccount";
            String dateField = "fbookdate";
            ShardingHintContext ctx = ShardingHintContext.create(table,
                new ShardingHintContext.ShardingHintCondition(orgField, FilterType.in_range, this.paramModel.getBizOrgIds()),
                new ShardingHintContext.ShardingHintCondition(dateField, FilterType.ge, this.period.getDate("begindate")),
                new ShardingHintContext.ShardingHintCondition(dateField, FilterType.le, this.period.getDate("enddate")));
            try {
                ctx.set();
                queryBizData(selectString, filters, top, cfg, sourceEntity, round, size, rows);
            } finally {
                if (ctx != null) {
                    ctx.close();
                }
            }
        }

    }

    /**
     * 查询业务数据
     * @param selectString 查询字段
     * @param filters 过滤条件
     * @param top top
     * @param cfg 取数规则配置
     * @param sourceEntity 源实体
     * @param round 第几次原始单据查询
     * @param size 总共原始单据查询次数
     * @param rows row
     */
    private void queryBizData(String selectString, QFilter[] filters, int top, BizDataSourceConfig cfg, SelectedSourceEntity sourceEntity, int round, int size, DynamicObjectCollection rows) {
        // Opens the dataset and closes it in finally. An empty result stops here, and preview
        // hands the dataset to its handler instead of building sums.
        FrmLogger frmLogger = paramModel.getFrmLogger();
        DataSet dsBizData = FrmQueryServiceHelper.queryDataSet(frmLogger, getClass().getName(), param.getEntityKey(), selectString, filters, null, top);
        try {
            if (dsBizData.isEmpty()) return;
            if (this.previewMode) {
                this.previewHandler.handleDataSet(dsBizData);
                return;
            }
            DataSet sumBizData;
            //非明细取数，且只有一个金额取数公式变量时执行分组汇总处理
            if (DataTypeEnum.Detail != paramModel.getDataType() && !paramModel.isExportDetail() && cfg.getAmountGetHandle().getVars().size() == 1) {
                Collection<String> groupBySet = cfg.getDimPropMap().values();
                Set<String> aliasSet = new HashSet<>(groupBySet.size());
                for (String groupField : groupBySet) {
                    aliasSet.add(sourceEntity.getFldAlias().get(groupField));
                }
                if (StringUtils.isNotEmpty(param.getCurrencyField()))
                    aliasSet.add(sourceEntity.getFldAlias().get(param.getCurrencyField()));
                GroupbyDataSet groupByBizData = dsBizData.groupBy(aliasSet.toArray(new String[0]));
                List<IVariableMode> amountFields = cfg.getAmountGetHandle().getVars();
                // Aliases come from fldAlias, which BuildSelectString filled during compile.
                Set<String> sumFields = new HashSet<>(amountFields.size());
                for (IVariableMode variableMode : amountFields) {
                    sumFields.add(sourceEntity.getFldAlias().get(variableMode.getVar()));
                }
                for (String sumField : sumFields) {
                    groupByBizData.sum(sumField);
                }
                sumBizData = groupByBizData.finish();
            } else {
                sumBizData = dsBizData;
            }
            List<Row> pageRows = new ArrayList<>(pageSize);
            int index = 0;
            RowMeta rowMeta = sumBizData.getRowMeta();
            int cols = rowMeta.getFieldCount();
            //分页处理数据时不使用事务
            try (TXHandle h = TX.notSupported()) {
                while (sumBizData.hasNext()) {
                    Row row = sumBizData.next();
                    // Values are copied into a PersistedArrayRow, so the page keeps them after the
                    // cursor moves on.
                    Object[] values = new Object[cols];
                    for (int i = 0; i < cols; i++) {
                        values[i] = row.get(i);
                    }
                    PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values, false);
                    pageRows.add(prow);
                    index++;
                    // Every pageSize rows, the page is converted to plain DynamicObjects, grouped
                    // by bill id and built, and then both buffers are cleared.
                    if (index % pageSize == 0) {
                        rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), sumBizData.getRowMeta(), "PlainObject");
                        Map<Object, List<DynamicObject>> rowsMap = LoadSourceRowsExt(sourceEntity, rows);
                        buildEachConfig(sourceEntity, cfg, rowsMap);
                        rows.clear();
                        pageRows.clear();
                        logger.info("having round-" + round + ",当前已处理行数=" + index);
                    }
                }
                // Flushes the remainder, for example the last 500 of 4500 rows.
                if (!pageRows.isEmpty()) {
                    rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), sumBizData.getRowMeta(), "PlainObject");
                    Map<Object, List<DynamicObject>> rowsMap = LoadSourceRowsExt(sourceEntity, rows);
                    buildEachConfig(sourceEntity, cfg, rowsMap);
                    rows.clear();
                    pageRows.clear();
                    logger.info("had round-" + round + ",当前已处理行数=" + index);
                }
            }
        } finally {
            if (dsBizData != null) dsBizData.close();
        }
    }


    /**
     * AlgoX variant. All slices are read through one DataRangeHolder, grouped by dimension and
     * currency aliases, and reduced with SumGroupReduceFunction over every amount alias, whatever
     * the number of amount variables. The commit timeout is the thread timeout property, but never
     * less than 180 seconds.
     */
    private void load4AlgoxPatch(BizDataSourceConfig cfg, SelectedSourceEntity sourceEntity, List<QFilter[]> splitFilters) {
        DynamicObjectCollection rows = null;
        int round = 0, size = this.selectedEntities.size();
        JobSession session = AlgoX.createSession(BizDataService.class.getName(), "bizDataService");
        Map<String, SelectedSourceEntity> resultIdMap = new HashMap<>(1, 1.0F);
        Integer timeoutTime = Math.max(180, Integer.parseInt(System.getProperty("prop.fi.ai.thread.timeoutsecs", Integer.toString(180))));
        // A stopped task closes the session and returns before any job is built.
        if (CheckSttopUtil.isStoped(param.getDataType(), param.getTaskInfo())) {
            session.close();
            return;
        }
        DataRangeHolder holder = new DataRangeHolder(this.param, cfg, sourceEntity, splitFilters);
        Collection<String> groupBySet = holder.getCfg().getDimPropMap().values();
        Set<String> aliasSet = new HashSet<>(groupBySet.size());
        for (String groupField : groupBySet) {
            aliasSet.add(sourceEntity.getFldAlias().get(groupField));
        }
        if (StringUtils.isNotEmpty(param.getCurrencyField()))
            aliasSet.add(sourceEntity.getFldAlias().get(param.getCurrencyField()));
        DataInputFactory factory = new DataInputFactory(holder);
        DataSetX bizDataX = session.fromInput(factory.createQueryBizDataInput());
        Input[] bigInputs = factory.createQueryBigDataInput();
        // When the factory yields big-field inputs, BIG_FIELD joins the grouping keys. The rows
        // are then joined with the big-field query on BIG_FIELD, and the big property column is
        // dropped from the selection.
        if (bigInputs.length > 0) {
            //大字段条件单独查询后再关联
            aliasSet.add(DataInputFactory.BIG_FIELD);
            DataSetX bigFieldX = session.fromInput(factory.createQueryBigDataInput());
            String[] fields = bizDataX.getRowMeta().getFieldNames();
            List<String> newFields = new ArrayList<>(fields.length);
            String bigPropName = factory.getBigFilter().getBigProp().toString();
            for (String field : fields) {
                if( !field.equals(bigPropName)){
                    newFields.add(field);
                }
            }
            bizDataX = bizDataX.join(bigFieldX).on(DataInputFactory.BIG_FIELD, DataInputFactory.BIG_FIELD).select(newFields.toArray(new String[0]), new String[0]);
        }
        List<IVariableMode> amountFields = cfg.getAmountGetHandle().getVars();
        Set<String> sumFields = new HashSet<>(amountFields.size());
        for (IVariableMode variableMode : amountFields) {
            sumFields.add(sourceEntity.getFldAlias().get(variableMode.getVar()));
        }
        DataSetX bizDataSetX = bizDataX.groupBy(aliasSet.toArray(new String[0])).reduceGroup(new SumGroupReduceFunction(bizDataX.getRowMeta(), sumFields));
        logger.info("结束查询round-" + round + "/" + size);
        DataSetOutput resultSet = new DataSetOutput(bizDataSetX.getRowMeta());
        // Maps the output id back to its source entity, so the output can be read after commit.
        resultIdMap.put(resultSet.getId(), sourceEntity);
        bizDataSetX.output(resultSet);
        try {
            // Blocks for up to timeoutTime seconds. Commit and running timeouts propagate to the
            // task callable, which records the task as ERROR.
            session.commit(timeoutTime.intValue(), TimeUnit.SECONDS);
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        for (Map.Entry<String, SelectedSourceEntity> entry : resultIdMap.entrySet()) {
            DataSet outDataSet = session.readDataSet(entry.getKey());
            // An id column set to "0" is appended to the grouped output before it is paged, the
            // same way as in queryBizData.
            outDataSet = outDataSet.addNullField("id").updateField("id", "0");
            RowMeta rowMeta = outDataSet.getRowMeta();
            int cols = rowMeta.getFieldCount();
            List<Row> pageRows = new ArrayList<>(pageSize);
            int index = 0;
            while (outDataSet.hasNext()) {
                Row row = outDataSet.next();
                Object[] values = new Object[cols];
                for (int i = 0; i < cols; i++)
                    values[i] = row.get(i);
                PersistedArrayRow prow = new PersistedArrayRow(rowMeta, values, false);
                pageRows.add(prow);
                index++;
                if (index % pageSize == 0) {
                    rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), rowMeta, "PlainObject");
                    Map<Object, List<DynamicObject>> rowsMap = LoadSourceRowsExt(entry.getValue(), rows);
                    buildEachConfig(entry.getValue(), cfg, rowsMap);
                    rows.clear();
                    pageRows.clear();
                    logger.info("having round-" + round + ",当前已处理行数=" + index);
                }
            }
            if (!pageRows.isEmpty()) {
                rows = ORMUtil.toDynamicObjectCollection(pageRows.iterator(), rowMeta, "PlainObject");
                Map<Object, List<DynamicObject>> rowsMap = LoadSourceRowsExt(entry.getValue(), rows);
                buildEachConfig(entry.getValue(), cfg, rowsMap);
                rows.clear();
                pageRows.clear();
                logger.info("had round-" + round + ",当前已处理行数=" + index);
            }
            outDataSet.close();
        }
        session.close();
    }


    /**
     * Groups one page by bill primary key. The property map is first rebuilt from this page's row
     * type, so buildEachConfig can read values by variable name. When the primary key has no
     * column in the page, every row falls under bill id 0L. A null or empty page gives an empty
     * map.
     */
    private Map<Object, List<DynamicObject>> LoadSourceRowsExt(SelectedSourceEntity sourceEntity, DynamicObjectCollection rows) {
        IDataEntityProperty pkProperty = this.mainEntityType.getPrimaryKey();
        String pkPropName = pkProperty.getName();
        Map<Object, List<DynamicObject>> sourceRows = new HashMap<>();
        if (rows == null || rows.isEmpty())
            return sourceRows;
        DynamicObjectType dType = rows.getDynamicObjectType();
        BuildSourceRowPropsDictory(sourceEntity, dType);
        DynamicProperty pkProp = sourceEntity.getFldProperties().get(pkPropName);
        Object billId = null;
        if (pkProp == null)
            billId = 0L;
        for (DynamicObject row : rows) {
            if (pkProp != null)
                billId = pkProp.getValueFast(row);
            (sourceRows.computeIfAbsent(billId, p -> new ArrayList<>())).add(row);
        }
        return sourceRows;
    }

    private List<BizDataServiceCallableWrapper<Boolean>> generateBuildResultTasks() {
        // Builds the filters shared by all configs once: account, status, assist and currency. A
        // single factory then captures them and makes one callable per config.
        QFilter acctFilter = getAcctFilter();
        String fldKey = "billstatus";
        IDataEntityProperty prop = this.mainEntityType.findProperty(fldKey);
        // Entities that have a billstatus field only take bills with a status of "C" or above.
        QFilter statusF = null;
        if (prop != null) {
            statusF = new QFilter(fldKey, ">=", "C");
        }
        QFilter assFilter = null;
        // Union of dimension prop names per assist key across all configs.
        Map<String, Set<String>> dimPropsMap = new HashMap<>();

        for (BizDataSourceConfig c : param.getSourceConfigs()) {
            Map<String, String> dimProp = c.getDimPropMap();
            for (Map.Entry<String, String> e : dimProp.entrySet()) {
                Set<String> props = dimPropsMap.get(e.getKey());
                if (props == null) {
                    props = new HashSet<>();
                    dimPropsMap.put(e.getKey(), props);
                }

                props.add(e.getValue());
            }
        }

        // Assist ids come from the preview handler in preview, otherwise from the biz assist map
        // when it is non-empty, otherwise from the request's assist map.
        Map<String, Set<Object>> assistIdSetMap = new HashMap<>(6);
        if (this.previewMode) {
            for (Map.Entry<String, Set<Long>> entry : this.previewHandler.getBizAssistMap().entrySet()) {
                assistIdSetMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
            }
        } else if (param.getBizAssistIdSetMap() != null && param.getBizAssistIdSetMap().size() > 0) {
            assistIdSetMap = param.getBizAssistIdSetMap();
        } else {
            assistIdSetMap = param.getAssIdSetMap();
        }

        for (Map.Entry<String, Set<Object>> assEntry : assistIdSetMap.entrySet()) {
            Set<Object> idSet = assEntry.getValue();
            // An assist key with a null or empty id set can match nothing, so no tasks are made at
            // all. The result is an empty list, including in preview.
            if (idSet == null || idSet.isEmpty()) return new ArrayList<>(0);
            Set<String> dimPropNames = dimPropsMap.get(assEntry.getKey());
            // Keys without a dimension prop add no condition. For example, {customer:[1,2]} with
            // props customer and entry.customer gives customer in (1,2) AND entry.customer in
            // (1,2).
            if (dimPropNames == null) continue;
            for (String propName : dimPropNames) {
                QFilter propFilter = new QFilter(propName, "in", idSet);
                if (assFilter == null) {
                    assFilter = propFilter;
                    continue;
                }
                assFilter = assFilter.and(propFilter);
            }
        }
        final QFilter statusFCopy = statusF;
        final QFilter assFilterCopy = assFilter;


        QFilter curFilter = null;
        // Detail and local-currency runs filter on the single chosen currency, unless it is 0.
        // Other runs filter on the param's currency id list when that list is non-empty. Without a
        // currency field, no currency filter is made.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(param.getCurrencyField())) {
            if (DataTypeEnum.Detail == paramModel.getDataType() || paramModel.isLocalCurrency()) {
                if (paramModel.getCurrency() != 0)
                    curFilter = new QFilter(param.getCurrencyField(), "=", paramModel.getCurrency());
            } else {
                if (param.getCurrencyIds().size() > 0)
                    curFilter = new QFilter(param.getCurrencyField(), "in", param.getCurrencyIds());
            }
        }
        final QFilter currencyFilter = curFilter;
        // Captured on the submitting thread, so each worker's FrmLogger records its parent thread.
        String parentThreadId = Thread.currentThread().getId() + "";

        Function<BizDataSourceConfig, Callable<Boolean>> func = c -> new Callable<Boolean>() {
            public Boolean call() throws Exception {
                TaskStatusEnum taskStatusEnum = null;
                ReconcilationResultEnum code = null;
                String[] errorInfo = null;
                // Marks the rule entry as started, builds this config's filter list and loads it.
                // Any Throwable is logged, recorded as ERROR with a summary cut to
                // ERROR_SUMMARY_MAX_LENGTH, and rethrown as KDException. finally reports the
                // outcome unless MQ is enabled; on success the status and code passed are null.
                Long taskEntryId = c.getTaskEntryId();
                try {
                    if (paramModel.getTaskInfo() != null)
                        TaskDao.startExecuteRuleEntry(paramModel.getTaskInfo().getId(), c.getRuleEntryId(), taskEntryId);
                    paramModel.getFrmLogger().setParentThread(parentThreadId);
                    QFilter billFilter = null;
                    // compile has replaced the bill filter expression with a Base64-serialized
                    // QFilter, so it is deserialized here.
                    if (c.getBillFilter() != null) {
                        String expr = c.getBillFilter().getExpression();
                        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(expr)) {
                            billFilter = (QFilter) SerializationUtils.deSerializeFromBase64(expr);
                        }
                    }
                    QFilter periodFilter = getPeriodFilter(c);
                    List filterList = new ArrayList(10);
                    if (currencyFilter != null) filterList.add(currencyFilter);
                    if (idFilter != null) {
                        filterList.add(idFilter);
                    }
                    if (param.getRecordIds() != null && !param.getRecordIds().isEmpty()) {
                        filterList.add(new QFilter("id", "not in", param.getRecordIds()));
                    }
                    if (acctFilter != null) {
                        filterList.add(acctFilter);
                    }
                    if (assFilterCopy != null) {
                        filterList.add(assFilterCopy);
                    }
                    //固定资产卡片台账处理期末时，不加期间过滤
                    if ("fa_card_fin".equalsIgnoreCase(param.getEntityKey()) && BizDataTypeEnum.Close == c.getType()) {
                        filterList.add(billFilter);
                        if (statusFCopy != null) {
                            filterList.add(statusFCopy);
                        }
                    } else {
                        if (periodFilter != null) filterList.add(periodFilter);
                        if (billFilter != null) filterList.add(billFilter);
                        // Init runs drop the billstatus filter.
                        if (!param.isInit() && statusFCopy != null) filterList.add(statusFCopy);
                    }
                    if (paramModel.isAnalyzeMode()
                            && DataTypeEnum.Detail == paramModel.getDataType()
                            && paramModel.getAnalyzeBillId() > 0L) {//分析模式下明细取数只取指定单据
                        filterList.add(new QFilter("id", "=", paramModel.getAnalyzeBillId()));
                    }
                    QFilter[] filters = new QFilter[filterList.size()];
                    filterList.toArray(filters);
                    TraceOQLUtil.trace(param.getEntityKey(), c, "id", filters, null, -1);
                    handleBillData(c, filters);
                    return true;
                } catch (Throwable e) {
                    String msg = ResManager.loadKDString("对账获取业务数据ID报错：", "BizDataService_8", "fi-ai-mservice", new Object[0]);
                    String errorMsg = msg + ThrowableHelper.toString(e);
                    logger.error(errorMsg);
                    taskStatusEnum = TaskStatusEnum.ERROR;
                    code = ReconcilationResultEnum.error;
                    errorInfo = new String[]{errorMsg.length() > TaskInfo.ERROR_SUMMARY_MAX_LENGTH ? errorMsg.substring(0, TaskInfo.ERROR_SUMMARY_MAX_LENGTH) : errorMsg, errorMsg};
                    throw new KDException(errorMsg);
                }
                finally {
                    TaskInfo taskInfo = paramModel.getTaskInfo();
                    if (!paramModel.isEnableMq() && taskInfo != null) {
                        TaskDao.finishExecuteRuleEntry(taskInfo.getId(), c.getRuleEntryId(), taskEntryId, " ");
                        AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), taskInfo.getId().toString(), code, null, taskStatusEnum, 1, errorInfo);
                    }
                }
            }

        };
        // Outside preview, returns unstarted wrappers that carry each config's task size for
        // ordering.
        if (!this.previewMode) {
            List<BizDataServiceCallableWrapper<Boolean>> tasks = new ArrayList<>();
            this.param.getSourceConfigs().stream().forEach(c -> tasks.add(new BizDataServiceCallableWrapper<>(c.getTaskSize(),func.apply(c))));
            return tasks;
        } else {
            // Preview runs every callable here in config order. The first failure stops the rest
            // and is rethrown as KDBizException.
            try {
                for (BizDataSourceConfig c : this.param.getSourceConfigs()) {
                    func.apply(c).call();
                }
                return null;
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()),
                        e.getMessage()));
            }
        }
    }

    /**
     * Keeps only keys present in both maps whose request set is non-empty, and intersects each
     * such set with the biz set. retainAll changes the request's set in place. For example,
     * {customer:[1,2,3], material:[5]} with biz {customer:[2,3,4]} gives {customer:[2,3]}, and
     * material is dropped.
     */
    private Map<String, Set<Object>> mergeAssist(Map<String, Set<Object>> assIdSetMap, Map<String, Set<Object>> bizAssistIdSetMap) {
        Map<String, Set<Object>> assistMap = new HashMap<>(assIdSetMap.size());
        for (Map.Entry<String, Set<Object>> entry : assIdSetMap.entrySet()) {
            if (!bizAssistIdSetMap.containsKey(entry.getKey())) continue;
            Set<Object> bizAssist = bizAssistIdSetMap.get(entry.getKey());
            Set<Object> assist = entry.getValue();
            if (assist == null || assist.size() == 0) continue;
            assist.retainAll(bizAssist);
            assistMap.put(entry.getKey(), assist);
        }
        return assistMap;
    }

    /**
     * Parses every DATE('…') literal in order of appearance. Text containing ':' is parsed as
     * yyyy-MM-dd HH:mm:ss, anything else as yyyy-MM-dd. An unparsable literal throws KDException
     * naming its text.
     */
    private List<Date> handleExprContainsDate(String expr) {
        Matcher m = EXPR_DATE_PATTERN.matcher(expr);
        List<Date> dateLst = new ArrayList<>();
        while (m.find()) {
            try {
                String dateStr = m.group(1);
                DateFormat dFormat;
                if (dateStr.contains(":")) {
                    dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                } else {
                    dFormat = new SimpleDateFormat("yyyy-MM-dd");
                }
                dateLst.add(dFormat.parse(dateStr));
            } catch (ParseException e) {
                throw new KDException(ThrowableHelper.toString(e, "dateStr: %s",
                        new Object[]{m.group(1)}));
            }
        }
        return dateLst;
    }

    /**
     * Turns a bill filter formula into a parameterized QFilter. Period tokens become literal
     * values. Date tokens and DATE literals become ? placeholders, with Date parameters in text
     * order.
     */
    private QFilter dealConFormular(String expr, Long ruleEntryId, BizDataTypeEnum bizDataTypeEnum) {
        QFilter filter = null;
        // con_period_year and con_period_number are replaced before con_period, which is a prefix
        // of both. In the reverse order they would become the period id followed by _year or
        // _number.
        if (expr.indexOf("con_period_year") > -1) {
            expr = expr.replaceAll("con_period_year", this.period.getString("periodyear"));
        }

        if (expr.indexOf("con_period_number") > -1) {
            expr = expr.replaceAll("con_period_number", this.period.getString("periodnumber"));
        }

        if (expr.indexOf("con_period") > -1) {
            expr = expr.replaceAll("con_period", this.period.getString("id"));
        }
        Map<String, Date> dateMap = new HashMap<>();

        // The split decision is taken on the text after period substitution and stored for
        // getSplitFilters. When splitting, con_startdate gets no parameter and stays in the
        // formula as a token.
        boolean needSplit = needSplit(bizDataTypeEnum, ruleEntryId, expr);
        needSplitMap.put(ruleEntryId, needSplit);
        if (!needSplit) {
            dateMap.put(CON_START_DATE, this.period.getDate("begindate"));
        }
        dateMap.put("con_enddata", this.period.getDate("enddate"));
        // con_preperiod_enddate is the day before the period begindate.
        dateMap.put("con_preperiod_enddate", DateUtil.addDay(this.period.getDate("begindate"), -1));
        List<Date> dateValues = buildDateParams(expr, dateMap);
        // Keys are replaced only after buildDateParams has read their order. When no key occurs,
        // the text is left unchanged.
        if (!dateValues.isEmpty()) {
            for (String key : dateMap.keySet()) {
                expr = expr.replace(key, "?");
            }
        }
        List<Date> dateLst = handleExprContainsDate(expr);
        // Each literal's date goes after the placeholders that precede it. For example, "a >= ?
        // AND b < DATE('…') AND c <= ?" with [d1, d2]: the first split segment holds one ?, so the
        // literal's date L is inserted at 1, giving [d1, L, d2], and index moves to 2.
        if (!dateLst.isEmpty()) {
            String[] split = expr.split(EXPR_DATE_REGEX);
            int index = 0;
            for (int i = 0; i < dateLst.size(); i++) {
                int count = split[i].split("\\?").length - 1;
                dateValues.add(index + count, dateLst.get(i));
                index += (count + 1);
            }
            expr = expr.replaceAll(EXPR_DATE_REGEX, "?");
        }
        // With no date parameters, the formula is parsed with an empty argument array.
        if (dateValues.isEmpty()) {
            filter = QFilter.of(expr, new Object[0]);
        } else
            filter = QFilter.of(expr, dateValues.toArray());
        return filter;
    }

    /**
     * 判断时候需要根据时间拆分
     *
     * @param ruleEntryId     取数规则分录
     */
    private Boolean needSplit(BizDataTypeEnum bizDataTypeEnum, Long ruleEntryId, String expr) {
        // The ruleid check is a substring test on its text. True is returned only when all of
        // these hold: minDate is set and not after the period begindate, splitStep is positive,
        // and the con_startdate condition, top-level or nested, compares with "<". A formula
        // without the token returns false.
        if (this.ruleEntryIdStr != null && this.ruleEntryIdStr.contains(String.valueOf(ruleEntryId))) {
            //借、贷方不需要拆分
            if (bizDataTypeEnum == BizDataTypeEnum.Debit || bizDataTypeEnum == BizDataTypeEnum.Credit) {
                return false;
            }
            Date maxDate = this.period.getDate("begindate");
            if (this.minDate == null || this.minDate.after(maxDate)) return false;
            //按几个月拆分，不大于0则不拆分
            if (this.splitStep <= 0) return false;
            String maxCp = "";
            QFilter oriDateFilter = QFilter.of(expr, new Object[0]), tmpFilter = null;
            if (CON_START_DATE.equals(oriDateFilter.getValue())) {
                maxCp = oriDateFilter.getCP().trim();
            } else {
                if (oriDateFilter.toString().contains(CON_START_DATE)) {
                    List<QFilter.QFilterNest> nests = oriDateFilter.getNests(false);
                    for (QFilter.QFilterNest nest : nests) {
                        tmpFilter = nest.getFilter();
                        if (CON_START_DATE.equals(tmpFilter.getValue())) {
                            maxCp = tmpFilter.getCP();
                            logger.info("needSplit filter : {}", oriDateFilter.toString());
                            break;
                        }
                    }
                } else {
                    return false;
                }
            }
            if (!"<".equals(maxCp)) return false;//暂时只支持<
            return true;
        }
        return false;
    }

    private List<Date> buildDateParams(String exp, Map<String, Date> dateMap) {
        // Scans left to right. Each round takes the key that occurs earliest in the remaining text
        // and cuts the text after it, so parameters follow text order and repeated keys repeat.
        // For example, "x >= con_preperiod_enddate AND y <= con_enddata" gives [begindate minus
        // one day, enddate].
        List<Date> dateParams = new ArrayList<>();
        while (!exp.isEmpty()) {
            String firstOccurKey = null;
            int firstOccurIndex = exp.length() - 1;
            for (String key : dateMap.keySet()) {
                int index = exp.indexOf(key);
                if (index >= 0 && index < firstOccurIndex) {
                    firstOccurIndex = index;
                    firstOccurKey = key;
                }
            }
            if (firstOccurKey == null)
                break;
            dateParams.add(dateMap.get(firstOccurKey));
            int nextBeginIndex = firstOccurIndex + firstOccurKey.length();
            if (nextBeginIndex >= exp.length())
                break;
            exp = exp.substring(nextBeginIndex);
        }
        return dateParams;
    }

    private QFilter getPeriodFilter(BizDataSourceConfig c) {
        // A configured period field wins and must equal the period id. Otherwise a business date
        // field is bounded by begindate and enddate, both inclusive. With neither field, the
        // result is null and the task has no period restriction.
        QFilter periodFilter = null;
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(c.getPeriodField())) {
            periodFilter = new QFilter(c.getPeriodField(), "=", param.getPeriodid());
        } else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(c.getBizDateField())) {
            periodFilter = (new QFilter(c.getBizDateField(), ">=", this.period.getDate("begindate")))
                    .and(new QFilter(c.getBizDateField(), "<=", this.period.getDate("enddate")));
        }
        return periodFilter;
    }

    private QFilter getAcctFilter() {
        // For apps in the account-book configuration, the id set is treated as book ids. A bill
        // book field filters on them directly. Otherwise, with a book type field, the books are
        // loaded and each contributes (org = book org AND book type = book type), ORed together.
        // In every other case, including when no book loads, the filter is bizOrgField in the id
        // set.
        QFilter acctFilter = null;
        Set<Long> bizOrgIds = this.paramModel.getBizOrgIds();
        if (RecAccountBookUtil.getAppConfig().containsKey(param.getAppNumber())) {
            AppBookConfig abCfg = DapCache.getAppConfig().get(param.getAppNumber());
            if (bizOrgIds != null && bizOrgIds.size() > 0) {
                String billBookField = DapCache.getBillBookField(param.getEntityKey());
                if (kd.bos.dataentity.utils.StringUtils.isBlank(billBookField)) {
                    String billBookTypeField = DapCache.getBillBookTypeField(param.getEntityKey());
                    if (!kd.bos.dataentity.utils.StringUtils.isBlank(billBookTypeField)) {
                        Map<Object, DynamicObject> bizBooks = BusinessDataServiceHelper.loadFromCache(abCfg.bookEntity,
                                abCfg.bookEntityOrgField + "," + abCfg.bookEntityTypeField,
                                new QFilter[]{new QFilter("id", "in", bizOrgIds)});
                        for (DynamicObject bizBook : bizBooks.values()) {
                            QFilter oneBook = (new QFilter(param.getBizOrgField(), "=", bizBook.getLong(abCfg.bookEntityOrgField + ".id")))
                                    .and(new QFilter(billBookTypeField, "=", bizBook.getLong(abCfg.bookEntityTypeField + ".id")));
                            if (acctFilter == null) {
                                acctFilter = oneBook;
                                continue;
                            }
                            acctFilter = acctFilter.or(oneBook);
                        }
                    }
                } else {
                    acctFilter = new QFilter(billBookField, "in", bizOrgIds);
                }
            }
        }
        if (acctFilter == null)
            acctFilter = new QFilter(param.getBizOrgField(), "in", bizOrgIds);
        return acctFilter;
    }

    private void buildEachConfig(final SelectedSourceEntity selectedSourceEntity, BizDataSourceConfig cfg, Map<Object, List<DynamicObject>> sourceRows) {
        // Turns one page of rows into BizDataKey sums and, where needed, details. Any exception is
        // logged and rethrown as KDBizException carrying the entity name, the last bill id read
        // and the config as JSON.
        Object errorBillId = null;
        try {
            Map<String, DynamicProperty> dic = selectedSourceEntity.getFldProperties();
            Set<Map<String, Object>> assSet = cfg.getAssIdSetList();
            List<List<String>> bizDimKeys = new ArrayList<>(assSet.size());
            // Each assist map of the config becomes a list of "key:value" strings; for example,
            // {customer:100} gives ["customer:100"].
            for (Map<String, Object> assMap : assSet) {
                List<String> dimKey = new ArrayList<>(assSet.size());
                for (Map.Entry assEntry : assMap.entrySet()) {
                    dimKey.add(assEntry.getKey() + ":" + assEntry.getValue());
                }
                bizDimKeys.add(dimKey);
            }

            String entityName = "";
            // Master ids for the page's dimension ids are fetched once per page rather than per
            // row.
            Map<String, Map<Long, Long>> enetityMasterIdMap =
                    this.getMasterIds(selectedSourceEntity, cfg, sourceRows);
            for (List<DynamicObject> rows : sourceRows.values()) {
                for (DynamicObject row : rows) {
                    errorBillId = this.getPropValue(dic, row, this.mainEntityType.getPrimaryKey().getName());
                    Long bizOrgID = 0L;
                    String entity = null;
                    if (DataTypeEnum.Detail == this.param.getDataType() || this.paramModel.isExportDetail()) {
                        bizOrgID = getBizOrgGetHandle().GetVchFldValue(dic, row, null);
                        if (null == bizOrgID) {
                            String error = String.format(ResManager.loadKDString("获取组织值为空，参数：dic=[%1$s]; prop=[%2$s]; row=[%3$s],", "BizDataService_17", "fi-ai-mservice", new Object[0]), dic, this.param.getBizOrgField(), row);
                            throw new KDException(new ErrorCode("NullError_BizDataService", error), new Object[]{error});
                        }
                        entity = this.param.getEntityKey();
                    }

                    BizDataKey key = new BizDataKey();
                    key.setType(cfg.getType());
                    key.setAmountTypeID(cfg.getAmountTypeID());
                    if (DataTypeEnum.Detail == this.param.getDataType() || this.paramModel.isExportDetail()) {
                        key.setEntityKey(entity);
                        key.setBizOrgID(bizOrgID);
                    }
                    key.addRuleEntryId(cfg.getRuleEntryId());
                    // Local-currency runs stamp the chosen currency on every key. Otherwise the
                    // row's own currency is read, and a missing currency field is a configuration
                    // error.
                    if (this.paramModel.isLocalCurrency()) {
                        key.setCurrencyId(this.paramModel.getCurrency());
                    } else {
                        if (StringUtils.isEmpty(this.param.getCurrencyField())) {
                            String dataRuleName = "";
                            String dataRuleNumber = "";
                            String bizObjName = this.param.getEntityKey();
                            String datatype = this.param.getDataType().name();
                            String msg = String.format(ResManager.loadKDString("[名称:编码]为[%1$s:%2$s]的取数规则，取数类型为[%3$s]，业务对象为[%4$s]的分录行，通用设置未配置币别", "ReconciliationParmUtil_0", "fi-frm-common", new Object[0]), dataRuleName, dataRuleNumber, datatype, bizObjName);
                            throw new KDBizException(new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), msg));
                        }
                        key.setCurrencyId(row.getLong(dic.get(this.param.getCurrencyField())));
                    }
                    boolean needIgnore = false;
                    String id = null;
                    // A dimension value of null or 0 either drops the whole row when ignoreEmpty
                    // is set, or is stored as "0".
                    for (Map.Entry<String, SourceFieldGetHandle<Object>> entry : cfg.getDimPropGetHandle().entrySet()) {
                        id = String.valueOf(entry.getValue().GetVchFldValue(dic, row, null));
                        if (id.equals("null") || id.equals("0")) {
                            if (this.param.isIgnoreEmpty()) {
                                needIgnore = true;
                                break;
                            }
                            id = "0";
                        }


                        entityName = entry.getKey();
                        Set<String> valSet = key.getDimDataMap().get(entityName);
                        if (valSet == null) {
                            valSet = new HashSet<>();
                            key.getDimDataMap().put(entityName, valSet);
                        }
                        valSet.add(id);
                    }

                    if (needIgnore) {
                        continue;
                    }
                    String masterId = null;
                    // Master ids come from the master-id handle when it yields a real id.
                    // Otherwise the dimension id is looked up in the page's id-to-masterid map. An
                    // unmapped or non-positive result leaves that entity's set empty.
                    for (Map.Entry<String, SourceFieldGetHandle<Object>> entry : cfg.getDimPropMasterIdGetHandle().entrySet()) {
                        entityName = entry.getKey();
                        masterId = String.valueOf(entry.getValue().GetVchFldValue(dic, row, null));
                        Set<String> valSet = key.getDimMasterIdDataMap().get(entityName);
                        if (valSet == null) {
                            valSet = new HashSet<>();
                            key.getDimMasterIdDataMap().put(entityName, valSet);
                        }
                        if (!"null".equals(masterId) && !"0".equals(masterId)) {
                            valSet.add(masterId);
                            continue;
                        }
                        SourceFieldGetHandle<Object> idSourceFieldGetHandle = cfg.getDimPropGetHandle().get(entityName);


                        Object objSrcId = idSourceFieldGetHandle.GetVchFldValue(dic, row, null);
                        if (null != objSrcId) {
                            Map<Long, Long> masterIdMap = enetityMasterIdMap.get(entityName);
                            if (null != masterIdMap) {
                                Long masterIdLong = masterIdMap.get(Long.parseLong(objSrcId.toString()));
                                if (null != masterIdLong && masterIdLong > 0L) {
                                    masterId = Long.toString(masterIdLong);
                                    valSet.add(masterId);
                                }
                            }
                        }
                    }

                    // With assist lists configured, a row counts only if at least one of its key's
                    // dim key lists contains every entry of at least one assist list.
                    if (!bizDimKeys.isEmpty()) {
                        boolean contains = false;
                        for (List<String> keys : bizDimKeys) {
                            for (List<String> rst : key.getDimKeys()) {
                                if (rst.containsAll(keys)) {
                                    contains = true;
                                    break;
                                }
                            }
                        }
                        if (!contains) continue;
                    }
                    BigDecimal amount = cfg.getAmountGetHandle().GetVchFldValue(dic, row, null);
                    Map<BizDataKey, BigDecimal> resultSum = this.result.getResultSum();
                    // resultSum is shared by every task of this instance, so each merge runs under
                    // resultSumSyncLock.
                    synchronized (this.resultSumSyncLock) {
                        BigDecimal ori = resultSum.get(key);
                        if (ori != null) {
                            resultSum.put(key, ori.add(amount));
                        } else {
                            resultSum.put(key, amount);
                        }
                    }
                    // Zero or null amounts still reach the sum map but never produce a detail.
                    if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Details are recorded in detail mode for debit and credit keys only. In
                    // export-detail mode they are recorded only when the key's master-id
                    // dimensions match the exported assist selection.
                    boolean needExportDetail = (this.paramModel.isExportDetail() && isAssistToExport(key));
                    if (DataTypeEnum.Detail == this.param.getDataType() || needExportDetail) {
                        if (DataTypeEnum.Detail == this.param.getDataType()) {
                            if (key.getType() != BizDataTypeEnum.Credit && key.getType() != BizDataTypeEnum.Debit)
                                continue;
                        }
                        Map<BizDataKey, List<BizDataDetail>> resultDetail = this.result.getResultDetail();
                        List<BizDataDetail> details = resultDetail.get(key);
                        if (details == null) {
                            // Double-checked creation: the list is made under resultDetailSyncLock
                            // only if it is still absent. The list itself is synchronized for
                            // concurrent adds.
                            synchronized (this.resultDetailSyncLock) {
                                if (!resultDetail.containsKey(key)) {
                                    details = Collections.synchronizedList(new ArrayList<>());
                                    resultDetail.put(key, details);
                                } else {
                                    details = resultDetail.get(key);
                                }
                            }
                        }
                        BizDataDetail detail = new BizDataDetail();

                        // Bill id, entry id and bill number are read through their mapped
                        // properties; a name with no property yields null.
                        detail.setBillid((Long) getPropValue(dic, row, this.mainEntityType.getPrimaryKey().getName()));
                        detail.setEntryId((Long) getPropValue(dic, row, selectedSourceEntity.getEntryPKPropName()));
                        detail.setBillno((String) getPropValue(dic, row, "billno"));
                        detail.setAmount(amount);
                        detail.setBizDataType(cfg.getType());
                        details.add(detail);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("load data error", e);
            String msg = "entityName: %s\nid: %s\ncfg:%s\n";
            msg = String.format(msg,
                    new Object[]{this.mainEntityType.getName(), errorBillId, SerializationUtils.toJsonString(cfg)});


            throw new KDBizException(e, new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), msg));

        }
    }

    private Map<String, Map<Long, Long>> getMasterIds(SelectedSourceEntity selectedSourceEntity, BizDataSourceConfig cfg, Map<Object, List<DynamicObject>> sourceRows) {
        // Collects every non-null dimension id of the page per dimension entity and drops 0. It
        // then runs one id/masterid query per entity. Ids are parsed with Long.parseLong, so a
        // non-numeric id throws, and buildEachConfig wraps that.
        Map<String, Set<Long>> entityIdMap = new HashMap<>();
        Map<String, DynamicProperty> dic = selectedSourceEntity.getFldProperties();
        for (List<DynamicObject> rows : sourceRows.values()) {
            for (DynamicObject row : rows) {
                Object idObj = null;
                Long id = null;
                for (Map.Entry<String, SourceFieldGetHandle<Object>> entry : cfg.getDimPropGetHandle().entrySet()) {
                    idObj = entry.getValue().GetVchFldValue(dic, row, null);
                    if (idObj == null) continue;
                    id = Long.parseLong(idObj.toString());
                    Set<Long> idSet = entityIdMap.get(entry.getKey());
                    if (idSet == null) {
                        idSet = new HashSet<>();
                        entityIdMap.put(entry.getKey(), idSet);
                    }
                    idSet.add(id);
                }
            }
        }
        Map<String, Map<Long, Long>> entityMasterIdMap = new HashMap<>(entityIdMap.size());
        for (Map.Entry<String, Set<Long>> entityIdEntry : entityIdMap.entrySet()) {
            String entityName = entityIdEntry.getKey();
            Set<Long> idSet = entityIdEntry.getValue();
            idSet.remove(0L);
            QFilter entityIdFilter = new QFilter("id", "in", idSet);
            DataSet dataSet = QueryServiceHelper.queryDataSet("ALGO_GETMASTERID", entityName, "id,masterid", new QFilter[]{entityIdFilter}, null);
            Map<Long, Long> idMasterIdMap = new HashMap<>(12);
            try {
                for (Row row : dataSet) {
                    idMasterIdMap.put(row.getLong("id"), row.getLong("masterid"));
                }
            } finally {
                dataSet.close();
            }
            entityMasterIdMap.put(entityName, idMasterIdMap);
        }
        return entityMasterIdMap;
    }

    private boolean isAssistToExport(BizDataKey bizDataKey) {
        // Returns true only when the exported assist JSON has exactly the key's master-id
        // dimension names and, per name, the same ids as strings, after dropping -1, 0 and "null"
        // from the export side. For example, an export of {customer:[-1, 7]} matches a key whose
        // customer master ids are {"7"}. A blank JSON matches only keys without master-id
        // dimensions.
        String bizAssistStr = this.paramModel.getExportBizAssist();
        Map<String, Collection> bizAssist = null;
        if (bizAssistStr != null && bizAssistStr.trim().length() > 0) {
            bizAssist = (Map<String, Collection>) SerializationUtils.fromJsonString(bizAssistStr, Map.class);
        } else {
            bizAssist = new HashMap<>();
        }

        Map<String, Set<String>> dimMasterIdDataMap = bizDataKey.getDimMasterIdDataMap();

        Set<String> exportAssistKeys = bizAssist.keySet();
        Set<String> dimKeys = dimMasterIdDataMap.keySet();
        if (exportAssistKeys.size() != dimKeys.size() || (!exportAssistKeys.containsAll(dimKeys))) {
            return false;
        }
        for (String key : exportAssistKeys) {
            Collection exportIdsRaw = bizAssist.get(key);
            Collection dimIdsRaw = dimMasterIdDataMap.get(key);

            Set<String> exportIds = (Set<String>) exportIdsRaw.stream().map(v -> v.toString()).collect(Collectors.toSet());
            Set<String> dimIds = (Set<String>) dimIdsRaw.stream().map(v -> v.toString()).collect(Collectors.toSet());
            exportIds.remove("-1");
            exportIds.remove("0");
            exportIds.remove("null");
            if (exportIds.size() != dimIds.size() || (!exportIds.containsAll(dimIds))) {
                return false;
            }
        }
        return true;
    }

    private void BuildSourceRowPropsDictory(SelectedSourceEntity sourceEntity, DynamicObjectType dType) {
        // Maps each selected variable to the property of this page's row type found by its alias,
        // overwriting the previous page's entry. An alias missing from the page maps to null. The
        // entry primary key property is resolved the same way.
        for (Map.Entry<String, String> fldAliasItem : sourceEntity.getFldAlias().entrySet()) {
            String var = fldAliasItem.getKey();
            String alias = fldAliasItem.getValue();
            DynamicProperty property = dType.getProperty(alias);
            sourceEntity.getFldProperties().put(var, property);
        }

        String entryPKPropName = sourceEntity.getEntryPKPropName();
        String entryPKPropAlias = sourceEntity.getFldAlias().get(entryPKPropName);
        DynamicProperty entryPKProp = dType.getProperty(entryPKPropAlias);

        sourceEntity.setEntryPKProperty(entryPKProp);
    }

    private void compile() {
        // Loads the split parameters, then for each config rewrites and serializes the bill filter
        // and compiles the dimension, currency, master-id and amount handles. It also settles the
        // amount's entity and merges the needed fields into the rule entry's SelectedSourceEntity.
        // Select strings are built last, after every config has added its fields.
        try {
            initSysParam(); //查询系统参数的放进compile里，预览也能用到
        } catch (ParseException e) {
            throw new KDBizException(e, new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()),
                    ThrowableHelper.toString(e)));
        }
        Map<String, IVariableMode> commonFields = new HashMap<>();
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(this.mainEntityType);
        // Detail and export-detail always select the primary key, the bill number when the entity
        // has one, and the business org fields.
        if (DataTypeEnum.Detail == this.param.getDataType() || this.paramModel.isExportDetail()) {
            IVariableMode pkVar = new SourceBillFieldMode(this.mainEntityType.getPrimaryKey().getName(),
                    new String[]{this.mainEntityType.getPrimaryKey().getName()}, this.mainEntityType.getPrimaryKey());
            BuildHelper.AddVarToFldList(commonFields, pkVar);
            DynamicProperty billNoProperty = this.mainEntityType.getProperty("billno");
            if (billNoProperty != null) {
                IVariableMode billNoVar = new SourceBillFieldMode("billno", new String[]{"billno"}, billNoProperty);
                BuildHelper.AddVarToFldList(commonFields, billNoVar);
            }
            this.bizOrgGetHandle = new SourceFieldGetHandle(taskContext, this.param.getBizOrgField(), null);
            this.bizOrgGetHandle.Compile();
            BuildHelper.AddVarsToFldList(commonFields, this.bizOrgGetHandle.getVars());
        }
        List<BizDataSourceConfig> soureCfgs = this.param.getSourceConfigs();
        Iterator<BizDataSourceConfig> iter = soureCfgs.iterator();
        Map<String, IVariableMode> sourceFields = new HashMap<>(16);
        while (iter.hasNext()) {
            BizDataSourceConfig cfg = iter.next();
            sourceFields.clear();
            String expression = null;
            if (cfg.getBillFilter() != null) {
                logger.info("getBizId_condition:" + SerializationUtils.toJsonString(cfg.getBillFilter()));
                FilterCondition filters = cfg.getBillFilter().getFilterCondition();
                if (filters != null) {
                    List<SimpleFilterRow> rows = filters.getFilterRow();
                    if (rows != null) {
                        String fieldName = null;
                        IDataEntityProperty prop = null;
                        // Filter field names are made into full paths from the main entity. The
                        // first segment is located and prefixed with its parent entity names, then
                        // the remaining dotted segments are appended back.
                        for (SimpleFilterRow each: rows) {
                            if (each == null) continue;
                            fieldName = each.getFieldName();
                            String[] names = fieldName.split("\\.");
                            fieldName = names[0];
                            prop = mainEntityType.findProperty(fieldName);
                            if (prop != null) {
                                fieldName = getFieldName(prop.getParent(), mainEntityType.getName(), fieldName);
                                StringBuilder fieldNameBuilder = new StringBuilder(fieldName);
                                for(int i = 1; i < names.length; ++i) {
                                    fieldNameBuilder.append('.');
                                    fieldNameBuilder.append(names[i]);
                                }
                                each.setFieldName(fieldNameBuilder.toString());
                            }
                        }
                    }
                }

                // If the built formula deserializes from Base64, it is kept as is. Otherwise it is
                // treated as formula text: leaf formulas are processed, dealConFormular binds
                // period and date values, and the QFilter is serialized. The condition is then
                // cleared and the serialized text stored, which the task callables deserialize.
                synchronized (this.expressionSyncLock) {
                    expression = cfg.getBillFilter().buildFullFormula(this.mainEntityType);
                    try {
                        SerializationUtils.deSerializeFromBase64(expression);
                    } catch (Throwable e) {
                        QFilter billFilter = null;
                        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(expression)) {
                            expression = CommonFilterAnalyseUtil.dealLeafFormular(cfg, expression, this.param.getEntityKey());
                            if (expression != null) {
                                billFilter = dealConFormular(expression, cfg.getRuleEntryId(), cfg.getType());
                            }
                            if (billFilter != null) {
                                expression = SerializationUtils.serializeToBase64(billFilter);
                            }
                        }
                    }
                    cfg.getBillFilter().setFilterCondition(null);
                    cfg.getBillFilter().setExpression(expression);
                }
            }
            // The condition handle contributes the fields its expression references to the select
            // list.
            ConditionGetHandle billFilterHandle = new ConditionGetHandle(taskContext, expression, true);
            cfg.setBillFilterGetHandle(billFilterHandle);
            billFilterHandle.Compile();
            BuildHelper.AddVarsToFldList(sourceFields, billFilterHandle.getVars());
            Map<String, String> dimPropMap = cfg.getDimPropMap();
            for (Map.Entry<String, String> entry : dimPropMap.entrySet()) {
                SourceFieldGetHandle<Object> dimGetHandle = new SourceFieldGetHandle(taskContext, entry.getValue(), null);
                dimGetHandle.Compile();
                BuildHelper.AddVarsToFldList(sourceFields, dimGetHandle.getVars());
                cfg.getDimPropGetHandle().put(entry.getKey(), dimGetHandle);
            }

            // The currency handle is compiled only to add its fields to the select list.
            // buildEachConfig reads the currency through its property.
            if (StringUtils.isNotEmpty(this.param.getCurrencyField())) {
                SourceFieldGetHandle<Object> currencyGetHandle = new SourceFieldGetHandle(taskContext, this.param.getCurrencyField(), null);
                currencyGetHandle.Compile();
                BuildHelper.AddVarsToFldList(sourceFields, currencyGetHandle.getVars());
            }


            Map<String, String> dimPropMasterIdMap = cfg.getDimPropMasterIdMap();
            for (Map.Entry<String, String> entry : dimPropMasterIdMap.entrySet()) {

                SourceFieldGetHandle<Object> dimMasterIdGetHandle = new SourceFieldGetHandle(taskContext, entry.getValue(), null);
                dimMasterIdGetHandle.Compile();
                cfg.getDimPropMasterIdGetHandle().put(entry.getKey(), dimMasterIdGetHandle);
            }
            AmountGetHandle amountHandle = new AmountGetHandle(taskContext, cfg.getAmountExp());
            cfg.setAmountGetHandle(amountHandle);
            amountHandle.Compile();
            BuildHelper.AddVarsToFldList(sourceFields, amountHandle.getVars());

            // The amount's entity is reduced over all amount variables with
            // BuildHelper.ComparerEntity, and variables that are not bill fields contribute null.
            // A null result is reported as an invalid amount formula.
            Map<String, IVariableMode> amountFlds = new HashMap<>();
            BuildHelper.AddVarsToFldList(amountFlds, amountHandle.getVars());
            EntityType amountEntity = null;
            for (Map.Entry<String, IVariableMode> varItem : amountFlds.entrySet()) {
                IVariableMode var = varItem.getValue();
                EntityType fieldEntity = null;
                if (var instanceof SourceBillFieldMode) {
                    SourceBillFieldMode sbfMode = (SourceBillFieldMode) var;
                    fieldEntity = (EntityType) sbfMode.getSourceField().getParent();
                }
                amountEntity = BuildHelper.ComparerEntity(amountEntity, fieldEntity);
            }
            if (amountEntity == null) {
                String bizObj = EntityMetadataCache.getDataEntityType(this.param.getEntityKey()).getDisplayName().getLocaleValue();
                String dataType = cfg.getType().getName();
                String error = String.format(ResManager.loadKDString("业务对象为[%1$s]，取值类型为[%2$s]的取数规则的金额取值公式不正确，请重新填写", "AbstractReconciliationService_1", "fi-frm-mservice", new Object[0]), bizObj, dataType);
                throw new KDBizException(new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), error));
            }
            cfg.setSelectedSourceEntity(amountEntity);

            // Entity keys needed by this config: the main entity, the parent of a sub-entry amount
            // entity, and the amount entity itself.
            cfg.getSelectedEntityKeys().add(this.mainEntityType.getName());
            if (amountEntity instanceof SubEntryType)
                cfg.getSelectedEntityKeys().add(amountEntity.getParent().getName());
            if (amountEntity != null)
                BuildHelper.AddRange(cfg.getSelectedEntityKeys(), amountEntity.getName());
            // Configs with the same rule entry id share one SelectedSourceEntity. The first
            // creates it with the common fields and its amount's entity type. Later ones only add
            // their own fields.
            SelectedSourceEntity selectedSourceEntity = this.selectedEntities.get("" + cfg.getRuleEntryId());
            if (selectedSourceEntity == null) {
                selectedSourceEntity = new SelectedSourceEntity();
                selectedSourceEntity.setEntityType(cfg.getSelectedSourceEntity());
                this.selectedEntities.put("" + cfg.getRuleEntryId(), selectedSourceEntity);
                AddVarsToFldList(selectedSourceEntity.getSelectedFields(), commonFields);
            }
            AddVarsToFldList(selectedSourceEntity.getSelectedFields(), sourceFields);
        }
        synchronized (this.selectedEntities) {
            for (Map.Entry<String, SelectedSourceEntity> ety : this.selectedEntities.entrySet())
                BuildSelectString(ety.getValue());
        }
    }

    /**
     * Prefixes fieldName with each parent entity name until the main entity is reached. For
     * example, field f on sub-entry sub under entry e gives sub.f, then e.sub.f, which is returned
     * at the main entity.
     */
    private static String getFieldName(IDataEntityType parent, String entityName, String fieldName) {
        if (!entityName.equals(parent.getName()))
            fieldName = getFieldName(parent.getParent(), entityName, parent.getName() + "." + fieldName);
        return fieldName;
    }

    /**
     * Keeps only bill-field variables, because other variable modes have no column to select.
     */
    private void AddVarsToFldList(Map<String, SourceBillFieldMode> selectedFields, Map<String, IVariableMode> vars) {
        for (Map.Entry<String, IVariableMode> varItem : vars.entrySet()) {
            if (varItem.getValue() instanceof SourceBillFieldMode)
                selectedFields.put(varItem.getKey(), (SourceBillFieldMode) varItem.getValue());
        }
    }

    private void BuildSelectString(SelectedSourceEntity selectedSourceEntity) {
        // Assigns aliases f0, f1 and so on in order, and joins "fullPropName alias" items with
        // commas. Variables that already hold an alias are skipped, so repeated calls add only new
        // fields. In detail mode, a new primary key is selected under its own name, the entry key
        // takes f1 (qualified by the parent for sub-entries), and the next new field takes f2.
        List<String> selectFldStrings = new ArrayList<>(selectedSourceEntity.getSelectedFields().size());
        int fldIndex = 0;
        if (DataTypeEnum.Detail == this.paramModel.getDataType() || this.paramModel.isExportDetail()) {
            String pkPropName = this.mainEntityType.getPrimaryKey().getName();
            if (!selectedSourceEntity.getFldAlias().containsKey(pkPropName)) {
                selectedSourceEntity.getFldAlias().put(pkPropName, pkPropName);
                selectFldStrings.add(pkPropName);
                fldIndex++;
            }

            String entryPKPropName = selectedSourceEntity.getEntryPKPropName();
            if (!selectedSourceEntity.getFldAlias().containsKey(entryPKPropName)) {
                String alias = "f" + fldIndex;
                selectedSourceEntity.getFldAlias().put(entryPKPropName, alias);
                if (selectedSourceEntity.getEntityType() instanceof SubEntryType) {
                    selectFldStrings.add(selectedSourceEntity.getEntityType().getParent().getName() + "." + entryPKPropName + " " + alias);
                } else {
                    selectFldStrings.add(entryPKPropName + " " + alias);
                }
                fldIndex++;
            }
        }
        for (Map.Entry<String, SourceBillFieldMode> fldItem : selectedSourceEntity.getSelectedFields().entrySet()) {
            SourceBillFieldMode fldMode = fldItem.getValue();
            String var = fldMode.getVar();
            if (selectedSourceEntity.getFldAlias().containsKey(var))
                continue;
            String fldAlias = "f" + fldIndex;
            String selectFldString = fldMode.getFullPropName() + " " + fldAlias;
            selectFldStrings.add(selectFldString);
            selectedSourceEntity.getFldAlias().put(var, fldAlias);
            fldIndex++;
        }
        String selectString = kd.bos.dataentity.utils.StringUtils.join(selectFldStrings.toArray(new Object[selectFldStrings.size()]), ",");
        selectedSourceEntity.setSelectString(selectString);
    }

    private Object getPropValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, String propName) {
        // Returns null when the name has no mapped property.
        DynamicProperty prop = fldProperties.get(propName);
        if (prop != null)
            return prop.getValueFast(sourceRow);
        return null;
    }

    /**
     * The same object getBizData returns, filled only as the tasks run.
     */
    public BizDataResult getResult() {
        return this.result;
    }
}
