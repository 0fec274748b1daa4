/*
 * Runs the period-close service in analyze mode against the fixture that ReconTestSupport reloads
 * before each test, then checks the result rows and the per-task analysis log in the frm
 * application cache. The analyze helper builds a parameter model, switches it to analyze mode,
 * narrows it to one plan entry and a set of rule ids, runs the service and waits for the task.
 * Both tests read their rows and the log through the task that comes back.
 */
package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.entity.cache.AppCache;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.mservice.impl.ReconciliationPeriodCloseService;

public class AnalyzeModeTest {

    @BeforeEach
    void setUp() {
        ReconTestSupport.loadData();
    }

    /**
     * Copies ruleIds into a HashSet so the model gets a mutable set even when callers pass
     * Set.of(). The first test passes an empty set and still gets all three rows of its entry.
     */
    private static TaskInfo analyze(long planDetailId, Set<Long> ruleIds) {
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        model.setAnalyzeMode();
        model.setPlanDetailId(planDetailId);
        model.setAnalyzeRuleIds(new HashSet<>(ruleIds));
        new ReconciliationPeriodCloseService(model).execute();
        // Rows and the log are looked up by task id, so they are read only after waitForTask hands
        // back the task.
        return ReconTestSupport.waitForTask(model.getTaskInfo());
    }

    /** 分析分录 20013：只记录该分录的结果，分析日志（带段落标记）按任务放入 frm 应用缓存 */
    @Test
    void analyzesOneEntryAndCachesTheLog() {
        TaskInfo task = analyze(20013L, Set.of());
        List<Row> rows = ReconTestSupport.bodyRows(task);
        assertEquals(3, rows.size());
        assertEquals(3, ReconTestSupport.entryRows(rows, 20013L).size());

        // The cache key is "frmLogger" plus the task id, which keeps each task's log apart.
        String log = AppCache.get("frm").get("frmLogger" + task.getId(), String.class);
        assertNotNull(log);
        // A ">>>>>" marker opens a section and "<<<<<" closes it, so asserting both markers shows
        // each step ran to its end.
        assertTrue(log.contains(">>>>> ===== ReconService4AccountAssist"), log);
        assertTrue(log.contains(">>>>> buildBizDataAcct()") && log.contains("<<<<< buildBizDataAcct()"), log);
        assertTrue(log.contains(">>>>> caclBalance()") && log.contains("<<<<< caclBalance()"), log);
    }

    /** 指定规则行时只取该规则（借方 30011）的业务数据 */
    @Test
    void analyzeRuleIdsRestrictTheRuleRows() {
        TaskInfo task = analyze(20011L, Set.of(30011L));
        List<Row> rows = ReconTestSupport.bodyRows(task);
        assertEquals(1, rows.size());
        Row row = rows.get(0);
        assertEquals(20011L, row.getLong("plandetailid"));
        assertEquals("30011", row.getString("ruleentryids"));
        // compareTo is used instead of equals so a different scale, such as 1600 against 1600.00,
        // still counts as equal.
        assertEquals(0, new BigDecimal("1600").compareTo(row.getBigDecimal("debitbizamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("periodstartbizamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("creditbizamt")));
    }
}
