/*
 * Collects the rows of one detail-table reconciliation in three groups, plus the matched debit and
 * credit totals. The groups are bills with no voucher (keyed by BizDataKey), vouchers whose
 * amounts disagree, and vouchers with no bill. All three groups share one row budget. Every add
 * method goes through addAll, which trims the incoming list to the space left, marks notAllData
 * and reports whether the budget is used up. The add methods are synchronized on this object,
 * while the getters and iterators return the live collections.
 */
package kd.fi.frm.common.relation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.frm.common.model.bizdata.BizDataDetail;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model2.RelationDataParam3;

/**
 * 明细表对账结果：无凭证的业务单据、金额不符的凭证、无单据的凭证（手工凭证），以及已匹配的借贷合计。
 * 行数受 RelationDataParam3.getDetailLimit() 限制（导出明细或显示全部时不限）；
 * add 方法返回 true 表示已达上限，调用方应停止继续添加。
 */
public class RelationResult {

    private final RelationDataParam3 param;
    private final Map<BizDataKey, List<BizDataDetail>> noRecords = new LinkedHashMap<>();
    private final List<RelationGLResult> errors = new ArrayList<>();
    private final List<RelationGLResult> handVouchers = new ArrayList<>();
    /** 已匹配借方合计 */
    private BigDecimal dedit = BigDecimal.ZERO;
    /** 已匹配贷方合计 */
    private BigDecimal credit = BigDecimal.ZERO;
    /** 达到行数上限，数据未全部展示 */
    private boolean notAllData;

    public RelationResult(RelationDataParam3 param) {
        this.param = param;
    }

    public RelationDataParam3 getParam() {
        return param;
    }

    /**
     * A null param counts as limited, so a result built without parameters is capped at the detail
     * limit.
     */
    private boolean isLimited() {
        return param == null || !(param.isExportDetail() || param.isShowAll());
    }

    /**
     * Counts every stored row, with each bill detail counted as one row, so removing through the
     * iterators frees budget for later adds.
     */
    private int rowCount() {
        int count = errors.size() + handVouchers.size();
        for (List<BizDataDetail> list : noRecords.values()) {
            count += list.size();
        }
        return count;
    }

    /** 剩余可添加的行数 */
    private int remaining() {
        if (!isLimited()) {
            return Integer.MAX_VALUE;
        }
        return Math.max(0, RelationDataParam3.getDetailLimit() - rowCount());
    }

    /** 添加后检查是否达到上限 */
    private boolean reachLimit() {
        if (isLimited() && rowCount() >= RelationDataParam3.getDetailLimit()) {
            notAllData = true;
            return true;
        }
        return false;
    }

    public Map<BizDataKey, List<BizDataDetail>> getNoRecords() {
        return noRecords;
    }

    /** 添加（合并）无凭证的业务单据明细，返回是否已达上限 */
    public synchronized boolean addNoRecords(BizDataKey key, List<BizDataDetail> details) {
        // This check runs before computeIfAbsent, so a full result never gains an empty list under
        // a new key.
        if (remaining() <= 0) {
            notAllData = true;
            return true;
        }
        return addAll(noRecords.computeIfAbsent(key, k -> new ArrayList<>()), details);
    }

    public List<RelationGLResult> getErrors() {
        return errors;
    }

    /** 添加金额不符的凭证，返回是否已达上限 */
    public synchronized boolean addErrors(List<RelationGLResult> list) {
        return addAll(errors, list);
    }

    public List<RelationGLResult> getHandVouchers() {
        return handVouchers;
    }

    /** 添加无单据的凭证，返回是否已达上限 */
    public synchronized boolean addHandVouchers(List<RelationGLResult> list) {
        return addAll(handVouchers, list);
    }

    /** 添加一条无单据的凭证，返回是否已达上限 */
    public synchronized boolean addHandVoucher(RelationGLResult glResult) {
        // A null voucher becomes a null list, so the call adds nothing but still reports whether
        // the limit is reached.
        return addAll(handVouchers, glResult == null ? null : Collections.singletonList(glResult));
    }

    /**
     * Example with a limit of 5000: if 4990 rows are stored, a list of 20 adds its first 10, sets
     * notAllData and returns true. A list of 10 fits exactly, but reachLimit still sets notAllData
     * and returns true because the count reaches 5000. A null list adds nothing but still reports
     * the limit state.
     */
    private <T> boolean addAll(List<T> target, List<T> list) {
        int remain = remaining();
        if (remain <= 0) {
            notAllData = true;
            return true;
        }
        if (list != null) {
            if (list.size() > remain) {
                target.addAll(list.subList(0, remain));
                notAllData = true;
            } else {
                target.addAll(list);
            }
        }
        return reachLimit();
    }

    /** 手工凭证迭代器，remove 从列表中删除 */
    public Iterator<RelationGLResult> getHandVoucherIterator() {
        return handVouchers.iterator();
    }

    /** 金额不符凭证迭代器，remove 从列表中删除 */
    public Iterator<RelationGLResult> getErrorIterator() {
        return errors.iterator();
    }

    public boolean isNotAllData() {
        return notAllData;
    }

    public void setNotAllData(boolean notAllData) {
        this.notAllData = notAllData;
    }

    public BigDecimal getDedit() {
        return dedit;
    }

    public void setDedit(BigDecimal dedit) {
        this.dedit = dedit == null ? BigDecimal.ZERO : dedit;
    }

    public BigDecimal getCredit() {
        return credit;
    }

    public void setCredit(BigDecimal credit) {
        this.credit = credit == null ? BigDecimal.ZERO : credit;
    }

    @Override
    public String toString() {
        return "RelationResult{noRecords=" + noRecords.size() + ", errors=" + errors.size()
                + ", handVouchers=" + handVouchers.size() + ", debit=" + dedit + ", credit=" + credit
                + ", notAllData=" + notAllData + "}";
    }
}
