package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskInfo;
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
        assertEquals(ReconcilationResultEnum.fail, task.getCode());

        List<Row> rows = ReconTestSupport.bodyRows(task);
        // 科目对账：1122 对平，1221 不平
        Row acct1122 = ReconTestSupport.entryRows(rows, 20011L).get(0);
        assertEquals("Pass", acct1122.getString("code"));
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
}
