/* Stand-in for the host ERP platform (kd.bos): loads full entity objects (copies) from the in-memory DataStore;
   the "FromCache" variants read the store as well (it is always current). */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** 新的空实体对象（分录集合已创建且为空） */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** 按主键取完整对象（副本），不存在返回 null */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = DataStore.get(entityName, pk);
        return row == null ? null : DataStore.copy(row);
    }

    /** 满足条件的完整对象（副本）；selectProperties 之外的属性也一并带出 */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return loadList(entityName, filters, -1).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> list = loadList(entityName, filters, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        // selectProperties is dropped here, as in loadFromCache below, so the copy returned
        // carries every property of the entity, while the platform's method loads only the listed
        // properties.
        return loadSingleFromCache(entityName, filters);
    }

    /** 主键 → 对象 */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : loadList(entityName, filters, -1)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    private static List<DynamicObject> loadList(String entityName, QFilter[] filters, int top) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, top)) {
            DynamicObject row = DataStore.get(entityName, pk);
            if (row != null) {
                list.add(DataStore.copy(row));
            }
        }
        return list;
    }
}
