/*
 * Runs ReconciliationInitService on the shared fixture with the init flag set. The first test
 * checks that each plan entry compares initial bill amounts with the GL opening of the book's
 * start period. The second marks account book 10 as not having ended initialization and expects
 * the task to stop with noInit and no rows. run() builds the model, sets init, executes and waits
 * for the task.
 */
package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.mservice.impl.ReconciliationInitService;

public class InitServiceTest {

    @BeforeEach
    void setUp() {
        ReconTestSupport.loadData();
    }

    @Test
    void initComparesInitRowsWithOpeningOfStartPeriod() {
        TaskInfo task = run();
        // The task as a whole fails because entry 20012 fails, even though 20011 passes.
        assertEquals(ReconcilationResultEnum.fail, task.getCode());
        List<Row> rows = ReconTestSupport.bodyRows(task);
        // 期间取账簿启用期间 202410：总账期初 400（202411 期初为 1400）
        Row pass = ReconTestSupport.entryRows(rows, 20011L).get(0);
        assertEquals("Pass", pass.getString("code"));
        // Both sides are 400, the opening of the start period, not the 1400 opening of the later
        // period.
        assertEquals(0, new BigDecimal("400").compareTo(pass.getBigDecimal("initbizamt")));
        assertEquals(0, new BigDecimal("400").compareTo(pass.getBigDecimal("initglamt")));
        Row fail = ReconTestSupport.entryRows(rows, 20012L).get(0);
        assertEquals("fail", fail.getString("code"));
        assertEquals(0, new BigDecimal("30").compareTo(fail.getBigDecimal("initglamt")));
    }

    @Test
    void noEndedInitAccountBookEndsWithNoInit() {
        DynamicObject book = DataStore.get("gl_accountbook", 10L);
        // With isendinit false the book counts as not initialized, so the service ends before
        // comparing anything.
        book.set("isendinit", false);
        DataStore.save(book);
        TaskInfo task = run();
        assertEquals(ReconcilationResultEnum.noInit, task.getCode());
        // noInit ends as FINISHED rather than ERROR, and its reason travels in the error array.
        assertEquals(TaskStatusEnum.FINISHED, task.getTaskStatus());
        // The first error message carries the enum's display name.
        assertTrue(task.getError()[0].contains(ReconcilationResultEnum.noInit.getName()));
        assertTrue(ReconTestSupport.bodyRows(task).isEmpty());
    }

    private static TaskInfo run() {
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        model.setInit(true);
        new ReconciliationInitService(model).execute();
        return ReconTestSupport.waitForTask(model.getTaskInfo());
    }
}
