/*
 * Tests bill preview through BizDataServicePreviewHandler. The preview helper does what the host
 * form does: it builds a parameter model, looks up plan and rule 3001, takes the data-rule
 * parameter for plan entry 20013 and runs BizDataService.preview, which fills the handler's
 * columns and rows. The columns helper builds a handler with no service and reads only its column
 * list. The tests check column names and captions, which bills are chosen by customer, the
 * queryTop cap, and the error text for an unknown field.
 */
package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.BizDataServicePreviewHandler;

/** 业务数据预览：表单按取数规则借方行（30011）预览单据 */
public class PreviewTest {

    @BeforeEach
    void setUp() {
        // Each test starts from freshly loaded data, so a stored rule edited in one test (as in
        // the filter test below) does not carry into the next.
        ReconTestSupport.loadData();
    }

    /** 如宿主表单：取方案分录 20013 的取数参数，只留借方规则行，按客户维度值和 top 预览 */
    private static BizDataServicePreviewHandler preview(String amountExpr, Set<Long> customers, int top) {
        // Each call gets a new task id from ReconTestSupport, so repeated previews in one test
        // don't share task state.
        ReconciliationParamModel model = ReconTestSupport.newParamModel();
        // The currency is set here because newParamModel leaves it unset.
        model.setCurrency(ReconTestSupport.CURRENCY);
        BizReconPlanModel plan = ReconciliationUtil.getPlanModel(ReconTestSupport.BOOK_TYPE, ReconTestSupport.ORG,
            ReconTestSupport.APP, ReconTestSupport.PERIOD, null);
        DynamicObject rule = ReconciliationUtil.getDataRule(plan.getRuleId(), plan.getReconAmountType());
        BizDataParam param = ReconciliationParmUtil.getDataRuleParam(ReconciliationUtil.getDetailModel(plan, 20013L),
            rule, new HashSet<>(), model, ReconTestSupport.ORG, plan.getReconAmountType()).get(0);
        // Keeps only the first source config (the debit row of the rule) and copies it into a new
        // ArrayList, so the param holds its own list and not a subList view of the old one.
        param.setSourceConfigs(new ArrayList<>(param.getSourceConfigs().subList(0, 1)));
        BizDataServicePreviewHandler handler = new BizDataServicePreviewHandler(param.getEntityKey(), amountExpr);
        // Restricts rows to these bd_customer ids. The value is wrapped in a HashMap because
        // Map.of is immutable.
        handler.setBizAssistMap(new HashMap<>(Map.of("bd_customer", customers)));
        // Caps the number of preview rows; the last assertion of the first test checks this with a
        // cap of 1.
        handler.setQueryTop(top);
        // The results are read back from the handler, not from the call's return value.
        new BizDataService(param, model, null, null).preview(handler);
        return handler;
    }

    @Test
    void previewListsRuleFieldsAndBillsOfTheChosenCustomers() {
        BizDataServicePreviewHandler handler = preview("amount", Set.of(7001L, 7002L), 1000);
        // Nested property paths use "·" as the separator, e.g. customer·number. Base data fields
        // expand to id, number and name.
        List<String> names = handler.getColumns().stream().map(c -> c.name).collect(Collectors.toList());
        // 主键、单据编号，筛选条件（币别、组织、日期、状态）、金额公式、维度（客户）字段，基础资料取 id/编码/名称
        assertEquals(List.of("id", "billno", "currency·id", "currency·number", "currency·name", "org·id", "org·number",
            "org·name", "customer·id", "customer·number", "customer·name", "bizdate", "billstatus", "entryentity·amount"),
            names);
        // Captions join the field and sub-field captions with ".", so customer·name shows as
        // 客户.名称.
        assertEquals("客户.名称", handler.getColumns().get(names.indexOf("customer·name")).displayName.toString());
        assertEquals("明细.应收金额", handler.getColumns().get(names.size() - 1).displayName.toString());
        // 本期已审核单据中只有甲、乙客户的 6002、6003（丙客户 6004 被维度值排除，6005 未审核）
        List<List<Object>> rows = handler.getDataLst();
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            List<Object> row = rows.get(i);
            // Each row has two leading values before the column values, so its length is columns +
            // 2. The test expects both values to equal the 1-based row index.
            assertEquals(names.size() + 2, row.size());
            assertEquals(i + 1, row.get(0));
            assertEquals(i + 1, row.get(1));
        }
        // Column values start at offset 2, hence 2 + indexOf. get(2) is id, get(3) is billno and
        // the last value is the amount. Sorting makes the check independent of row order.
        List<String> texts = rows.stream().map(r -> r.get(2) + " " + r.get(3) + " " + r.get(2 + names.indexOf("customer·number"))
            + " " + r.get(2 + names.indexOf("customer·name")) + " " + r.get(r.size() - 1)).sorted().collect(Collectors.toList());
        assertEquals(List.of("6002 AR-002 C001 甲客户 500", "6003 AR-003 C002 乙客户 800"), texts);
        // 最多 queryTop 行
        assertEquals(1, preview("amount", Set.of(7001L, 7002L), 1).getDataLst().size());
    }

    @Test
    void unknownPropertyInFilterOrFormulaEndsWithItsMessage() {
        // An unknown variable in the amount formula fails. The message names the source entity and
        // the variable.
        KDBizException e = assertThrows(KDBizException.class, () -> preview("amount - nosuch", Set.of(7001L), 10));
        assertTrue(e.getMessage().contains("源单[ar_finarbill]不存在字段[nosuch]（取值公式变量[nosuch]）"), e.getMessage());

        // Second case: rule row 30011 of stored rule 3001 gets a bill filter on the unknown field.
        // It is saved to the store so the next preview reads it, and a different message is
        // expected.
        DynamicObject rule = DataStore.get("frm_datarule", 3001L);
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("id") == 30011L) {
                entry.set("billfilter", "nosuch > 1");
            }
        }
        DataStore.save(rule);
        e = assertThrows(KDBizException.class, () -> preview("amount", Set.of(7001L), 10));
        assertTrue(e.getMessage().contains("Property not found. billEntityType: ar_finarbill, propertyName: nosuch"),
            e.getMessage());
    }

    /** 如 BizDataService.load：设条件、维度，取查询字段后的列名（属性名: 显示名） */
    private static List<String> columns(String entity, String amountExpr, QFilter... filters) {
        BizDataServicePreviewHandler handler = new BizDataServicePreviewHandler(entity, amountExpr);
        handler.setOriginalFilters(filters);
        handler.setDimPropMap(new HashMap<>());
        // The return value is ignored; the call is made so the handler fills its column list,
        // which is read next.
        handler.getSelectString();
        return handler.getColumns().stream().map(c -> c.name + ":" + c.displayName).collect(Collectors.toList());
    }

    @Test
    void columnsThroughABaseDataFieldAndOfFieldsSharingACaption() {
        // 条件经凭证分录的核算维度（基础资料字段，其实体不是单据类型）取维度值
        assertTrue(columns("gl_voucher", "entries.debitlocal", new QFilter("entries.assgrp.value", "=", "x"))
            .contains("entries·assgrp·value:分录.核算维度.核算维度值"));
        // 两个字段显示名都是“金额”：各列仍是自己的显示名
        assertEquals(List.of("id:id", "billno:单据编号", "amount:金额", "localamount:金额"),
            columns("frm_previewtestbill", "amount + localamount"));
    }
}
