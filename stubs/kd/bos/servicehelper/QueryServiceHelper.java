/* Stand-in for the host ERP platform (kd.bos): ORM queries over the in-memory DataStore (see QueryEngine):
   DataSets, plain DynamicObjects (one property per result column) and primary keys. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** top <= 0 表示不限行数 */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        // algoKey is ignored in this stub; the platform uses it as the key of the DataSet it
        // builds, so nothing here depends on its value.
        QueryEngine.Result r = QueryEngine.run(entityName, selectFields, filters, orderBys, top);
        return new MemDataSet(r.rowMeta(), r.rows);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return toPlainObjects(entityName, QueryEngine.run(entityName, selectFields, filters, orderBys, -1));
    }

    /** 第一行，没有时返回 null */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = toPlainObjects(entityName, QueryEngine.run(entityName, selectFields, filters, null, 1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** 满足条件的主键（去重，保持顺序）；top <= 0 不限 */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        String pk = QueryEngine.pkName(entityName);
        QueryEngine.Result r = QueryEngine.run(entityName, pk, filters, orderBys, -1);
        Set<Object> pks = new LinkedHashSet<>();
        for (Object[] row : r.rows) {
            pks.add(row[0]);
            if (top > 0 && pks.size() >= top) {
                break;
            }
        }
        return new ArrayList<>(pks);
    }

    private static DynamicObjectCollection toPlainObjects(String entityName, QueryEngine.Result r) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        List<String> names = new ArrayList<>();
        for (QueryEngine.Column c : r.columns) {
            if (type.getProperty(c.name) == null) {
                type.addProperty(new DynamicProperty(c.name, c.valueClass(), null));
            }
            names.add(c.name);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Object[] row : r.rows) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = row.length - 1; i >= 0; i--) {
                obj.set(names.get(i), row[i]); // 同名列以第一列为准
            }
            result.add(obj);
        }
        return result;
    }
}
