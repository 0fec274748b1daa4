/*
 * Resolves which ids a reconciliation treats as the business side for one accounting org and app.
 * When DapCache holds a book config for the app, the book entity is queried by org and book type.
 * Otherwise the result is the org plus the business orgs from getBizOrgIds, which either reads the
 * acctorg link on bos_org or walks the parent tree. The code in the returned RecAccountBookResult
 * stays null on success.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.ReconcilationResultEnum;

/**
 * 核算组织在某应用下的业务账簿 / 业务组织解析
 */
public class RecAccountBookUtil {

    private static final Log logger = LogFactory.getLog(RecAccountBookUtil.class);

    /** bos_org 上指向所属核算组织的字段（存在时按其取业务组织）*/
    private static final String ORG_ACCTORG_FIELD = "acctorg";

    private RecAccountBookUtil() {
    }

    /**
     * 应用编码 → 业务账簿配置（与 DapCache 一致）
     */
    public static Map<String, AppBookConfig> getAppConfig() {
        return DapCache.getAppConfig();
    }

    /**
     * 有业务账簿配置的应用：返回该组织、账簿类型下的业务账簿 id；
     * 其他应用：返回核算组织本身及其下属业务组织 id。
     */
    public static RecAccountBookResult getAccountBookResultFromFRM(String appNumber, Long orgId, Long bookTypeId,
                                                                   boolean isApi) {
        RecAccountBookResult result = new RecAccountBookResult();
        // A null appNumber skips the config lookup and goes straight to the org-based branch.
        AppBookConfig cfg = appNumber == null ? null : getAppConfig().get(appNumber);
        if (cfg != null) {
            QFilter orgFilter = new QFilter(cfg.bookEntityOrgField, "=", orgId);
            QFilter typeFilter = new QFilter(cfg.bookEntityTypeField, "=", bookTypeId);
            DynamicObjectCollection books = QueryServiceHelper.query(cfg.bookEntity, "id",
                    new QFilter[]{orgFilter, typeFilter});
            Set<Long> ids = new HashSet<>();
            for (DynamicObject book : books) {
                ids.add(book.getLong("id"));
            }
            // Only non-API callers get the noInit code when no book matches; API callers get
            // success with an empty id set.
            if (ids.isEmpty() && !isApi) {
                // 未配置业务账簿
                logger.info("应用[" + appNumber + "]组织[" + orgId + "]未配置业务账簿");
                result.setCode(ReconcilationResultEnum.noInit);
                return result;
            }
            result.setBizIds(ids);
            return result;
        }
        // A null orgId yields an empty set with a null code, which callers read as success.
        Set<Long> ids = new HashSet<>();
        if (orgId != null) {
            ids.add(orgId);
            ids.addAll(getBizOrgIds(orgId));
        }
        result.setBizIds(ids);
        return result;
    }

    /**
     * 核算组织下的业务组织：bos_org 有 acctorg（所属核算组织）字段时按其取；
     * 否则取 parent 下级组织（遇到自身有账簿的核算组织即停止）
     */
    private static Set<Long> getBizOrgIds(Long orgId) {
        Set<Long> ids = new HashSet<>();
        try {
            MainEntityType orgType = EntityMetadataCache.getDataEntityType("bos_org");
            // With acctorg present, the orgs pointing at orgId are taken directly; orgId itself is
            // added by the caller, not here.
            if (orgType.findProperty(ORG_ACCTORG_FIELD) != null) {
                DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
                        new QFilter[]{new QFilter(ORG_ACCTORG_FIELD, "=", orgId)});
                for (DynamicObject org : orgs) {
                    ids.add(org.getLong("id"));
                }
                return ids;
            }
            if (orgType.findProperty("parent") == null) {
                return ids;
            }
            // Reads every bos_org row into a parent-to-children index, and every org owning a
            // gl_accountbook into acctOrgs, before walking the tree.
            Map<Long, List<Long>> children = new HashMap<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,parent", new QFilter[0])) {
                Object parent = org.get("parent");
                if (parent != null) {
                    children.computeIfAbsent(ReconciliationUtil.pk(parent), k -> new ArrayList<>()).add(org.getLong("id"));
                }
            }
            Set<Long> acctOrgs = new HashSet<>();
            for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org", new QFilter[0])) {
                acctOrgs.add(ReconciliationUtil.pk(book.get("org")));
            }
            // Depth-first walk from orgId's children. An org that owns a book is skipped along
            // with its whole subtree, and ids.add returning false skips orgs already visited, so a
            // cycle cannot loop. For example, org 1 with children 2 and 3, where 3 owns a book and
            // 2 has child 4, yields {2, 4}.
            List<Long> stack = new ArrayList<>(children.getOrDefault(orgId, new ArrayList<>()));
            while (!stack.isEmpty()) {
                Long id = stack.remove(stack.size() - 1);
                if (id == null || acctOrgs.contains(id) || !ids.add(id)) {
                    continue;
                }
                stack.addAll(children.getOrDefault(id, new ArrayList<>()));
            }
        } catch (Throwable e) {
            // Any failure, including the metadata lookup, is only logged, and the ids gathered so
            // far are returned, so the set may be partial.
            logger.warn("查询业务组织失败: " + e.getMessage());
        }
        return ids;
    }
}
