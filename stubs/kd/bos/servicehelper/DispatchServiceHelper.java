/* Stand-in for the host ERP platform (kd.bos): cross-app service calls. Only the one call the product makes is
   answered: bd MaterialCategoryService.getMaterialByOrgAndMaterialCategory, from the store entities bd_material
   (group → bd_materialcategory, createorg → bos_org) and bd_materialcategory (parent). */
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // Only this service and method get an answer here, matched by name alone with cloudId and
        // appId ignored; the platform dispatches to any registered service by cloud, app and
        // service name.
        if ("MaterialCategoryService".equals(serviceName) && "getMaterialByOrgAndMaterialCategory".equals(methodName)) {
            @SuppressWarnings("unchecked")
            Map<Long, Set<Long>> orgCategories = (Map<Long, Set<Long>>) params[0];
            return materialsByCategory(orgCategories);
        }
        throw new KDBizException("服务不可用: " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
    }

    /** 组织 → 分类 → 该分类（含下级分类）下、该组织可见的物料 */
    private static Map<Long, Map<Long, Set<Long>>> materialsByCategory(Map<Long, Set<Long>> orgCategories) {
        Map<Long, Map<Long, Set<Long>>> result = new HashMap<>();
        for (Map.Entry<Long, Set<Long>> e : orgCategories.entrySet()) {
            Set<Long> orgs = DataStore.ancestors("bos_org", e.getKey());
            Map<Long, Set<Long>> byCategory = new HashMap<>();
            for (Long category : e.getValue()) {
                Set<Long> materials = new HashSet<>();
                for (DynamicObject m : DataStore.list("bd_material")) {
                    long creator = m.getLong("createorg");
                    if ((creator == 0L || orgs.contains(creator)) && DataStore.ancestors("bd_materialcategory", m.getLong("group")).contains(category)) {
                        materials.add(m.getLong("id"));
                    }
                }
                byCategory.put(category, materials);
            }
            result.put(e.getKey(), byCategory);
        }
        return result;
    }
}
