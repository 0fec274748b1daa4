/*
 * Checks that period-end reconciliation gives the same result rows whether business data is
 * fetched the plain way or through AlgoX. AlgoX is reached either by enabling it on the parameter
 * model or by date-split fetching. A handler on the BizDataService logger counts messages starting
 * with "结束查询round" into ALGOX_RUNS, and tests read the counter before and after a close to see
 * which path ran. Each close runs the service, waits for its task and turns the body rows into
 * sorted text, so two runs can be compared as strings.
 */
package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.impl.ReconciliationPeriodCloseService;

/** 业务取数走 AlgoX（按钮开启、按日期拆分）时，期末对账结果与普通取数一致 */
public class AlgoxTest {
    /**
     * The order here fixes the text that gets compared; a column left out is never compared.
     */
    private static final String[] COLS = {"plandetailid", "assiststr", "code", "periodstartbizamt", "debitbizamt",
        "creditbizamt", "closebizamt"};
    /** AlgoX 取数路径的次数（load4AlgoxPatch 的日志“结束查询round”） */
    private static final AtomicInteger ALGOX_RUNS = new AtomicInteger();
    private static final Logger BIZ_LOG = Logger.getLogger(BizDataService.class.getName());

    static {
        // Registered once in static init, so the counter is shared by all tests and never reset;
        // tests therefore compare deltas, not absolute counts.
        BIZ_LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getMessage() != null && r.getMessage().startsWith("结束查询round")) {
                    ALGOX_RUNS.incrementAndGet();
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @BeforeEach
    void setUp() {
        // Runs before each test, so each close starts from the data loadData sets up.
        ReconTestSupport.loadData();
    }

    /** 期末对账，结果行按主要列排序后的文本 */
    private static String close(boolean algox) {
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        model.setEnableAlgox(algox);
        new ReconciliationPeriodCloseService(model).execute();
        List<Row> rows = ReconTestSupport.bodyRows(ReconTestSupport.waitForTask(model.getTaskInfo()));
        return rows.stream().map(r -> {
            StringBuilder sb = new StringBuilder();
            for (String c : COLS) {
                Object v = r.get(c);
                // stripTrailingZeros makes 1400.00 and 1400 both print "1400", so a scale
                // difference between paths does not fail the comparison.
                sb.append(c).append('=').append(v instanceof java.math.BigDecimal
                    ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : v).append(' ');
            }
            return sb.toString();
        }).sorted().collect(Collectors.joining("\n"));
    }

    @Test
    void closeWithAlgoxEqualsPlainClose() {
        int before = ALGOX_RUNS.get();
        String plain = close(false);
        assertEquals(before, ALGOX_RUNS.get(), "plain close must not use AlgoX");
        String algox = close(true);
        assertTrue(ALGOX_RUNS.get() > before, "AlgoX path not taken");
        assertEquals(8, algox.split("\n").length);
        assertEquals(plain, algox);
    }

    @Test
    void dateSplitOpeningEntrySumsLikeUnsplit() {
        String unsplit = close(false);
        // 期初规则行 30013（bizdate < con_startdate）按 1 个月拆到 2024-10-01：[10-01,11-01) 含 6001，< 10-01 含 6000
        ReconTestSupport.frmParam(0L, "ruleid", "[30013]");
        ReconTestSupport.frmParam(ReconTestSupport.ORG, "beginyear", "2024-10-01");
        ReconTestSupport.frmParam(ReconTestSupport.ORG, "daterange", "1");
        int before = ALGOX_RUNS.get();
        String split = close(false);
        // Although close(false) leaves AlgoX off, the date-split entry still has to raise the
        // counter.
        assertTrue(ALGOX_RUNS.get() > before, "split entry not fetched through AlgoX");
        assertTrue(split.contains("plandetailid=20011 assiststr= code=Pass periodstartbizamt=1400 "), split);
        assertEquals(unsplit, split);
    }

    @Test
    void bigTextInFilterJoinsOnlyItsOwnValues() {
        // 借方规则行按单据编号大 in 条件（01 及 1000 个其他编号）取数；11 月单据 6002 编号为 1，不在条件内
        ReconTestSupport.set("ar_finarbill", 6001L, "billno", "01");
        ReconTestSupport.set("ar_finarbill", 6002L, "billno", "1");
        StringBuilder in = new StringBuilder("billno in ('01'");
        // Adds N0 to N999, giving 1001 values with '01'; bill 6002 with billno "1" must not match.
        for (int i = 0; i < 1000; i++) {
            in.append(",'N").append(i).append('\'');
        }
        ReconTestSupport.setEntryRow("frm_datarule", 3001L, 30011L, "billfilter", in + ")");
        assertEquals(close(false), close(true));
    }
}
