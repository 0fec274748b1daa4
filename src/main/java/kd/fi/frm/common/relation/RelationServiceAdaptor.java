/*
 * Builds voucher-to-bill links for one bill entity within a period and organisation, returned as
 * an in-memory data set of voucherid, entity and sourcebillid. getRelation first loads the
 * candidate vouchers with their own source-bill fields. Depending on the relation type, it then
 * turns tracker rows and/or voucher source fields into a map from candidate bill id to voucher
 * ids. linkBills keeps only the ids that exist as bills of the entity, or as cash journals
 * pointing at them. Lookups run in batches of 1000 ids, and rows are keyed by voucher and bill, so
 * a pair found twice is kept once.
 */
package kd.fi.frm.common.relation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;

/**
 * 业务单据与凭证的关联关系查询。
 * <ul>
 * <li>DAP（标准）：全链路追踪表 t_ai_daptracker（fvoucherid 凭证ID，fsourcebillid 源单ID）；</li>
 * <li>VCH（精简）/HAND（手工匹配归集）：凭证自身的来源单据字段 sourcebilltype/sourcebill；</li>
 * <li>MIX（精简和手工）：DAP 与 VCH 的并集。</li>
 * </ul>
 * 资金（cas_*）日记账可直接是源单，也可以经日记账的 sourcebillid（日记账的来源单据，或登账的凭证）关联。
 * 凭证范围：目标实体（gl_voucher）中期间、核算组织匹配的凭证。
 */
public class RelationServiceAdaptor {

    private static final Log logger = LogFactory.getLog(RelationServiceAdaptor.class);

    public static final String DAP_TRACKER = "t_ai_daptracker";
    public static final String BOTP_TRACKER = "T_BOTP_BillTracker";

    private static final String VOUCHER_ENTITY = "gl_voucher";
    private static final int BATCH = 1000;

    /**
     * Column layout of the data set that getRelation returns; addRow builds each row in this
     * order.
     */
    private static final RowMeta RELATION_META = new RowMeta(new Field[]{
            new Field("voucherid", DataType.LongType),
            new Field("entity", DataType.StringType),
            new Field("sourcebillid", DataType.LongType)
    });

    private RelationServiceAdaptor() {
    }

    /** 是否资金管理（cas_*）实体：关联方式由资金参数 cs105 决定，匹配时不限实体 */
    public static boolean isCAS(String entityKey) {
        return entityKey != null && entityKey.startsWith("cas_");
    }

    /**
     * 查询期间、组织内凭证与 sourceEntity 单据的关联。
     *
     * @return DataSet {voucherid, entity, sourcebillid}
     */
    public static DataSet getRelation(ReconciliationParamModel paramModel, RelationParam relationParam) {
        String entity = relationParam.getSourceEntity();
        // A null relation type falls back to DAP.
        RelationTypeEnum type = relationParam.getRelationType() == null ? RelationTypeEnum.DAP : relationParam.getRelationType();
        Map<Long, VoucherSource> vouchers = queryVouchers(relationParam);
        // Keyed by "voucherId,billId", so in MIX mode a link found by both DAP and the voucher
        // source is kept once, in the order it was first found.
        Map<String, Object[]> rows = new LinkedHashMap<>();
        // With no vouchers or no entity nothing is queried, but the counts are still logged and an
        // empty data set is returned.
        if (!vouchers.isEmpty() && entity != null) {
            if (type == RelationTypeEnum.DAP || type == RelationTypeEnum.MIX) {
                addDapRelation(entity, vouchers, rows);
            }
            if (type == RelationTypeEnum.VCH || type == RelationTypeEnum.HAND || type == RelationTypeEnum.MIX) {
                addVoucherSourceRelation(entity, vouchers, rows);
            }
        }
        String msg = String.format("getRelation: entity=%s, type=%s, vouchers=%s, relations=%s",
                entity, type, vouchers.size(), rows.size());
        logger.info(msg);
        if (paramModel != null) {
            paramModel.log(msg);
        }
        return new MemDataSet(RELATION_META, new ArrayList<>(rows.values()));
    }

    /**
     * 期间、组织内通过反向关系（凭证 → 单据，单据转换追踪表中凭证为源单）关联了业务单据的凭证ID。
     */
    public static Set<Long> getReverRelation(FrmLogger frmLogger, Long periodId, Long orgId) {
        Set<Long> result = new HashSet<>();
        RelationParam param = new RelationParam();
        param.setPeriodId(periodId);
        param.setAcctOrgId(orgId);
        Map<Long, VoucherSource> vouchers = queryVouchers(param);
        if (vouchers.isEmpty()) {
            return result;
        }
        // Example: 2500 voucher ids are sent as three IN lists of 1000, 1000 and 500.
        List<Long> ids = new ArrayList<>(vouchers.keySet());
        // The try encloses the whole loop, so a failing batch stops the remaining batches and the
        // ids collected so far are returned.
        try {
            for (int from = 0; from < ids.size(); from += BATCH) {
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fsbillid from " + BOTP_TRACKER + " where ");
                sql.appendIn("fsbillid", ids.subList(from, Math.min(ids.size(), from + BATCH)).toArray(new Long[0]));
                try (DataSet ds = DB.queryDataSet("frm", DBRoute.of("sys"), sql)) {
                    for (Row row : ds) {
                        Long id = row.getLong("fsbillid");
                        if (id != null) {
                            result.add(id);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            // 没有单据转换追踪表时视为无反向关系
            logger.warn("查询反向关联凭证失败: {}", e.getMessage());
        }
        if (frmLogger != null) {
            frmLogger.log("getReverRelation: period=" + periodId + ", org=" + orgId + ", vouchers=" + result);
        }
        return result;
    }

    /** 凭证ID → 凭证来源单据 */
    private static Map<Long, VoucherSource> queryVouchers(RelationParam param) {
        // Period and organisation filters are added only when they are set; with neither set,
        // every voucher of the target entity is read.
        List<QFilter> filters = new ArrayList<>(2);
        if (param.getPeriodId() != null) {
            filters.add(new QFilter("period", "=", param.getPeriodId()));
        }
        // The accounting organisation takes precedence; business organisations are used only when
        // it is null.
        if (param.getAcctOrgId() != null) {
            filters.add(new QFilter("org", "=", param.getAcctOrgId()));
        } else if (param.getBizOrgs() != null && !param.getBizOrgs().isEmpty()) {
            filters.add(new QFilter("org", "in", param.getBizOrgs()));
        }
        String target = param.getTargetEntity() == null ? VOUCHER_ENTITY : param.getTargetEntity();
        Map<Long, VoucherSource> vouchers = new LinkedHashMap<>();
        for (DynamicObject obj : QueryServiceHelper.query(target, "id,sourcebill,sourcebilltype srcentity",
                filters.toArray(new QFilter[0]))) {
            long id = obj.getLong("id");
            Object sourceBill = obj.get("sourcebill");
            // A source bill of 0 or null is stored as null, so addVoucherSourceRelation skips such
            // vouchers.
            Long sourceBillId = sourceBill == null ? null : obj.getLong("sourcebill");
            vouchers.put(id, new VoucherSource(obj.getString("srcentity"), sourceBillId == null || sourceBillId == 0L ? null : sourceBillId));
        }
        return vouchers;
    }

    /** 标准：全链路追踪表 */
    private static void addDapRelation(String entity, Map<Long, VoucherSource> vouchers, Map<String, Object[]> rows) {
        // Turned around into bill id → voucher ids, the shape linkBills expects.
        Map<Long, Set<Long>> billVouchers = new HashMap<>();
        List<Long> ids = new ArrayList<>(vouchers.keySet());
        for (int from = 0; from < ids.size(); from += BATCH) {
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fvoucherid,fsourcebillid from " + DAP_TRACKER + " where ");
            sql.appendIn("fvoucherid", ids.subList(from, Math.min(ids.size(), from + BATCH)).toArray(new Long[0]));
            try (DataSet ds = DB.queryDataSet("frm", DBRoute.of("fi"), sql)) {
                for (Row row : ds) {
                    Long vchId = row.getLong("fvoucherid");
                    Long billId = row.getLong("fsourcebillid");
                    if (vchId != null && billId != null) {
                        billVouchers.computeIfAbsent(billId, k -> new HashSet<>()).add(vchId);
                    }
                }
            } catch (RuntimeException e) {
                // 未建全链路追踪表（或无权访问）时视为没有 DAP 关联
                logger.warn("查询全链路追踪表 {} 失败，按无关联处理: {}", DAP_TRACKER, e.getMessage());
                // Returning here skips linkBills, so links from earlier successful batches are
                // dropped as well, and DAP contributes no rows.
                return;
            }
        }
        linkBills(entity, billVouchers, rows);
    }

    /** 精简：凭证的来源单据字段；资金日记账还可由登账的凭证关联（日记账 sourcebillid 为凭证ID） */
    private static void addVoucherSourceRelation(String entity, Map<Long, VoucherSource> vouchers, Map<String, Object[]> rows) {
        Map<Long, Set<Long>> billVouchers = new HashMap<>();
        for (Map.Entry<Long, VoucherSource> entry : vouchers.entrySet()) {
            VoucherSource source = entry.getValue();
            if (source.billId == null) {
                continue;
            }
            // For a cash entity the voucher's source-bill entity is not checked. Every source bill
            // id becomes a candidate, and linkBills decides whether it is a journal or a journal's
            // source.
            if (entity.equals(source.entity) || isCAS(entity)) {
                billVouchers.computeIfAbsent(source.billId, k -> new HashSet<>()).add(entry.getKey());
            }
        }
        if (isCAS(entity)) {
            // Each voucher id is also added as a candidate bill id mapped to itself, so journals
            // whose sourcebillid is that voucher link back to it.
            for (Long vchId : vouchers.keySet()) {
                billVouchers.computeIfAbsent(vchId, k -> new HashSet<>()).add(vchId);
            }
        }
        linkBills(entity, billVouchers, rows);
    }

    /**
     * 把 源单ID → 凭证ID 落到 entity 的单据上：源单本身是 entity 的单据，
     * 或（资金日记账）日记账的 sourcebillid 为该源单ID。
     */
    private static void linkBills(String entity, Map<Long, Set<Long>> billVouchers, Map<String, Object[]> rows) {
        if (billVouchers.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(billVouchers.keySet());
        for (int from = 0; from < ids.size(); from += BATCH) {
            // Copied out of the subList view before it is passed to the query filter.
            List<Long> batch = new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + BATCH)));
            for (DynamicObject obj : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("id", "in", batch)})) {
                long billId = obj.getLong("id");
                // Every id returned was in the batch, so this lookup always finds a voucher set.
                for (Long vchId : billVouchers.get(billId)) {
                    addRow(rows, vchId, entity, billId);
                }
            }
            if (isCAS(entity)) {
                // Second lookup for cash entities: each journal whose sourcebillid is a candidate
                // id is linked, under its own id, to that candidate's vouchers.
                for (DynamicObject obj : QueryServiceHelper.query(entity, "id,sourcebillid",
                        new QFilter[]{new QFilter("sourcebillid", "in", batch)})) {
                    long journalId = obj.getLong("id");
                    Set<Long> vchIds = billVouchers.get(obj.getLong("sourcebillid"));
                    if (vchIds != null) {
                        for (Long vchId : vchIds) {
                            addRow(rows, vchId, entity, journalId);
                        }
                    }
                }
            }
        }
    }

    private static void addRow(Map<String, Object[]> rows, Long voucherId, String entity, Long billId) {
        // The key joins the two ids with a comma, so distinct pairs cannot collide.
        rows.putIfAbsent(voucherId + "," + billId, new Object[]{voucherId, entity, billId});
    }

    /**
     * Source-bill entity and id read from one voucher; billId is null when the voucher has no
     * source bill.
     */
    private static class VoucherSource {
        private final String entity;
        private final Long billId;

        VoucherSource(String entity, Long billId) {
            this.entity = entity;
            this.billId = billId;
        }
    }
}
