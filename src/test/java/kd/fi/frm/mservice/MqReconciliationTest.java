/*
 * Switches period close to its message-queue path by setting the org parameter enablebiz to "ar".
 * It then checks that the queued run ends like a direct run, that a plan with no rule entries is
 * still settled from GL, and that rule entries finishing while a finish lock is held still
 * complete the task. It also calls ReconSpecialRuleConsumer directly with a recording acker to
 * check how it handles unknown, ended and badly parameterized tasks. bodyTexts sorts every column
 * of every result row, because queued entries write rows in the order they finish.
 */
package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.DataStore;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.mservice.impl.ReconciliationPeriodCloseService;
import kd.fi.frm.mservice.task.ReconSpecialRuleConsumer;

/** 组织参数 enablebiz 含应用编码时，规则分录经 MQ 由 ReconSpecialRuleConsumer 取数对账 */
public class MqReconciliationTest {

    @BeforeEach
    void setUp() {
        ReconTestSupport.loadData();
    }

    @Test
    void mqModeEndsWithSameResultsAsDirectRun() {
        // The direct run goes first on the same fixture, so the mode switch is the only difference
        // between the two runs.
        TaskInfo direct = close();
        enableMq();
        TaskInfo mq = close();
        // The stored task's enablemq flag shows that the queued path was taken.
        assertTrue(DataStore.get("frm_task", mq.getId()).getBoolean("enablemq"));
        assertEquals(TaskStatusEnum.FINISHED, mq.getTaskStatus());
        assertEquals(direct.getCode(), mq.getCode());
        List<String> rows = bodyTexts(direct);
        assertEquals(8, rows.size());
        assertEquals(rows, bodyTexts(mq));
    }

    @Test
    void mqPlanWithoutRuleEntriesIsSettledFromGl() {
        DynamicObject rule = DataStore.get("frm_datarule", 3001L);
        // With no rule entries, no bill data is fetched. Entry 20011 then has GL close 2700
        // against biz close 0, which makes it fail.
        rule.getDynamicObjectCollection("entryentity").clear();
        DataStore.save(rule);
        enableMq();
        TaskInfo task = close();
        assertTrue(DataStore.get("frm_task", task.getId()).getBoolean("enablemq"));
        assertEquals(TaskStatusEnum.FINISHED, task.getTaskStatus());
        assertEquals(ReconcilationResultEnum.fail, task.getCode());
        List<Row> rows = ReconTestSupport.bodyRows(task);
        assertEquals(8, rows.size());
        assertEquals(3, ReconTestSupport.entryRows(rows, 20014L).size());
        Row acct1122 = ReconTestSupport.entryRows(rows, 20011L).get(0);
        assertEquals("fail", acct1122.getString("code"));
        assertEquals(0, new BigDecimal("2700").compareTo(acct1122.getBigDecimal("closeglamt")));
        assertEquals(0, acct1122.getBigDecimal("closebizamt").signum());
    }

    @Test
    void ruleEntriesFinishingWhileEntryLockIsHeldStillReconcile() throws InterruptedException {
        // Only entry 20011 is kept, so a finished task yields exactly one result row.
        DynamicObject plan = DataStore.get("frm_reconplan", 2001L);
        plan.getDynamicObjectCollection("entryentity").removeIf(e -> e.getLong("id") != 20011L);
        DataStore.save(plan);
        enableMq();
        // 方案分录的结束锁被占用（另一规则分录正在检查）时，其规则分录全部完成：锁释放后仍做总账核对并结束任务。
        // 任务分录 id 为其后分配的主键，先占住其后一段主键的结束锁
        long firstId = DataStore.genId();
        List<DLock> held = new ArrayList<>();
        // Locks the next 20 ids after firstId, on the assumption that the task entry created next
        // takes one of them.
        for (long id = firstId; id < firstId + 20; id++) {
            DLock lock = DLock.create("fi.frm.task.entry.FINISH." + id);
            // The tryLock result is ignored; a lock not taken here simply does not hold back that
            // id.
            lock.tryLock();
            held.add(lock);
        }
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        new ReconciliationPeriodCloseService(model).execute();
        // Polls up to 250 times at 20 ms (about 5 s) until every rule entry of the task has state
        // "2". The rule entries therefore finish while the finish locks are still held.
        for (int i = 0; i < 250 && DataStore.get("frm_task", model.getTaskInfo().getId()).getDynamicObjectCollection("ruleentry")
            .stream().anyMatch(r -> !"2".equals(r.getString("state"))); i++) {
            Thread.sleep(20);
        }
        // Releasing the locks lets the held finish step go ahead; the task must still reach
        // FINISHED with its one row.
        held.forEach(DLock::unlock);
        TaskInfo task = ReconTestSupport.waitForTask(model.getTaskInfo());
        assertEquals(TaskStatusEnum.FINISHED, task.getTaskStatus());
        assertEquals(1, bodyTexts(task).size());
    }

    @Test
    void consumerSkipsUnknownOrEndedTaskAndEndsTaskOnBadParameters() {
        List<String> acks = new ArrayList<>();
        // ack records the id and discard records it prefixed with "discard ". The final list
        // therefore also shows that no message was discarded.
        MessageAcker acker = new MessageAcker() {
            public void ack(String id) {
                acks.add(id);
            }

            public void discard(String id) {
                acks.add("discard " + id);
            }
        };
        ReconSpecialRuleConsumer consumer = new ReconSpecialRuleConsumer();
        // 不存在的任务：确认消息，不建任务
        consumer.onMessage(message(987654321L), "unknown", false, acker);
        // No task is created for an unknown id.
        assertNull(TaskDao.getTaskInfo(987654321L));
        // 已结束的任务：确认并跳过（缺参数也不再置为异常）
        TaskInfo ended = newTask(TaskStatusEnum.FINISHED);
        consumer.onMessage(message(ended.getId()), "ended", false, acker);
        // A task that has already ended keeps FINISHED even though the message lacks every
        // parameter.
        assertEquals(TaskStatusEnum.FINISHED, cached(ended).getTaskStatus());
        // 参数无法解析、缺少参数：任务异常结束，消息确认
        TaskInfo bad = newTask(TaskStatusEnum.DOING);
        Map<String, Object> badMsg = message(bad.getId());
        // Unparseable JSON for the recon parameters.
        badMsg.put("reconParam", "{not json");
        consumer.onMessage(badMsg, "bad", false, acker);
        TaskInfo missing = newTask(TaskStatusEnum.DOING);
        Map<String, Object> missingMsg = message(missing.getId());
        // Recon parameters parse, but the other three parts are empty JSON objects.
        missingMsg.put("reconParam", SerializationUtils.toJsonString(ReconTestSupport.newParamModel()));
        missingMsg.put("bizParam", "{}");
        missingMsg.put("bizConfig", "{}");
        missingMsg.put("planDetailModel", "{}");
        consumer.onMessage(missingMsg, "missing", false, acker);
        // Both bad tasks must end as ERROR in the task cache and in the task table, with result
        // code error.
        for (TaskInfo task : new TaskInfo[] {bad, missing}) {
            assertEquals(TaskStatusEnum.ERROR, cached(task).getTaskStatus());
            assertEquals(ReconcilationResultEnum.error, cached(task).getCode());
            assertEquals(TaskStatusEnum.ERROR, TaskDao.getTaskInfo(task.getId()).getTaskStatus());
        }
        // Each message is acked exactly once, in call order.
        assertEquals(List.of("unknown", "ended", "bad", "missing"), acks);
    }

    private static TaskInfo close() {
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        new ReconciliationPeriodCloseService(model).execute();
        return ReconTestSupport.waitForTask(model.getTaskInfo());
    }

    /** 组织 100 的 enablebiz 参数含应收（ar） */
    private static void enableMq() {
        ReconTestSupport.frmParam(ReconTestSupport.ORG, "enablebiz", "ar");
    }

    /** 任务表与任务缓存中的任务（状态经 updateTaskStatusWithDB 写入） */
    private static TaskInfo newTask(TaskStatusEnum status) {
        // The task gets a fresh id and a random batch number; the task cache is keyed by batch
        // number and id.
        TaskInfo task = new TaskInfo();
        task.setId(DataStore.genId());
        task.setBatchNo(UUID.randomUUID().toString());
        AppCacheHelper.updateTaskStatusWithDB(task.getBatchNo(), String.valueOf(task.getId()), null, null, status, null, null);
        return task;
    }

    private static TaskInfo cached(TaskInfo task) {
        return AppCacheHelper.getCachedTaskInfo(task.getBatchNo(), String.valueOf(task.getId()));
    }

    /**
     * Only taskId is set; callers add the other message parts.
     */
    private static Map<String, Object> message(Long taskId) {
        Map<String, Object> message = new HashMap<>();
        message.put("taskId", taskId);
        return message;
    }

    /** 结果行的全部列（列名=值），排序后比较（MQ 模式按分录完成先后写入） */
    private static List<String> bodyTexts(TaskInfo task) {
        List<String> texts = new ArrayList<>();
        // The result cache holds comma-separated cached dataset ids, and each dataset is read in
        // full.
        for (String id : AppCacheHelper.getResultCache("fi_ai_rec_body_syncresult_" + task.getId()).split(",")) {
            CachedDataSet ds = Algo.getCacheDataSet(id);
            for (Row row : ds.getList(0, ds.getRowCount())) {
                StringBuilder sb = new StringBuilder();
                for (Field f : ds.getRowMeta().getFields()) {
                    // Writes every column as name=value in metadata order, so any differing column
                    // changes the text.
                    sb.append(f.getName()).append('=').append(row.get(f.getName())).append(' ');
                }
                texts.add(sb.toString());
            }
        }
        Collections.sort(texts);
        return texts;
    }
}
