/*
 * Runs ReconciliationPeriodCloseService on the shared fixture after each test edits plan 2001,
 * rule 3001, bills, accounts or balances through DataStore. Each test then checks the task's code,
 * status and the result rows of each plan entry. run executes and waits for the task. keepPlanRows
 * prunes and reorders plan entries, and setPlanRow and setRuleRow edit one entry row. assertEnding
 * checks code, percent and error text, and assertAmount counts a null amount as zero.
 */
package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.fi.frm.mservice.ReconTestSupport.set;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.mservice.impl.ReconciliationPeriodCloseService;

public class PeriodCloseServiceTest {

    @BeforeEach
    void setUp() {
        ReconTestSupport.loadData();
    }

    @Test
    void closeRecordsPassAndFailPerEntryKind() {
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        new ReconciliationPeriodCloseService(model).execute();
        TaskInfo task = ReconTestSupport.waitForTask(model.getTaskInfo());
        // The task code is fail because at least one entry fails.
        assertEquals(ReconcilationResultEnum.fail, task.getCode());

        List<Row> rows = ReconTestSupport.bodyRows(task);
        // 科目对账：1122 对平，1221 不平
        Row acct1122 = ReconTestSupport.entryRows(rows, 20011L).get(0);
        assertEquals("Pass", acct1122.getString("code"));
        // Entry 20011's bill closing amount is 2700.
        assertEquals(0, new BigDecimal("2700").compareTo(acct1122.getBigDecimal("closebizamt")));
        assertEquals("fail", ReconTestSupport.entryRows(rows, 20012L).get(0).getString("code"));
        // 科目+维度、维度对账：甲客户对平，乙、丙客户不平
        for (long entry : new long[] {20013L, 20014L}) {
            List<Row> entryRows = ReconTestSupport.entryRows(rows, entry);
            assertEquals(3, entryRows.size());
            for (Row row : entryRows) {
                String expected = row.getString("assiststr").contains("C001") ? "Pass" : "fail";
                assertEquals(expected, row.getString("code"), row.getString("assiststr"));
            }
        }
    }

    @Test
    void earlyEndingsGiveTheirCodesAndMessages() {
        // 非初始化、非关账检查的 API 调用只给对平
        set("frm_reconplan", 2001L, "closeparam", false);
        ReconciliationParamModel api = ReconTestSupport.newParamModel();
        api.setApi(true);
        // A null message means the error array itself must be null.
        assertEnding(run(api), ReconcilationResultEnum.Pass, null);
        // 要求返回真实结果的 API 调用照常对账
        api = ReconTestSupport.newParamModel();
        api.setApi(true);
        // With oriResult set, the API call gets the real outcome instead of an automatic pass.
        api.setOriResult(true);
        assertEquals(ReconcilationResultEnum.fail, run(api).getCode());
        // 方案无分录：对平
        DynamicObject plan = DataStore.get("frm_reconplan", 2001L);
        plan.getDynamicObjectCollection("entryentity").clear();
        DataStore.save(plan);
        // Edits in this test persist, so each later check runs with all earlier edits in place and
        // the order of the blocks matters.
        assertEnding(run(ReconTestSupport.newParamModel()), ReconcilationResultEnum.Pass, null);
        // 取数规则行金额公式为空：出错并给出提示
        setRuleRow(30012L, "amount_tag", "");
        assertEnding(run(ReconTestSupport.newParamModel()), ReconcilationResultEnum.error, "金额取值公式不正确");
        // 无取数规则、无方案
        set("frm_datarule", 3001L, "enable", false);
        assertEnding(run(ReconTestSupport.newParamModel()), ReconcilationResultEnum.noExecRule,
            ReconcilationResultEnum.noExecRule.getName());
        set("frm_reconplan", 2001L, "enable", false);
        assertEnding(run(ReconTestSupport.newParamModel()), ReconcilationResultEnum.noExecPlan,
            ReconcilationResultEnum.noExecPlan.getName());
    }

    @Test
    void exceptionEndsTaskAsErrorWithItsMessage() {
        DynamicObject plan = DataStore.get("frm_reconplan", 2001L);
        plan.getDynamicObjectCollection("entryentity").get(0).set("accounts", null);
        // 只留出错的分录：并行的其他分录会改写同一 TaskInfo 的编码
        plan.getDynamicObjectCollection("entryentity").removeIf(e -> e.getLong("id") != 20011L);
        DataStore.save(plan);
        TaskInfo task = run(ReconTestSupport.newParamModel());
        assertEquals(TaskStatusEnum.ERROR, task.getTaskStatus());
        // A plan entry with no accounts ends the task as ERROR, and the error text names the
        // missing accounts.
        assertEnding(task, ReconcilationResultEnum.error, "未填写科目");
    }

    @Test
    void billAmountsFollowFiltersOrgAndCurrencyFields() {
        // 单据 6002 移到非业务组织，6000 改为外币：都不再取数
        set("ar_finarbill", 6002L, "org", 102L);
        set("ar_finarbill", 6000L, "currency", 2L);
        // 借方：组织 100 的末级组织（101）且乙、丙客户；贷方：丙客户；期末：甲客户
        setRuleRow(30011L, "billfilter", "org in (leafid[bos_org,100]) and customer.number in (leaf[bd_customer,C002,C003])");
        setRuleRow(30012L, "billfilter", "customer in (getbasedataid[bd_customer,number,C003])");
        setRuleRow(30014L, "billfilter", "bizdate <= con_enddata and customer.number in (getbasedata[bd_customer,number,C001])");
        // Only the 20011 row is read; the three amounts below reflect the edited filters and the
        // excluded bills 6002 and 6000.
        Row row = ReconTestSupport.entryRows(ReconTestSupport.bodyRows(run(ReconTestSupport.newParamModel())), 20011L).get(0);
        assertAmount("800", row, "debitbizamt");
        assertAmount("100", row, "creditbizamt");
        assertAmount("1000", row, "closebizamt");
    }

    @Test
    void glAmountsFollowDirectionDerivedBalancesAndPlanSettings() {
        // 1221 贷方科目：总账期初、期末取反；规则无期初行：由期末倒推期初；平账依据=贷方
        set("bd_accountview", 1221L, "dc", "-1");
        DynamicObject rule = DataStore.get("frm_datarule", 3001L);
        // Removes rule row 30013, so the opening is derived from the other rows rather than read.
        rule.getDynamicObjectCollection("entryentity").removeIf(r -> r.getLong("id") == 30013L);
        DataStore.save(rule);
        set("frm_reconplan", 2001L, "balancebasis", "2");
        List<Row> rows = ReconTestSupport.bodyRows(run(ReconTestSupport.newParamModel()));
        Row acct1122 = ReconTestSupport.entryRows(rows, 20011L).get(0);
        // 1400 is the derived opening for 1122, since no opening row remains.
        assertAmount("1400", acct1122, "periodstartbizamt");
        Row acct1221 = ReconTestSupport.entryRows(rows, 20012L).get(0);
        assertAmount("-30", acct1221, "periodstartglamt");
        assertAmount("-50", acct1221, "closeglamt");
        // With the opening row removed, the derived bill opening for 1221 is 4000 against a GL
        // opening of −30, so the entry still fails.
        assertAmount("4000", acct1221, "periodstartbizamt");
        assertEquals("fail", acct1221.getString("code"));
        // Every 20013 row passes when balancing on credit.
        ReconTestSupport.entryRows(rows, 20013L).forEach(r -> assertEquals("Pass", r.getString("code")));

        // 对账金额类型=借方：只取借方规则行与总账借方；平账依据=借方
        set("frm_reconplan", 2001L, "reconamounttype", "1");
        set("frm_reconplan", 2001L, "balancebasis", "1");
        rows = ReconTestSupport.bodyRows(run(ReconTestSupport.newParamModel()));
        acct1122 = ReconTestSupport.entryRows(rows, 20011L).get(0);
        assertEquals("Pass", acct1122.getString("code"));
        // Only debit rows and the GL debit are used, so credit bill and GL close come back zero or
        // null; assertAmount counts null as zero.
        assertAmount("1600", acct1122, "debitglamt");
        assertAmount("0", acct1122, "creditbizamt");
        assertAmount("0", acct1122, "closeglamt");
        assertEquals("fail", ReconTestSupport.entryRows(rows, 20012L).get(0).getString("code"));
    }

    @Test
    void onlyStatusStopsAtFirstUnbalancedEntry() {
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        // OnlyStatus asks only for a pass or fail, so the run may stop early.
        model.setDataType(DataTypeEnum.OnlyStatus);
        TaskInfo task = run(model);
        assertEquals(ReconcilationResultEnum.fail, task.getCode());
        assertEquals(TaskStatusEnum.FINISHED, task.getTaskStatus());
        List<Row> rows = ReconTestSupport.bodyRows(task);
        // Entries 20013 and 20014 have no rows because the run stopped at the first unbalanced
        // entry.
        assertTrue(ReconTestSupport.entryRows(rows, 20013L).isEmpty() && ReconTestSupport.entryRows(rows, 20014L).isEmpty());
    }

    @Test
    void laterPassingOrEmptyEntriesKeepRecordedFailure() {
        // 1221 不平在前；其后 1122 对平、科目+维度无数据（客户范围外）、维度只核对平的甲客户：任务仍为不平
        setPlanRow(20013L, "assistrange", "{\"bd_customer\": [7009]}");
        setPlanRow(20014L, "assistrange", "{\"bd_customer\": [7001]}");
        // Puts failing entry 20012 first, so later passing or empty entries must not overwrite the
        // recorded fail.
        keepPlanRows(20012L, 20011L, 20013L, 20014L);
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        TaskInfo task = run(model);
        assertEquals(ReconcilationResultEnum.fail, task.getCode());
        // Both the returned task and the model's own TaskInfo must keep fail, with status "0".
        assertEquals(ReconcilationResultEnum.fail, model.getTaskInfo().getCode());
        assertEquals("0", model.getTaskInfo().getStatus());
    }

    @Test
    void entryWhoseFirstRowPassesStillEndsUnbalanced() {
        // 乙客户总账与单据一致（结果首行对平），丙客户仍不平
        DataStore.list("gl_balance").stream().filter(b -> b.getLong("assgrp") == 502L).forEach(b -> {
            b.set("debitlocal", 800);
            b.set("endlocal", 800);
            DataStore.save(b);
        });
        keepPlanRows(20011L, 20013L);
        TaskInfo task = run(ReconTestSupport.newParamModel());
        // The first row passing must not decide the entry; the other customer's failure still
        // makes the task fail.
        assertEquals("Pass", ReconTestSupport.entryRows(ReconTestSupport.bodyRows(task), 20013L).get(0).getString("code"));
        assertEquals(ReconcilationResultEnum.fail, task.getCode());
        assertEquals("0", task.getStatus());
    }

    @Test
    void emptyIgnoredDimensionKeepsLaterDimensionsInKey() {
        // 科目+维度分录先按物料（取数规则无此维度，空值忽略）再按客户分组：客户仍在分组键中，甲客户对平
        setPlanRow(20013L, "assisttypes", "bd_material,bd_customer");
        setPlanRow(20013L, "assistflexs", "f0009,f0001");
        setPlanRow(20013L, "ignoreemptyflexs", "bd_material");
        keepPlanRows(20013L);
        Row c001 = ReconTestSupport.bodyRows(run(ReconTestSupport.newParamModel())).stream()
            .filter(r -> r.getString("assiststr").contains("C001")).findFirst().get();
        assertEquals("Pass", c001.getString("code"));
        // The C001 row keeps its own debit of 500, showing that grouping still splits by customer.
        assertAmount("500", c001, "debitbizamt");
    }

    private static TaskInfo run(ReconciliationParamModel model) {
        new ReconciliationPeriodCloseService(model).execute();
        return ReconTestSupport.waitForTask(model.getTaskInfo());
    }

    private static void assertEnding(TaskInfo task, ReconcilationResultEnum code, String message) {
        assertEquals(code, task.getCode());
        // Percent reaches 100 on every ending, early or not.
        assertEquals(100, task.getPercent());
        if (message == null) {
            assertEquals(null, task.getError());
        } else {
            assertTrue(task.getError()[0].contains(message), task.getError()[0]);
        }
    }

    private static void assertAmount(String expected, Row row, String field) {
        BigDecimal actual = row.getBigDecimal(field);
        // A null amount counts as zero, so a column that was never filled compares as 0.
        assertEquals(0, new BigDecimal(expected).compareTo(actual == null ? BigDecimal.ZERO : actual), field + "=" + actual);
    }

    /** 方案 2001 只留给定分录，按给定次序 */
    private static void keepPlanRows(long... ids) {
        DynamicObject plan = DataStore.get("frm_reconplan", 2001L);
        // Copies the entries before clearing, because clearing the live collection would lose
        // them.
        List<DynamicObject> rows = new ArrayList<>(plan.getDynamicObjectCollection("entryentity"));
        plan.getDynamicObjectCollection("entryentity").clear();
        for (long id : ids) {
            // Entries are added back in the order of ids, which sets the processing order. Ids
            // that match no entry are skipped.
            rows.stream().filter(r -> r.getLong("id") == id).forEach(plan.getDynamicObjectCollection("entryentity")::add);
        }
        DataStore.save(plan);
    }

    private static void setPlanRow(long rowId, String field, Object value) {
        // Edits one entry row of plan 2001 by row id.
        ReconTestSupport.setEntryRow("frm_reconplan", 2001L, rowId, field, value);
    }

    private static void setRuleRow(long rowId, String field, Object value) {
        // Edits one entry row of rule 3001 by row id.
        ReconTestSupport.setEntryRow("frm_datarule", 3001L, rowId, field, value);
    }
}
