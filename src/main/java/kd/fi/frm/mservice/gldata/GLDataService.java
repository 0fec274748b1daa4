/*
 * Computes per-currency account totals (opening, debit, credit, closing) from gl_balance for the
 * configured accounts of one org, book type, account table and period. getAccountGLData resolves
 * the accounts to master ids and picks a selector with getSelectField. It then runs getGLAmount
 * twice, first over current-period rows and then over earlier rows still in force. Each run groups
 * by currency and folds its rows through getAmounts into one shared map keyed by currency id. In
 * init mode it returns only currencies with a non-zero opening balance; otherwise it logs and
 * returns the whole map.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.gldata.GLAccountConfig;
import kd.fi.frm.common.model.gldata.GLDataKey;
import kd.fi.frm.common.model.gldata.GLDataParam;
import kd.fi.frm.common.model.gldata.GLDataValue;
import kd.fi.frm.common.util.FrmQueryServiceHelper;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * Description: 总账数服务
 */
public class GLDataService extends AbstractGLDataService<Map<GLDataKey, GLDataValue>> {

    /**
     * Query settings read by every method: org, book type, account table, period, currencies,
     * amount type and the init and local-currency flags.
     */
    private GLDataParam param;

    private FrmLogger frmLogger;

    private static Log logger = LogFactory.getLog(GLDataService.class);

    public GLDataService(GLDataParam param, FrmLogger frmLogger) {
        this.param = param;
        this.frmLogger = frmLogger;
    }


    @Override
    public Map<GLDataKey, GLDataValue> getGLData() {
        return null;
    }


    /**
     * 获取科目汇总数（期初、借方发生、贷方发生、期末）
     */
    public Map<Long, GLDataValue> getAccountGLData() {
        // key 币别
        Map<Long, GLDataValue> glResult = new HashMap<>(16);
        // 科目版本ID
        Set<Long> acctIdSet = new HashSet<>(16);
        // 科目主键ID
        Set<Long> acctMasterSet = new HashSet<>(16);
        // 所有科目ID
        Set<Long> accountIds = new HashSet<>(param.getAccountConfigs().size());
        // Gathers account ids from all configs into one set, so an id listed in two configs is
        // counted once.
        for (GLAccountConfig cfg : param.getAccountConfigs()) {
            accountIds.addAll(cfg.getAccountIds());
        }
        // 获取科目下所有版本
        ReconciliationUtil.initAccountInfo(param.getAcctOrgID(), param.getAccountTableID(), param.getPeriodid(), accountIds,
                acctIdSet, acctMasterSet);

        // 获取记录
        QFilter accountFilter = new QFilter("account", "in", acctMasterSet);
        QFilter orgFilter = new QFilter("org", "=", param.getAcctOrgID());
        QFilter bookTypeFilter = new QFilter("booktype", "=", param.getAcctBookTypeID());
        QFilter accountTableFilter = new QFilter("accounttable", "=", param.getAccountTableID());
        QFilter periodEqualFilter = new QFilter("period", "=", param.getPeriodid());
        // Paired with endPeriodFilter, this matches balance rows that started before the period
        // and end after it. For example, for period 5, a row with period 3 and endperiod 9
        // matches.
        QFilter periodLessFilter = new QFilter("period", "<", param.getPeriodid());
        QFilter endPeriodFilter = new QFilter("endperiod", ">", param.getPeriodid());
        QFilter currencyFilter = null;
        // A currency filter is built only for a foreign, special-currency request; otherwise
        // currencyFilter stays null in both filter arrays.
        if (!param.isLocalCurrency() && param.isSpecialCurrency()) {
            currencyFilter = new QFilter("currency", "in", param.getCurrencyIds());
        }

        // One selector serves both passes, so the amount type decides which columns are real in
        // each of them.
        String balanceSelector = getSelectField();

        // 1、本期发生数
        QFilter[] equalPeriodFilters = new QFilter[]{accountFilter, orgFilter, bookTypeFilter, accountTableFilter,
                periodEqualFilter, endPeriodFilter, currencyFilter};

        // First pass: rows opened in this period, with their amounts taken as selected.
        this.getGLAmount(balanceSelector, equalPeriodFilters, glResult, Boolean.TRUE);

        // 2.期初期末
        // 期初余额，根据上期期末拿到
        QFilter[] lessPeriodFilters = new QFilter[]{accountFilter, orgFilter, bookTypeFilter, accountTableFilter,
                periodLessFilter, endPeriodFilter, currencyFilter};

        // Second pass: earlier rows whose closing balance is carried in as both opening and
        // closing. They are added into the same map, so the two passes sum per currency.
        this.getGLAmount(balanceSelector, lessPeriodFilters, glResult, Boolean.FALSE);

        // 对账的时候，期初检测只检测期初余额不为0的科目
        if (param.isInit()) {
            // Keeps only currencies whose opening total compares unequal to zero; compareTo treats
            // 0.00 as zero, so such entries are dropped too.
            Map<Long, GLDataValue> initGlResult = new HashMap<>();
            for (Map.Entry<Long, GLDataValue> gl : glResult.entrySet()) {
                if (gl.getValue().getBeginlocal().compareTo(BigDecimal.ZERO) != 0) {
                    initGlResult.put(gl.getKey(), gl.getValue());
                }
            }
            return initGlResult;
        } else {
            // 根据日志输出
            frmLogger.logWithSerialize("GLDataService.glResult", glResult);
            // Writes each currency id separately, with the id itself as the label.
            for (Long key : glResult.keySet()) {
                frmLogger.logWithSerialize(String.valueOf(key), key);
            }
            return glResult;
        }
    }

    /**
     * Logs a readable pseudo-SQL, queries gl_balance, and reduces the rows to one row per currency
     * by summing the four amount aliases.
     */
    private void getGLAmount(String balanceSelector, QFilter[] filters, Map<Long, GLDataValue> glResult, boolean periodEqual) {

        StringBuilder sbLog = new StringBuilder();
        sbLog.append("ReconService4Account.GLDataService.getGlAmount.round-: select ").append(balanceSelector).append(" from t_gl_balance where ");
        sbLog.append(Arrays.toString(filters));
        logger.info(sbLog.toString());

        DataSet ds = FrmQueryServiceHelper.queryDataSet(frmLogger, this.getClass().getName(), ENTITY_GLBALANCE, balanceSelector, filters, null);
        // Try-with-resources closes sumData first and then ds, in reverse order of declaration.
        try (ds;
             //多币别需要根据币别归类
             DataSet sumData = ds
                     .groupBy(new String[]{"currency"})
                     .sum("beginlocal")
                     .sum("debitlocal")
                     .sum("creditlocal")
                     .sum("endlocal")
                     .finish();
        ) {
            frmLogger.logDataSet("sumData:", sumData);
            // 查询已含全部配置的科目，汇总数只累加一次
            this.getAmounts(glResult, sumData, periodEqual);


        }


    }

    /**
     * 获取科目的对账方向
     */
    private QFilter getDcFilter() {
        // DEBIT and CREDIT map to a dc filter using DC_DEBIT or DC_CREDIT; any other amount type
        // returns null.
        QFilter dcFilter = null;
        switch (this.param.getReconAmountType()) {
            case DEBIT:
                dcFilter = new QFilter("dc", "=", DC_DEBIT);
                break;
            case CREDIT:
                dcFilter = new QFilter("dc", "=", DC_CREDIT);
                break;
            default:
                break;

        }
        return dcFilter;
    }


    private void getAmounts(Map<Long, GLDataValue> glResult, DataSet ds, boolean periodEqual) {
        Long currencyId = null;
        // The first currency id is taken as the local currency. In local mode every row is filed
        // under it, so rows of several currencies merge into one entry. An empty set throws
        // ArrayIndexOutOfBoundsException here in either mode.
        Long localCurrencyId = param.getCurrencyIds().toArray(new Long[0])[0];
        boolean beginNonZero = false;
        boolean debitNonZero = false;
        boolean creditNonZero = false;
        boolean endNonZero = false;
        for (Row row : ds) {
            currencyId = param.isLocalCurrency() ? localCurrencyId : row.getLong("currency");
            BigDecimal beginLoc = null;
            BigDecimal debitLoc = null;
            BigDecimal creditLoc = null;
            BigDecimal endLoc = null;
            if (periodEqual) {
                beginLoc = row.getBigDecimal("beginlocal");
                debitLoc = row.getBigDecimal("debitlocal");
                creditLoc = row.getBigDecimal("creditlocal");
                endLoc = row.getBigDecimal("endlocal");
            } else {//下期期初
                beginLoc = row.getBigDecimal("endlocal");
                debitLoc = BigDecimal.ZERO;
                creditLoc = BigDecimal.ZERO;
                endLoc = row.getBigDecimal("endlocal");
            }
            // The first row for a currency creates its entry, and later rows add to it field by
            // field.
            GLDataValue value = glResult.get(currencyId);
            if (value == null) {
                value = new GLDataValue();
                value.setBeginlocal(beginLoc);
                value.setDebitlocal(debitLoc);
                value.setCreditlocal(creditLoc);
                value.setEndlocal(endLoc);
                //添加到对账结果集中
                glResult.put(currencyId, value);
            } else {
                value.setBeginlocal(value.getBeginlocal().add(beginLoc));
                value.setDebitlocal(value.getDebitlocal().add(debitLoc));
                value.setCreditlocal(value.getCreditlocal().add(creditLoc));
                value.setEndlocal(value.getEndlocal().add(endLoc));
            }

            beginNonZero = value.getBeginlocal() != null && !BigDecimal.ZERO.equals(value.getBeginlocal());
            debitNonZero = value.getDebitlocal() != null && !BigDecimal.ZERO.equals(value.getDebitlocal());
            creditNonZero = value.getCreditlocal() != null && !BigDecimal.ZERO.equals(value.getCreditlocal());
            endNonZero = value.getEndlocal() != null && !BigDecimal.ZERO.equals(value.getEndlocal());

            if (beginNonZero || debitNonZero || creditNonZero || endNonZero) {
                glResult.remove(currencyId);
                glResult.put(currencyId, value);
            }

        }


    }


    /**
     * 获取查询字段
     */
    private String getSelectField() {

        String balanceSelector = null;
        //对账初期
        if (param.isInit()) {
            // Init mode reads all four amounts, whatever the amount type.
            if (param.isLocalCurrency()) {
                balanceSelector = BALANCESELECTOR_ACCT;
            } else {
                balanceSelector = CURRENCYBALANCESELECTOR_ACCT;
            }
        } else {
            //对账
            if (param.isLocalCurrency()) {
                //本位币查询
                switch (param.getReconAmountType()) {
                    // Local currency: DEBIT and CREDIT zero everything except their own side,
                    // DEBIT_CREDIT keeps both sides, and DEBIT_CREDIT_CLOSE reads all four
                    // amounts.
                    case DEBIT:
                        balanceSelector = BALANCESELECTOR_ACCT_DEBIT;
                        break;
                    case CREDIT:
                        balanceSelector = BALANCESELECTOR_ACCT_CREDIT;
                        break;
                    case DEBIT_CREDIT:
                        balanceSelector = BALANCESELECTOR_ACCT_DEBIT_CREDIT;
                        break;
                    case DEBIT_CREDIT_CLOSE:
                        balanceSelector = BALANCESELECTOR_ACCT;
                        break;
                    // Any other amount type leaves the selector null.
                    default:
                        break;
                }
            } else {
                //外币查询

                switch (param.getReconAmountType()) {
                    // Foreign currency follows the same mapping, using the selectors that read the
                    // *for columns.
                    case DEBIT:
                        balanceSelector = CURRENCYBALANCESELECTOR_ACCT_DEBIT;
                        break;
                    case CREDIT:
                        balanceSelector = CURRENCYBALANCESELECTOR_ACCT_CREDIT;
                        break;
                    case DEBIT_CREDIT:
                        balanceSelector = CURRENCYBALANCESELECTOR_ACCT_DEBIT_CREDIT;
                        break;
                    case DEBIT_CREDIT_CLOSE:
                        balanceSelector = CURRENCYBALANCESELECTOR_ACCT;
                        break;
                    default:
                        break;
                }
            }
        }
        return balanceSelector;

    }


}
