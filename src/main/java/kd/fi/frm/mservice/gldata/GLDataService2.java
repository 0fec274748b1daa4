/*
 * Reads general-ledger balance rows for one org, book type, account table and period and totals
 * them per reconciliation key: the configured account list, a currency, and assist-dimension
 * values when a configuration names flex fields. getGLData gathers the accounts of every
 * configuration and queries the balance table with the columns chosen by getSelectField. It
 * pre-sums the rows by period, account, currency and assvals. getAmounts then folds that shared
 * summary into one result map, one configuration at a time. In init mode only keys with a nonzero
 * opening balance are returned.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.gldata.GLDataKey;
import kd.fi.frm.common.model.gldata.GLDataValue;
import kd.fi.frm.common.model2.GLAccountConfig2;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.common.util.FrmQueryServiceHelper;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 科目余额表
 */
public class GLDataService2 extends AbstractGLDataService<Map<GLDataKey, GLDataValue>> {

    /**
     * Query scope and options read by all three methods: org, book type, account table, period,
     * currency mode, init flag, amount type and the account configurations.
     */
    private final GLDataParam2 param;

    /**
     * Passed to the query helper and used to log the summary DataSet and the final map.
     */
    private FrmLogger frmLogger;

    private static final Log logger = LogFactory.getLog(GLDataService2.class);


    public GLDataService2(GLDataParam2 param, FrmLogger frmLogger) {
        this.param = param;
        this.frmLogger = frmLogger;
    }

    /**
     * Builds a new result map on each call; the init path returns a filtered copy before reaching
     * the final result log.
     */
    @Override
    public Map<GLDataKey, GLDataValue> getGLData() {
        Map<GLDataKey, GLDataValue> glResult = new HashMap<>();
        // 查询会计科目以及上级
        Set<Long> acctIdSet = new HashSet<>(16);
        // Filled by initAccountInfo below from the union of configured ids; only this set feeds
        // the query's account filter.
        Set<Long> acctMasterSet = new HashSet<>(16);
        Set<Long> accountIds = new HashSet<>(16);
        // Accounts of all configurations are merged so that a single query serves every
        // configuration.
        for (GLAccountConfig2 cfg : param.getAccountConfigs()) {
            accountIds.addAll(cfg.getAccountIds());
        }
        ReconciliationUtil.initAccountInfo(param.getAcctOrgID(), param.getAccountTableID(), param.getPeriodid(), accountIds, acctIdSet, acctMasterSet);

        QFilter accountFilter = new QFilter("account", "in", acctMasterSet);
        QFilter orgFilter = new QFilter("org", "=", param.getAcctOrgID());
        QFilter bookTypeFilter = new QFilter("booktype", "=", param.getAcctBookTypeID());
        QFilter accountTableFilter = new QFilter("accounttable", "=", param.getAccountTableID());
        // With the next filter, keeps rows in effect at the period: for period 5, a row with
        // period 3 and endperiod 9 is kept, while one with endperiod 5 is dropped.
        QFilter periodFilter = new QFilter("period", "<=", param.getPeriodid());
        QFilter endPeriodFilter = new QFilter("endperiod", ">", param.getPeriodid());
        // Left null but still placed in the filters array below.
        QFilter currencyFilter = null;
        String balanceSelector = getSelectField();

        // fields only goes into the log line; the columns actually read come from balanceSelector.
        String fields = BALANCEFIELDS;
        if (!param.isLocalCurrency()) {
            fields = CURRENCYBALANCEFIELDS;
        }
        QFilter[] filters = {accountFilter, orgFilter, bookTypeFilter, accountTableFilter, periodFilter, endPeriodFilter, currencyFilter};
        StringBuilder sbLog = new StringBuilder("ReconService4AccountAssist.GLDataService2.getGlAmount.round-: select ");
        sbLog.append(fields).append(" from t_gl_balance where ").append(Arrays.toString(filters));
        logger.info(sbLog.toString());

        // The sums use the local column names in both currency modes because getSelectField
        // aliases the foreign columns (beginfor and so on) to beginlocal, debitlocal, creditlocal
        // and endlocal.
        try (DataSet ds = FrmQueryServiceHelper.queryDataSet(frmLogger, this.getClass().getName(), ENTITY_GLBALANCE, balanceSelector, filters, null)) {
            try (
                    DataSet sumData = ds.groupBy(new String[]{"period", "account", "currency", "assvals"}).sum("beginlocal").sum("debitlocal").sum("creditlocal").sum("endlocal").finish()) {
                frmLogger.logDataSet("sumData:", sumData);
                // Every configuration writes into the same glResult, so equal keys from different
                // configurations add together; a configuration takes the dimension path only when
                // its flexfields set is non-empty.
                for (GLAccountConfig2 cfg : param.getAccountConfigs()) {
                    getAmounts(glResult, cfg, sumData, !CollectionUtils.isEmpty(cfg.getFlexfields()));
                }
            }
            // Init keeps only entries whose opening balance is nonzero: an entry with begin 0 and
            // debit 30 is dropped, and one with begin 100 is kept.
            if (param.isInit()) {
                Map<GLDataKey, GLDataValue> initGlResult = new HashMap<>();
                for (Map.Entry<GLDataKey, GLDataValue> gl : glResult.entrySet()) {
                    if (gl.getValue().getBeginlocal().compareTo(BigDecimal.ZERO) != 0) {
                        initGlResult.put(gl.getKey(), gl.getValue());
                    }
                }
                return initGlResult;
            }
        }
        frmLogger.logWithSerialize("GLDataService2.glResult", glResult);
        return glResult;
    }

    /**
     * 汇总科目的期初、借方、贷方、期末金额，按辅助维度或币别分组累加到 glResult
     */
    private void getAmounts(Map<GLDataKey, GLDataValue> glResult, GLAccountConfig2 cfg, DataSet ds, boolean assist) {
        // 汇总数含全部配置的科目，只取本配置的科目
        Set<Long> cfgAcctIdSet = new HashSet<>(16), cfgAcctMasterSet = new HashSet<>(16);
        // sumData covers the accounts of all configurations, so this configuration's own account
        // set is rebuilt to filter rows below.
        ReconciliationUtil.initAccountInfo(param.getAcctOrgID(), param.getAccountTableID(), param.getPeriodid(), cfg.getAccountIds(), cfgAcctIdSet, cfgAcctMasterSet);

        if (assist) {

            // The same keys as the sumData grouping, so periods, accounts, currencies and
            // dimension combinations stay apart at this stage.
            List<String> groups = new ArrayList<String>(10) {{
                add("currency");
                add("assvals");
                add("period");
                add("account");
            }};
            // Only the Assist type pads missing dimensions with "0" after filtering.
            boolean isAssist = false;
            if (param.getType() == AssistTypeEnum.Assist) {
                isAssist = true;
            }

            String[] gp = new String[groups.size()];
            groups.toArray(gp);
            // Groups a copy of the shared summary, which the next configuration's call reads
            // again.
            try (DataSet groupedDs = ds.copy().groupBy(gp).sum("beginlocal").sum("debitlocal").sum("creditlocal").sum("endlocal").finish()) {
                for (Row row : groupedDs) {
                    // Skips rows of accounts that belong only to other configurations.
                    if (!cfgAcctMasterSet.contains(row.getLong("account"))) {
                        continue;
                    }
                    GLDataKey key = new GLDataKey();
                    // The key holds the whole account list, so two accounts of one configuration
                    // with equal dimensions and currency land in the same total.
                    key.setAccountIds(cfg.getAccountIds());
                    String assvals = row.getString("assvals");
                    if (StringUtils.isNotEmpty(assvals)) {
                        // assvals is JSON keyed by dimension; its values are the member ids that
                        // the range check parses as longs.
                        Map<String, Object> dimDataMap = SerializationUtils.fromJsonString(assvals, Map.class);

                        Set<String> catSet = cfg.getFlexfields();
                        // 只核对选择的核算维度
                        Map<String, String> flexMap = ReconciliationUtil.getFlexMap(dimDataMap.keySet(), cfg.getAsstTypeflexIds());

                        // 统计、汇总过滤
                        Map<String, Set<Long>> assistValueRange = cfg.getAssistValueRange();
                        // Collects only the dimensions that are both mapped by getFlexMap and
                        // listed in the configuration's flexfields.
                        Map<String, Object> resultMap = new HashMap<>();
                        boolean allEmpty = true;
                        boolean unMatch = false;
                        // allEmpty stays true only if every selected dimension is missing from the
                        // row; unMatch stops the loop at the first value outside its range.
                        for (Map.Entry<String, String> flex : flexMap.entrySet()) {
                            if (!catSet.contains(flex.getValue())) {
                                continue;
                            }

                            Object value = dimDataMap.get(flex.getKey());
                            // A missing value counts as "0", so under a range for that dimension
                            // it passes only if the range contains 0.
                            if (value == null) {
                                value = "0";
                            } else {
                                allEmpty = false;
                            }
                            //范围过滤
                            Set<Long> assistValueRange_one = assistValueRange.get(flex.getKey());
                            if (assistValueRange_one != null) {
                                // Example: range {101, 102} with value "103" sets unMatch, and the
                                // row is left out of every total.
                                if (!assistValueRange_one.contains(Long.parseLong(value.toString()))) {
                                    unMatch = true;
                                    break;
                                }
                            }
                            resultMap.put(flex.getKey(), value);
                        }
                        // Skips out-of-range rows, and rows with no selected dimension value when
                        // the configuration ignores empty ones.
                        if (unMatch || (allEmpty && cfg.isIgnoreEmpty())) {
                            continue;
                        }
                        // Padding keeps keys uniform, so rows with and without a given dimension
                        // share one key shape.
                        if (isAssist) {
                            for (String flex : cfg.getAsstTypeflexIds()) {
                                if (!resultMap.containsKey(flex)) {
                                    resultMap.put(flex, "0");
                                }
                            }
                        }

                        key.setDimDataMap(resultMap);
                    } else {
                        // 统计、汇总过滤，需要有值
                        if (cfg.hasAssistValueRange() || cfg.isIgnoreEmpty()) {
                            // A row with no assist group cannot meet a value range or the
                            // non-empty rule, so it is skipped under either option.
                            continue;
                        }
                        // 没有辅助核算的科目，辅助核算维度值都为0
                        Map<String, Object> resultMap = new HashMap<>(cfg.getAsstTypeflexIds().size());
                        // Every configured dimension is set to "0", so such rows total under the
                        // all-zero key.
                        for (String flex : cfg.getAsstTypeflexIds()) {
                            resultMap.put(flex, "0");
                        }
                        key.setDimDataMap(resultMap);
                    }
                    // In local mode all rows share the parameter currency; otherwise each row
                    // keeps its own currency, giving one key per currency.
                    if (param.isLocalCurrency()) {
                        key.setCurrencyId(param.getCurrencyId());
                    } else {
                        key.setCurrencyId(row.getLong("currency"));
                    }

                    BigDecimal beginLoc = null, debitLoc = null, creditLoc = null, endLoc = null;
                    // Example for period P: a row of period P with begin 500, debit 200, credit 50
                    // and end 650 is taken as is; an earlier row with end 500 gives begin 500,
                    // debit 0, credit 0 and end 500.
                    if (row.getLong("period") == param.getPeriodid()) {// 当期余额表
                        beginLoc = row.getBigDecimal("beginlocal");
                        debitLoc = row.getBigDecimal("debitlocal");
                        creditLoc = row.getBigDecimal("creditlocal");
                        endLoc = row.getBigDecimal("endlocal");
                    } else { // 早于当期的余额记录，以其期末余额作为期初和期末
                        beginLoc = row.getBigDecimal("endlocal");
                        debitLoc = BigDecimal.ZERO;
                        creditLoc = BigDecimal.ZERO;
                        endLoc = row.getBigDecimal("endlocal");
                    }

                    // Totals merge by key equality, so rows with equal account list, dimensions
                    // and currency add up field by field.
                    GLDataValue value = glResult.get(key);
                    if (value == null) {
                        value = new GLDataValue();
                        value.setBeginlocal(beginLoc);
                        value.setDebitlocal(debitLoc);
                        value.setCreditlocal(creditLoc);
                        value.setEndlocal(endLoc);
                        glResult.put(key, value);
                    } else {
                        value.setBeginlocal(value.getBeginlocal().add(beginLoc));
                        value.setDebitlocal(value.getDebitlocal().add(debitLoc));
                        value.setCreditlocal(value.getCreditlocal().add(creditLoc));
                        value.setEndlocal(value.getEndlocal().add(endLoc));
                    }
                }
            }
        } else {
            // Without dimensions, rows are summed per currency and account only, so the amounts of
            // all matching periods add together.
            String[] gp = new String[]{"currency", "account"};
            GLDataKey key = new GLDataKey();
            key.setAccountIds(cfg.getAccountIds());
            // In local mode every row reuses this one key with no currency set, so all of the
            // configuration's rows collapse into a single total.
            GLDataKey keyTmp = key;
            try (DataSet groupedDs = ds.copy().groupBy(gp).sum("beginlocal").sum("debitlocal").sum("creditlocal").sum("endlocal").finish()) {
                for (Row row : groupedDs) {
                    if (!cfgAcctMasterSet.contains(row.getLong("account"))) {
                        continue;
                    }
                    // In foreign mode each row gets a new key carrying its currency; the account
                    // list is shared with the base key.
                    if (!param.isLocalCurrency()) {
                        keyTmp = new GLDataKey();
                        keyTmp.setAccountIds(key.getAccountIds());
                        keyTmp.setCurrencyId(row.getLong("currency"));
                    }
                    BigDecimal beginLoc = null, debitLoc = null, creditLoc = null, endLoc = null;
                    // In init mode debit and credit count as zero, and opening and closing
                    // balances come straight from the grouped row.
                    if (!param.isInit()) {
                        beginLoc = row.getBigDecimal("beginlocal");
                        debitLoc = row.getBigDecimal("debitlocal");
                        creditLoc = row.getBigDecimal("creditlocal");
                        endLoc = row.getBigDecimal("endlocal");
                    } else {
                        beginLoc = row.getBigDecimal("beginlocal");
                        debitLoc = BigDecimal.ZERO;
                        creditLoc = BigDecimal.ZERO;
                        endLoc = row.getBigDecimal("endlocal");
                    }
                    // Accumulates the same way as the dimension path, keyed by keyTmp.
                    GLDataValue value = glResult.get(keyTmp);
                    if (value == null) {
                        value = new GLDataValue();
                        value.setBeginlocal(beginLoc);
                        value.setDebitlocal(debitLoc);
                        value.setCreditlocal(creditLoc);
                        value.setEndlocal(endLoc);
                        glResult.put(keyTmp, value);
                    } else {
                        value.setBeginlocal(value.getBeginlocal().add(beginLoc));
                        value.setDebitlocal(value.getDebitlocal().add(debitLoc));
                        value.setCreditlocal(value.getCreditlocal().add(creditLoc));
                        value.setEndlocal(value.getEndlocal().add(endLoc));
                    }
                }
            }
        }
    }

    // select field for balance table
    private String getSelectField() {
        // Stays null when the amount type matches no case, so the query receives a null column
        // list.
        String balanceSelector = null;
        if (param.isInit()) {
            if (param.isLocalCurrency()) {
                balanceSelector = "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,beginlocal,"
                        + "currency,debitlocal,creditlocal,endlocal";
            } else {
                // Foreign amounts are aliased to the local names so that grouping and reading code
                // use one set of names in both modes.
                balanceSelector = "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,beginfor beginlocal,"
                        + "currency,debitfor debitlocal,creditfor creditlocal,endfor endlocal";
            }
        } else {
            if (param.isLocalCurrency()) {
                // Amounts the chosen type does not reconcile are selected as the constant 0, so
                // they add nothing to the sums; DEBIT keeps only debitlocal.
                switch (param.getReconAmountType()) {
                    case DEBIT:
                        //其他未要求的默认数据设为0
                        balanceSelector =
                                "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,"
                                        + "currency,debitlocal,0 creditlocal,0 endlocal";
                        break;
                    case CREDIT:
                        //其他未要求的默认数据设为0
                        balanceSelector =
                                "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,"
                                        + "currency,0 debitlocal,creditlocal,0 endlocal";
                        break;
                    case DEBIT_CREDIT:
                        //其他未要求的默认数据设为0
                        balanceSelector =
                                "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,"
                                        + "currency,debitlocal,creditlocal,0 endlocal";
                        break;
                    // Only this type, like init mode, reads all four real amount columns.
                    case DEBIT_CREDIT_CLOSE:
                        balanceSelector =
                                "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,beginlocal,"
                                        + "currency,debitlocal,creditlocal,endlocal";
                        break;
                    default:
                        break;
                }
            } else {
                // Mirrors the local switch with the foreign columns aliased to the local names.
                switch (param.getReconAmountType()) {
                    case DEBIT:
                        //其他未要求的默认数据设为0
                        balanceSelector =
                                "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,"
                                        + "currency,debitfor debitlocal,0 creditlocal,0 endlocal";
                        break;
                    case CREDIT:
                        //其他未要求的默认数据设为0
                        balanceSelector =
                                "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,"
                                        + "currency,0 debitlocal,creditfor creditlocal,0 endlocal";
                        break;
                    case DEBIT_CREDIT:
                        //其他未要求的默认数据设为0
                        balanceSelector =
                                "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,"
                                        + "currency,debitfor debitlocal,creditfor creditlocal,0 endlocal";
                        break;
                    case DEBIT_CREDIT_CLOSE:
                        balanceSelector =
                                "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,beginfor beginlocal,"
                                        + "currency,debitfor debitlocal,creditfor creditlocal,endfor endlocal";
                        break;
                    default:
                        break;
                }
            }
        }
        return balanceSelector;
    }



}
