/*
 * Runs period close with detail export switched on, limited to plan entry 20013 and customer 7001,
 * and reads the exported rows from the result cache keyed by task id. Each row is flattened to
 * bill id, entry id, bill number and its opening, debit, credit and closing amounts, and the list
 * is compared in order. It also checks that an export run writes no ordinary result rows.
 */
package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.mservice.impl.ReconciliationPeriodCloseService;

public class ExportDetailTest {

    @BeforeEach
    void setUp() {
        ReconTestSupport.loadData();
    }

    /** 导出分录 20013 甲客户（7001）的单据明细：只含甲的单据，按单据分录、取值类型汇总 */
    @Test
    void exportsBillEntryAmountsOfOneAssistValue() {
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        model.setExportDetail(true);
        model.setPlanDetailId(20013L);
        // The customer id is given as a string inside the JSON array.
        model.setExportBizAssist("{\"bd_customer\":[\"7001\"]}");
        new ReconciliationPeriodCloseService(model).execute();
        TaskInfo task = ReconTestSupport.waitForTask(model.getTaskInfo());

        List<Row> rows = ReconTestSupport.readRows("fi_ai_rec_body_syncresult_exportDetail_" + task.getId());
        // 单据ID,分录ID,单据编号: 期初,借方,贷方,期末（乙、丙的 6003/6004 不导出）
        List<String> actual = new ArrayList<>();
        for (Row row : rows) {
            // Every exported row is expected to be of this bill type with a zero initial amount.
            assertEquals("财务应收单", row.getString("entityname"));
            assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("initamount")));
            actual.add(row.getLong("billid") + "," + row.getLong("entryid") + "," + row.getString("billno") + ": "
                + amt(row, "periodstart") + "," + amt(row, "debit") + "," + amt(row, "credit") + "," + amt(row, "close"));
        }
        // List equality makes row order part of the check. For 6002, 0 + 500 − 200 gives the
        // closing 300.
        assertEquals(List.of(
            "6000,60001,AR-000: 400,0,0,400",
            "6001,60011,AR-001: 600,0,0,600",
            "6001,60012,AR-001: 400,0,0,400",
            "6002,60021,AR-002: 0,500,200,300"), actual);
        // 导出不写普通结果行
        assertEquals(0, ReconTestSupport.bodyRows(task).size());
    }

    private static String amt(Row row, String type) {
        // The column name is the type prefix plus "amount", such as "debitamount". The column is
        // assumed present and non-null.
        return row.getBigDecimal(type + "amount").stripTrailingZeros().toPlainString();
    }
}
