/*
 * Collects the shared query constants for general-ledger reconciliation data, and leaves the
 * actual fetch to subclasses through getGLData, whose result type T each subclass picks. The
 * selector strings differ only in which amount columns are read for real and which are replaced by
 * a literal 0. Every variant keeps the same aliases (beginlocal, debitlocal, creditlocal,
 * endlocal), so code that sums those columns works unchanged whichever selector it was given. The
 * foreign-currency selectors alias the *for columns onto those same local-named aliases.
 */
package kd.fi.frm.mservice.gldata;

/**
 * Description: 抽象对账数据
 */
public abstract class AbstractGLDataService<T> {

    /**
     * Entity names passed as the query target; GLDataService queries ENTITY_GLBALANCE with the
     * selectors below.
     */
    protected static final String ENTITY_ACCOUNTVIEW = "bd_accountview";
    protected static final String ENTITY_GLBALANCE = "gl_balance";
    protected static final String ENTITY_GLASSIST = "gl_assist";
    protected static final String ENTITY_GLASSISTBD = "gl_assist_bd";
    protected static final String ENTITY_GLVOUCHER = "gl_voucher";
    protected static final String ENTITY_BDCURRENCY = "bd_currency";
    protected static final String SIMP_ACCT_SELECTOR = "id,masterid,longnumber";

    /**
     * Full balance selector that also carries the auxiliary group id and value as assgrp and
     * assvals, with all four amounts read as stored.
     */
    protected static final String BALANCESELECTOR = "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,beginlocal,currency,debitlocal,creditlocal,endlocal";
    /**
     * Debit-only variant: debitlocal is real and the other three amounts come back as literal 0,
     * so a grouped sum over them gives zero.
     */
    protected static final String BALANCESELECTOR_DEBIT = "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitlocal,0 creditlocal,0 endlocal";
    protected static final String BALANCESELECTOR_CREDIT = "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,0 debitlocal,creditlocal,0 endlocal";
    /**
     * Debit-and-credit variant: both movement columns are real, while beginlocal and endlocal are
     * zero.
     */
    protected static final String BALANCESELECTOR_DEBIT_CREDIT = "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitlocal,creditlocal,0 endlocal";
    /**
     * The _ACCT variants leave out the assgrp columns and otherwise follow the same zeroing
     * pattern as the selectors above.
     */
    protected static final String BALANCESELECTOR_ACCT = "period,org,booktype,account,beginlocal,currency,debitlocal,creditlocal,endlocal";
    protected static final String BALANCESELECTOR_ACCT_DEBIT = "period,org,booktype,account,0 beginlocal,currency,debitlocal,0 creditlocal,0 endlocal";
    protected static final String BALANCESELECTOR_ACCT_CREDIT = "period,org,booktype,account,0 beginlocal,currency,0 debitlocal,creditlocal,0 endlocal";
    protected static final String BALANCESELECTOR_ACCT_DEBIT_CREDIT = "period,org,booktype,account,0 beginlocal,currency,debitlocal,creditlocal,0 endlocal";
    /**
     * Physical table column names (f-prefixed) rather than entity property names, covering the
     * period range and the account table as well as the amounts.
     */
    protected static final String BALANCEFIELDS = "fid,fperiodid,fendperiodid,faccounttableid,forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fbeginlocal,fdebitlocal,fcreditlocal,fendlocal";

    //外币余额
    protected static final String CURRENCYBALANCESELECTOR = "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,beginfor beginlocal,currency,debitfor debitlocal,creditfor creditlocal,endfor endlocal";
    /**
     * Foreign-currency variant: beginfor, debitfor and the rest are selected under the local
     * aliases, so a reader of debitlocal gets original-currency amounts when this selector is
     * used.
     */
    protected static final String CURRENCYBALANCESELECTOR_DEBIT = "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitfor debitlocal,0 creditlocal,0 endlocal";
    protected static final String CURRENCYBALANCESELECTOR_CREDIT = "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,0 debitlocal,creditfor creditlocal,0 endlocal";
    protected static final String CURRENCYBALANCESELECTOR_DEBIT_CREDIT = "period,org,booktype,account,assgrp.id assgrp, assgrp.value assvals,0 beginlocal,currency,debitfor debitlocal,creditfor creditlocal,0 endlocal";
    protected static final String CURRENCYBALANCESELECTOR_ACCT = "period,org,booktype,account,beginfor beginlocal,currency,debitfor debitlocal,creditfor creditlocal,endfor endlocal";
    protected static final String CURRENCYBALANCESELECTOR_ACCT_DEBIT = "period,org,booktype,account,0 beginlocal,currency,debitfor debitlocal,0 creditlocal,0 endlocal";
    protected static final String CURRENCYBALANCESELECTOR_ACCT_CREDIT = "period,org,booktype,account,0 beginlocal,currency,0 debitlocal,creditfor creditlocal,0 endlocal";
    protected static final String CURRENCYBALANCESELECTOR_ACCT_DEBIT_CREDIT = "period,org,booktype,account,0 beginlocal,currency,debitfor debitlocal,creditfor creditlocal,0 endlocal";
    protected static final String CURRENCYBALANCEFIELDS = "fid,fperiodid,fendperiodid,faccounttableid,forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fbeginfor,fdebitfor,fcreditfor,fendfor";

    /**
     * Voucher selectors return one row per voucher entry, with entry amounts aliased as debit and
     * credit; the DEBIT and CREDIT variants set the other side to 0.
     */
    protected static final String voucherSelector = "id,billno,vouchertype,sourcetype,entries.debitlocal debit,entries.creditlocal credit,entries.account account, billstatus, sourcebilltype srcentity";
    protected static final String VOUCHER_SELECTOR_DEBIT = "id,billno,vouchertype,sourcetype,entries.debitlocal debit,0 credit,entries.account account, billstatus, sourcebilltype srcentity";
    protected static final String VOUCHER_SELECTOR_CREDIT = "id,billno,vouchertype,sourcetype,0 debit,entries.creditlocal credit,entries.account account, billstatus, sourcebilltype srcentity";
    //凭证
    protected static final String voucherFields = "a.fid,a.fnumber,a.fbillstatus,a.forgid,a.fperiodid,a.fbookid,a.ftypeid,b.fcurrencyid,b.faccountid, "
            + "b.flocaldebit,b.flocalcredit ";
    //外币凭证
    protected static final String currencyVoucherSelector = "id,billno,vouchertype,sourcetype,entries.debitori debit,entries.creditori credit,entries.account account, billstatus, sourcebilltype srcentity";
    /**
     * Same as the local voucher selectors, but they read entries.debitori and creditori under the
     * debit and credit aliases.
     */
    protected static final String CURRENCY_VOUCHER_SELECTOR_DEBIT = "id,billno,vouchertype,sourcetype,entries.debitori debit,0 credit,entries.account account, billstatus, sourcebilltype srcentity";
    protected static final String CURRENCY_VOUCHER_SELECTOR_CREDIT = "id,billno,vouchertype,sourcetype,0 debit,entries.creditori credit,entries.account account, billstatus, sourcebilltype srcentity";
    /**
     * Raw column list for the joined voucher header (a) and entry (b) tables; the aliases match
     * those used in logGLDataWhereString.
     */
    protected static final String currencyVoucherFields = "a.fid,a.fnumber,a.fbillstatus,a.forgid,a.fperiodid,a.fbookid,a.ftypeid,b.fcurrencyid,b.faccountid, "
            + "b.foriginaldebit,b.foriginalcredit";

    /**
     * SQL text with ? placeholders that joins entries to their header on fid; it ends in "params
     * =" so that parameter values can be appended after it as text.
     */
    protected static final String logGLDataWhereString = " from t_gl_voucher a left join t_gl_voucherentry b  on a.fid = b.fid "
            + "where a.fperiodid in(?) and a.forgid in (?) and a.fbooktypeid in (?) and a.fsourcetype=? "
            + "and a.fsourcebilltype=? and b.faccountid in (?) and b.fcurrencyid=? params =";

    /**
     * Direction codes compared against the dc field: "1" means debit and "-1" means credit.
     */
    protected static final String DC_DEBIT = "1";
    protected static final String DC_CREDIT = "-1";

    public abstract T getGLData();


}
