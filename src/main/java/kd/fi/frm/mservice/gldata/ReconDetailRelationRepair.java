/*
 * Re-checks reconciliation result rows between business bills and vouchers in both directions, and
 * returns the ids of the rows that actually balance. For each match it moves the amount in the
 * shared DetailAmountModel out of the business and ledger totals and into the balanced totals.
 * Every input row feeds one map from id to a "direction_amount" string. Only bank journal and cash
 * journal bills are examined: their source bills are traced through the bill tracker to upstream
 * bills, and through the DAP tracker to the vouchers those upstream bills produced. Matching then
 * runs many-to-many per source bill, then one-to-one, one-to-many and many-to-one, and each later
 * pass skips ids already put in the returned set.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.DetailAmountModel;

/**
 * 对账结果双向核验校正
 */
public class ReconDetailRelationRepair {

    /**
     * Returns the journal and voucher ids judged balanced and updates amountModel in place. A null
     * or empty resultList, or one with no voucher row, returns an empty set and leaves amountModel
     * untouched.
     */
    public static Set<Long> execute(List<Row> resultList, DetailAmountModel amountModel) {
        Set<Long> ignoreIdSet = new HashSet<>();
        if (resultList != null && !resultList.isEmpty()) {
            //业务单据单据体
            Map<String, Set<Object>> billIdMap = new HashMap<>(100);
            //凭证分录
            Set<Long> vchIDSet = new HashSet<>();
            //单据ID+凭证ID，金额对照表
            Map<String, String> amountMap = new HashMap<>();
            Row item = null;
            // Rows are classified by which columns are null: a bill row has no vchid, a voucher
            // row has a vchid and no entryname. A row with both set is neither and is ignored.
            for (int i = 0; i < resultList.size(); i++) {
                item = resultList.get(i);
                Object billId = item.get("id");
                Object billentity = item.get("entryname");
                Object vchid = item.get("vchid");
                item.get("bizamt");
                Object billamount = item.get("billamount");
                Object bizdc = item.get("bizdc");

                Object glamt = item.get("glamt");
                Object dc = item.get("dc");
                // Bill rows are grouped per entity name for the per-entity queries below. Their
                // amount is stored as direction code, underscore, amount, for example "2_100.00",
                // keyed by the id's string form.
                if (vchid == null) {
                    billIdMap.computeIfAbsent(billentity.toString(), b -> new HashSet<>(16)).add(billId);
                    amountMap.put(billId + "", bizdc + "_" + billamount);
                }
                // Voucher ids go into the set that filters the DAP tracker query, and the cast
                // expects vchid as a Long. Their string uses dc and glamt in the same form as bill
                // rows, so the two kinds can be compared directly.
                if (billentity == null && vchid != null) {
                    vchIDSet.add((Long) vchid);
                    amountMap.put(vchid + "", dc + "_" + glamt);
                }
            }
            //无需多对多解析
            if (vchIDSet.size() == 0) {
                // Without any voucher row nothing can pair up, so no id is released and no total
                // moves.
                return ignoreIdSet;
            }
            for (Map.Entry<String, Set<Object>> billIdEntry : billIdMap.entrySet()) {
                String entityKey = billIdEntry.getKey();
                // Only bank journal and cash journal bills are re-checked; other entity groups in
                // billIdMap are passed over.
                if ("cas_bankjournal".equals(entityKey) || "cas_cashjournal".equals(entityKey)) {
                    Map<String, Set<Long>> midbillIdMap = new HashMap<>();
                    Map<String, Set<Long>> midVchIdMap = new HashMap<>();

                    Map<Long, Long> id2BillId = new HashMap<>(billIdEntry.getValue().size());
                    //银行日记账/现金日记账
                    DataSet billDataSet = QueryServiceHelper.queryDataSet("frm", entityKey, "id,sourcebillid", new QFilter("id", "in", billIdEntry.getValue()).toArray(), null);
                    // A DataSet is read once, so the loop walks a copy and billDataSet stays
                    // readable for the relation join further down.
                    DataSet tmpSet = billDataSet.copy();
                    while (tmpSet.hasNext()) {
                        Row row = tmpSet.next();
                        // id2BillId is used only for its key set and its size. When several
                        // journals share one source bill it keeps only the last journal id, while
                        // midbillIdMap keeps all of them.
                        id2BillId.put(row.getLong("sourcebillid"), row.getLong("id"));
                        midbillIdMap.computeIfAbsent(row.getString("sourcebillid"), b -> new HashSet<>(4)).add(row.getLong("id"));
                    }
                    tmpSet.close();
                    // None of the queried journals came back, so there is nothing to trace for
                    // this entity.
                    if (id2BillId.size() == 0) {
                        billDataSet.close();
                        continue;
                    }
                    //查询源单关联记录
                    SqlBuilder sbd = new SqlBuilder();
                    // Bill tracker rows whose target is one of the journals' source bills give the
                    // upstream bill ids (fsbillid) those sources were created from.
                    sbd.append("select fsbillid,ftbillid from T_BOTP_BillTracker where ");
                    sbd.appendIn("ftbillid", id2BillId.keySet().toArray(new Long[0]));
                    DataSet srcBillIdSet = DB.queryDataSet("frm", DBRoute.of("sys"), sbd);
                    //根据凭证ID查询全链路那边关联的源单ID
                    SqlBuilder dapSB = new SqlBuilder();
                    // DAP tracker rows, limited to the input vouchers, give the bill each voucher
                    // was generated from, aliased ssid for the join.
                    dapSB.append("select fsourcebillid ssid,fvoucherid from t_ai_daptracker where ");
                    dapSB.appendIn("fvoucherid", vchIDSet.toArray(new Long[0]));
                    DataSet dapDataSet = DB.queryDataSet("frm", DBRoute.of("fi"), dapSB);

                    // The left join keeps every tracked source bill even when no input voucher
                    // came from its upstream bill. Such rows carry a null fvoucherid, which the
                    // later loops skip.
                    DataSet ssDataSet = srcBillIdSet.join(dapDataSet, JoinType.LEFT).on("fsbillid", "ssid").select(new String[]{"ftbillid", "fvoucherid"}).finish();
                    // ssDataSet is walked through a copy because it is joined again into
                    // relationDs.
                    DataSet more2moreDataSet = ssDataSet.copy();
                    while (more2moreDataSet.hasNext()) {
                        Row row = more2moreDataSet.next();
                        midVchIdMap.computeIfAbsent(row.getString("ftbillid"), b -> new HashSet<>(4)).add(row.getLong("fvoucherid"));
                    }
                    more2moreDataSet.close();
                    //校验多对多项，业务单据明细生成的总金额是否等于凭证生成的总金额
                    Map<String, BigDecimal> moreBizTotal = new HashMap<>();
                    // Sums journal amounts per source bill without regard to direction. Each
                    // journal id here came from a query filtered by bill-row ids, so it has an
                    // amountMap entry.
                    for (Map.Entry<String, Set<Long>> entry : midbillIdMap.entrySet()) {
                        for (Long billId : entry.getValue()) {
                            if (billId == null) {
                                continue;
                            }
                            String[] amountStr = amountMap.get(billId.toString()).split("_");
                            BigDecimal eachAmount = new BigDecimal(amountStr[1]);
                            BigDecimal amount = moreBizTotal.get(entry.getKey());
                            if (amount == null) {
                                amount = BigDecimal.ZERO;
                            }
                            amount = amount.add(eachAmount);
                            moreBizTotal.put(entry.getKey(), amount);
                        }
                    }

                    Map<String, BigDecimal> moreGLTotal = new HashMap<>();
                    for (Map.Entry<String, Set<Long>> entry : midVchIdMap.entrySet()) {
                        for (Long vchId : entry.getValue()) {
                            // Voucher totals per source bill skip null ids from the left join and
                            // vouchers with no amount string.
                            if (vchId == null || amountMap.get(vchId.toString()) == null) {
                                continue;
                            }
                            String[] amountStr = amountMap.get(vchId.toString()).split("_");
                            BigDecimal eachAmount = new BigDecimal(amountStr[1]);
                            BigDecimal amount = moreGLTotal.get(entry.getKey());
                            if (amount == null) {
                                amount = BigDecimal.ZERO;
                            }
                            amount = amount.add(eachAmount);
                            moreGLTotal.put(entry.getKey(), amount);
                        }
                    }
                    // A source bill matches when both totals exist and are numerically equal;
                    // compareTo ignores scale, so 100.0 equals 100.00. Example: journals "2_60"
                    // and "2_40" under source S give 100, and a voucher "2_100" reached from S
                    // gives 100, so both journals and the voucher are released.
                    for (Map.Entry<String, BigDecimal> entry : moreBizTotal.entrySet()) {
                        BigDecimal glVal = moreGLTotal.get(entry.getKey());
                        if (glVal != null && entry.getValue().compareTo(glVal) == 0) {
                            //业务单据等于凭证的单据，对账成功，则删除此行的对账失败记录
                            Set<Long> bizIds = midbillIdMap.get(entry.getKey());
                            // The model moves journal by journal, by each journal's own amount.
                            // Code 3 goes to the credit totals and code 2 to the debit totals,
                            // adding to balance and subtracting from business and ledger. Any
                            // other code moves nothing, but its ids are still added below.
                            for (Long billId : bizIds) {
                                if (billId == null || amountMap.get(billId.toString()) == null) {
                                    continue;
                                }
                                String amountStr = amountMap.get(billId.toString());
                                String[] amountArr = amountStr.split("_");
                                BigDecimal amount = new BigDecimal(amountArr[1]);
                                if ("3".equals(amountArr[0])) {
                                    amountModel.setBalanceCreditAmount(amountModel.getBalanceCreditAmount().add(amount));
                                    amountModel.setBizCreditAmount(amountModel.getBizCreditAmount().subtract(amount));
                                    amountModel.setGlCreditAmount(amountModel.getGlCreditAmount().subtract(amount));

                                } else if ("2".equals(amountArr[0])) {
                                    amountModel.setBalanceDebitAmount(amountModel.getBalanceDebitAmount().add(amount));
                                    amountModel.setBizDebitAmount(amountModel.getBizDebitAmount().subtract(amount));
                                    amountModel.setGlDebitAmount(amountModel.getGlDebitAmount().subtract(amount));
                                }
                            }

                            ignoreIdSet.addAll(bizIds);
                            Set<Long> vchIds = midVchIdMap.get(entry.getKey());
                            // Every voucher collected for the source bill is added, including ones
                            // skipped when summing.
                            ignoreIdSet.addAll(vchIds);
                        }
                    }

                    // relationDs holds one row per pairing of a journal with a voucher reached
                    // from its source bill, or one row with a null voucher when none was reached.
                    // It is read three times through copies.
                    DataSet relationDs = billDataSet.leftJoin(ssDataSet).on("sourcebillid", "ftbillid").select(new String[]{"id", "fvoucherid"}).finish();
                    DataSet one2one = relationDs.copy();
                    while (one2one.hasNext()) {
                        Row row = one2one.next();
                        // In the one-to-one pass, a pair that is still unmatched balances only
                        // when the two stored strings are identical, so direction and amount text
                        // must agree exactly. "2_100.00" against "2_100.0" fails here even though
                        // compareTo would call them equal.
                        if (!ignoreIdSet.contains(row.getLong("id")) && !ignoreIdSet.contains(row.getLong("fvoucherid"))) {
                            String bizAmount = amountMap.get(row.getString("id"));
                            String glAmount = amountMap.get(row.getString("fvoucherid"));
                            if (bizAmount != null && bizAmount.equals(glAmount)) {
                                ignoreIdSet.add(row.getLong("id"));
                                ignoreIdSet.add(row.getLong("fvoucherid"));
                                // When amountModel is null, the pair is still released but no
                                // total moves.
                                if (null != amountModel) {
                                    String[] amountDC = glAmount.split("_");
                                    BigDecimal amount = new BigDecimal(amountDC[1]);
                                    if ("3".equals(amountDC[0])) {
                                        amountModel.setBalanceCreditAmount(amountModel.getBalanceCreditAmount().add(amount));
                                        amountModel.setBizCreditAmount(amountModel.getBizCreditAmount().subtract(amount));
                                        amountModel.setGlCreditAmount(amountModel.getGlCreditAmount().subtract(amount));

                                    } else if ("2".equals(amountDC[0])) {
                                        amountModel.setBalanceDebitAmount(amountModel.getBalanceDebitAmount().add(amount));
                                        amountModel.setBizDebitAmount(amountModel.getBizDebitAmount().subtract(amount));
                                        amountModel.setGlDebitAmount(amountModel.getGlDebitAmount().subtract(amount));
                                    }
                                }
                            }
                        }
                    }
                    one2one.close();
                    //校验一对多
                    DataSet one2more = relationDs.copy();
                    // Remaining pairs are grouped by journal id. The ignore set is read as it
                    // stood after the one-to-one pass and does not change during this grouping.
                    Map<String, Set<String>> one2MoreMap = new HashMap<>();
                    while (one2more.hasNext()) {
                        Row row = one2more.next();
                        if (!ignoreIdSet.contains(row.getLong("id")) && !ignoreIdSet.contains(row.getLong("fvoucherid"))) {
                            one2MoreMap.computeIfAbsent(row.getString("id"), b -> new HashSet<>(16)).add(row.getString("fvoucherid"));
                        }
                    }
                    one2more.close();

                    //计算一对多对应的总金额，如果一样，则忽略
                    for (Map.Entry<String, Set<String>> entry : one2MoreMap.entrySet()) {
                        if (null == amountMap.get(entry.getKey())) {
                            continue;
                        }
                        String[] bizAmount = amountMap.get(entry.getKey()).split("_");
                        String bizDC = bizAmount[0];
                        BigDecimal bizTotal = new BigDecimal(bizAmount[1]);
                        // Only vouchers with the journal's direction count toward glTotal and
                        // become candidates for release. Example: journal "3_150" with vouchers
                        // "3_100", "3_50" and "2_20" gives glTotal 150, so the journal and the
                        // first two vouchers are released while the third stays.
                        BigDecimal glTotal = BigDecimal.ZERO;
                        Set<Long> glBalanceIds = new HashSet<>(entry.getValue().size());
                        for (String vchId : entry.getValue()) {
                            if (amountMap.get(vchId) == null) {
                                continue;
                            }
                            String[] glAmount = amountMap.get(vchId).split("_");
                            String glDC = glAmount[0];
                            if (bizDC.equals(glDC)) {
                                glTotal = glTotal.add(new BigDecimal(glAmount[1]));
                                glBalanceIds.add(Long.parseLong(vchId));
                            }
                        }
                        // The model moves once, by the journal total. A journal amount of zero
                        // also matches when no same-direction voucher is found, because glTotal
                        // stays zero.
                        if (bizTotal.compareTo(glTotal) == 0) {
                            ignoreIdSet.add(Long.parseLong(entry.getKey()));
                            ignoreIdSet.addAll(glBalanceIds);
                            // 借贷方向
                            if ("3".equals(bizDC)) {
                                amountModel.setBalanceCreditAmount(amountModel.getBalanceCreditAmount().add(bizTotal));
                                amountModel.setBizCreditAmount(amountModel.getBizCreditAmount().subtract(bizTotal));
                                amountModel.setGlCreditAmount(amountModel.getGlCreditAmount().subtract(bizTotal));

                            } else if ("2".equals(bizDC)) {
                                amountModel.setBalanceDebitAmount(amountModel.getBalanceDebitAmount().add(bizTotal));
                                amountModel.setBizDebitAmount(amountModel.getBizDebitAmount().subtract(bizTotal));
                                amountModel.setGlDebitAmount(amountModel.getGlDebitAmount().subtract(bizTotal));
                            }
                        }
                    }
                    // 校验多对一
                    DataSet more2one = relationDs.copy();
                    // The many-to-one pass regroups, by voucher id, the pairs still unmatched
                    // after one-to-many, so journals and vouchers released there drop out.
                    Map<String, Set<String>> more2oneMap = new HashMap<>();
                    while (more2one.hasNext()) {
                        Row row = more2one.next();
                        if (!ignoreIdSet.contains(row.getLong("id")) && !ignoreIdSet.contains(row.getLong("fvoucherid"))) {
                            more2oneMap.computeIfAbsent(row.getString("fvoucherid"), b -> new HashSet<>(16)).add(row.getString("id"));
                        }
                    }
                    more2one.close();
                    // Every dataset of this entity is closed before the last loop, which needs
                    // only the in-memory maps.
                    relationDs.close();
                    ssDataSet.close();
                    billDataSet.close();
                    srcBillIdSet.close();
                    dapDataSet.close();

                    for (Map.Entry<String, Set<String>> entry : more2oneMap.entrySet()) {
                        // A null voucher key from the left join also lands here, because amountMap
                        // never holds a null key.
                        if (null == amountMap.get(entry.getKey())) {
                            continue;
                        }
                        String[] glAmount = amountMap.get(entry.getKey()).split("_");
                        String glDC = glAmount[0];
                        BigDecimal glTotal = new BigDecimal(glAmount[1]);
                        BigDecimal bizTotal = BigDecimal.ZERO;
                        Set<Long> bizBalanceIds = new HashSet<>(entry.getValue().size());
                        for (String bizId : entry.getValue()) {
                            if (amountMap.get(bizId) == null) {
                                continue;
                            }
                            String[] bizAmount = amountMap.get(bizId).split("_");
                            String bizDC = bizAmount[0];
                            // This mirrors the one-to-many sum: same-direction journals are
                            // totalled against the voucher. Example: voucher "2_90" with journals
                            // "2_50" and "2_40" releases all three and moves 90 in the debit
                            // totals.
                            if (bizDC.equals(glDC)) {
                                bizTotal = bizTotal.add(new BigDecimal(bizAmount[1]));
                                bizBalanceIds.add(Long.parseLong(bizId));
                            }
                        }
                        if (glTotal.compareTo(bizTotal) == 0) {
                            ignoreIdSet.add(Long.parseLong(entry.getKey()));
                            ignoreIdSet.addAll(bizBalanceIds);
                            // 借贷方向
                            if ("3".equals(glDC)) {
                                amountModel.setBalanceCreditAmount(amountModel.getBalanceCreditAmount().add(glTotal));
                                amountModel.setBizCreditAmount(amountModel.getBizCreditAmount().subtract(glTotal));
                                amountModel.setGlCreditAmount(amountModel.getGlCreditAmount().subtract(glTotal));

                            } else if ("2".equals(glDC)) {
                                amountModel.setBalanceDebitAmount(amountModel.getBalanceDebitAmount().add(glTotal));
                                amountModel.setBizDebitAmount(amountModel.getBizDebitAmount().subtract(glTotal));
                                amountModel.setGlDebitAmount(amountModel.getGlDebitAmount().subtract(glTotal));
                            }
                        }
                    }
                }
            }
        }
        // Journal and voucher ids share this one set, and it collects matches from both journal
        // entities when both are present.
        return ignoreIdSet;
    }
}
