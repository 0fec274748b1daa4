/*
 * Drives the detail reconciliation of plan entry 20013 (account 1122, customer 7003) and the
 * relation-repair step that clears bills and vouchers whose amounts balance. setUp loads the
 * shared fixture plus detail JSON, creates two tracker tables (voucher to source bill on the fi
 * route, BOTP source to target on the sys route) and deletes only the ids these tests insert. As a
 * result, each test sees only the links it adds itself. runDetail builds the RelationDataParam3
 * and waits for the task, and detailRows and amounts flatten the results into strings for
 * comparison. The repair test skips the service and feeds ReconDetailRelationRepair rows built in
 * memory.
 */
package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DataStore;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.model.DetailAmountModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.GLDataParam3Model;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.util.ReconciliationDetailView;
import kd.fi.frm.mservice.gldata.ReconDetailRelationRepair;
import kd.fi.frm.mservice.impl.ReconciliationDetailService;

public class DetailServiceTest {

    @BeforeEach
    void setUp() {
        ReconTestSupport.loadData();
        // 丙客户的对平单据 6006 ↔ 凭证 8004，资金日记账 91001..91007
        DataStore.loadJson(DetailServiceTest.class.getResourceAsStream("detail-test-data.json"));
        // "if not exists" lets this run before every test without failing on the second call.
        DB.execute(DBRoute.of("fi"), "create table if not exists t_ai_daptracker (fvoucherid bigint, fsourcebillid bigint)");
        DB.execute(DBRoute.of("sys"), "create table if not exists T_BOTP_BillTracker (fsbillid bigint, ftbillid bigint)");
        // The ranges match exactly the voucher ids the tests insert (8004, 8005, 94001 to 94006),
        // so links from one test never leak into the next.
        DB.execute(DBRoute.of("fi"), "delete from t_ai_daptracker where fvoucherid = 8004"
            + " or fvoucherid between 94001 and 94006 or fvoucherid = 8005");
        DB.execute(DBRoute.of("sys"), "delete from T_BOTP_BillTracker where fsbillid between 93001 and 93006");
    }

    /**
     * 分录 20013 丙客户的明细：无凭证的单据 6004（借 300、贷 100）、无单据的手工凭证 8003（200）列出，
     * 对平的 6006↔8004 只计入合计。
     */
    @Test
    void detailListsUnmatchedBillsAndVouchersAndTotals() {
        // This link is what makes bill 6006 and voucher 8004 balance. Without it, 8004 is listed
        // as a voucher with no bill, as in the next test.
        DB.execute(DBRoute.of("fi"), "insert into t_ai_daptracker values (8004, 6006)");
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        TaskInfo task = runDetail(model, Map.of("bd_customer", Set.of(7003L)));
        // Each string is the id followed by bill number, direction and bill amount for bill rows,
        // or voucher number, direction and GL amount for voucher rows.
        assertEquals(Set.of("6004:AR-004 2 300", "6004:AR-004 3 100", "8003:记-003 2 200"), detailRows(task));

        // The totals are stored as a Base64-serialized DetailAmountModel under a key ending in the
        // task id.
        DetailAmountModel amount = (DetailAmountModel) SerializationUtils
            .deSerializeFromBase64(AppCacheHelper.getResultCache("ai_gldata3_amountCache_" + task.getId()));
        // Order is balance debit, balance credit, biz debit, biz credit, GL debit, GL credit. The
        // matched 6006/8004 pair adds 250 to the balance debit, bill 6004 gives biz 300 and 100,
        // and voucher 8003 gives GL debit 200.
        assertEquals("250,0,300,100,200,0", amounts(amount));
    }

    /**
     * 取数规则加物料维度：单据 6007 的客户在方案范围内、物料 7102 不在范围 {7101} 内，
     * 不与凭证 8005 对平，8005 同 8003、8004（本例未登记关联）一样列为无单据的凭证。
     */
    @Test
    void billOutsideOneDimensionRangeIsNotMatched() {
        DataStore.loadJson(DetailServiceTest.class.getResourceAsStream("detail-dims-test-data.json"));
        DB.execute(DBRoute.of("fi"), "insert into t_ai_daptracker values (8005, 6007)");
        DynamicObject rule = DataStore.get("frm_datarule", 3001L);
        // Adds a material dimension to every entry of rule 3001, so bills are matched on material
        // as well as customer.
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
            DynamicObject dim = entry.getDynamicObjectCollection("dimentry").addNew();
            dim.set("dimentity", "bd_material");
            dim.set("dimfield", "entryentity.material");
        }
        DataStore.save(rule);
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        // bizAssist names materials 7101 and 7102, but the map passed to runDetail limits material
        // to 7101. Bill 6007, with material 7102, therefore falls outside the range.
        model.setBizAssist("{\"bd_customer\": [7003], \"bd_material\": [7101, 7102]}");
        TaskInfo task = runDetail(model, Map.of("bd_customer", Set.of(7003L), "bd_material", Set.of(7101L)));
        // Only voucher rows are expected: 8005 because its bill is out of range, 8004 because this
        // test registers no link for it.
        assertEquals(Set.of("8003:记-003 2 200", "8004:记-004 2 250", "8005:记-005 2 70"), detailRows(task));
    }

    /** 按宿主方式跑分录 20013（科目 1122、客户 7003）的明细对账，等待任务结束 */
    private static TaskInfo runDetail(ReconciliationParamModel model, Map<String, Set<Long>> bizAssistMap) {
        model.setCurrency(ReconTestSupport.CURRENCY);
        model.setPlanDetailId(20013L);
        RelationDataParam3 glParam = new RelationDataParam3();
        glParam.setId(20013L);
        glParam.setAppId(ReconTestSupport.APP);
        glParam.setAcctOrgID(ReconTestSupport.ORG);
        glParam.setAcctBookTypeID(ReconTestSupport.BOOK_TYPE);
        glParam.setAccountTableId(1L);
        glParam.setPeriodid(ReconTestSupport.PERIOD);
        glParam.setAccountIds(new HashSet<>(Collections.singleton(1122L)));
        // The GL side is pinned to customer 7003, while the bill-side ranges come from the caller.
        // Each set is copied into a HashSet so the parameter holds mutable sets.
        glParam.setAssistMap(new HashMap<>(Collections.singletonMap("bd_customer", new HashSet<>(Set.of(7003L)))));
        Map<String, Set<Long>> bizAssist = new HashMap<>();
        bizAssistMap.forEach((k, v) -> bizAssist.put(k, new HashSet<>(v)));
        glParam.setBizAssistMap(bizAssist);
        glParam.setRelation(true);
        new ReconciliationDetailService(model, glParam).execute();
        return ReconTestSupport.waitForTask(model.getTaskInfo());
    }

    private static Set<String> detailRows(TaskInfo task) {
        // A TreeSet makes the comparison independent of the order in which result rows are read.
        Set<String> actual = new TreeSet<>();
        for (Row row : ReconTestSupport.readRows("ai_gldata3_resultCache_" + task.getId())) {
            // A null vchid marks a bill row; any other row is a voucher row.
            actual.add(row.getLong("id") + ":" + (row.getLong("vchid") == null
                ? row.getString("billno") + " " + row.getString("bizdc") + " " + amt(row.getBigDecimal("billamount"))
                : row.getString("vchnum") + " " + row.getString("dc") + " " + amt(row.getBigDecimal("glamt"))));
        }
        return actual;
    }

    /**
     * 资金日记账双向核验：多对多按来源单汇总对平（91001+91007↔94001+94006）、一对一（91002↔94002）、
     * 一对多（91003↔94003+94004）、多对一（91005+91006↔94005，贷方）的行被剔除并转入对平合计；91004 不平保留。
     */
    @Test
    void repairClearsCashJournalCasesThatBalance() {
        // 日记账来源单 ← 源单（BOTP），源单 ← 凭证（DAP）
        DB.execute(DBRoute.of("sys"), "insert into T_BOTP_BillTracker values (93001, 92001), (93002, 92002),"
            + " (93005, 92005), (93006, 92006)");
        // Vouchers 94001 and 94006 share source 93001, vouchers 94002 to 94004 share 93002, and
        // 94005 points at both 93005 and 93006. This gives the one-to-many and many-to-one shapes
        // named above.
        DB.execute(DBRoute.of("fi"), "insert into t_ai_daptracker values (94001, 93001), (94006, 93001),"
            + " (94002, 93002), (94003, 93002), (94004, 93002), (94005, 93005), (94005, 93006)");
        List<GLDataParam3Model> models = new ArrayList<>();
        // Each triple is id, direction, amount. 60+40 = 30+70, 100 = 100, 300 = 120+180, and
        // 150+250 = 400 on the credit side. 91004's 999 has no counterpart.
        long[][] bills = {{91001, 2, 60}, {91007, 2, 40}, {91002, 2, 100}, {91003, 2, 300}, {91004, 2, 999},
            {91005, 3, 150}, {91006, 3, 250}};
        for (long[] b : bills) {
            GLDataParam3Model m = new GLDataParam3Model();
            m.setId(b[0]);
            m.setEntryName("cas_bankjournal");
            m.setBizDc(String.valueOf(b[1]));
            m.setBillAmount(BigDecimal.valueOf(b[2]));
            models.add(m);
        }
        long[][] vouchers = {{94001, 2, 30}, {94006, 2, 70}, {94002, 2, 100}, {94003, 2, 120}, {94004, 2, 180},
            {94005, 3, 400}};
        for (long[] v : vouchers) {
            GLDataParam3Model m = new GLDataParam3Model();
            m.setId(v[0]);
            m.setVchId(v[0]);
            m.setDc(String.valueOf(v[1]));
            m.setGlamt(BigDecimal.valueOf(v[2]));
            models.add(m);
        }
        DetailAmountModel amount = new DetailAmountModel();
        amount.setBizDebitAmount(BigDecimal.valueOf(1499));
        amount.setGlDebitAmount(BigDecimal.valueOf(500));
        amount.setBizCreditAmount(BigDecimal.valueOf(400));
        amount.setGlCreditAmount(BigDecimal.valueOf(400));

        // execute returns the ids it cleared and updates the totals in the passed model in place.
        Set<Long> ignored = ReconDetailRelationRepair.execute(new ReconciliationDetailView().convertToRows(models), amount);
        assertEquals(new TreeSet<>(List.of(91001L, 91007L, 94001L, 94006L, 91002L, 94002L, 91003L, 94003L, 94004L,
            91005L, 91006L, 94005L)), new TreeSet<>(ignored));
        // Biz debit 1499 − (60+40+100+300) = 999. GL debit 500 − 500 = 0, and both credits 400 −
        // 400 = 0. The cleared 500 and 400 move to the balance columns.
        assertEquals("500,400,999,0,0,0", amounts(amount));
    }

    /**
     * Fixed column order, so one string compares all six totals at once.
     */
    private static String amounts(DetailAmountModel a) {
        return String.join(",", amt(a.getBalanceDebitAmount()), amt(a.getBalanceCreditAmount()), amt(a.getBizDebitAmount()),
            amt(a.getBizCreditAmount()), amt(a.getGlDebitAmount()), amt(a.getGlCreditAmount()));
    }

    private static String amt(BigDecimal v) {
        // stripTrailingZeros plus toPlainString prints 300.00 as "300" and avoids exponent form.
        // Null prints as "null" so a missing total shows in the failure message.
        return v == null ? "null" : v.stripTrailingZeros().toPlainString();
    }
}
