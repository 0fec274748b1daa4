/* Stand-in for the host ERP platform (kd.bos): turns DataSet rows into plain DynamicObjects, one property per column. */
package kd.bos.orm.impl;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class ORMUtil {

    private ORMUtil() {
    }

    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> rows, RowMeta meta, String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        String[] names = meta.getFieldNames();
        for (String name : names) {
            if (type.getProperty(name) == null) {
                type.addProperty(new DynamicProperty(name, Object.class, null));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        while (rows.hasNext()) {
            Row row = rows.next();
            DynamicObject obj = new DynamicObject(type);
            for (int i = names.length - 1; i >= 0; i--) {
                obj.set(names[i], row.get(i)); // 同名列以第一列为准
            }
            result.add(obj);
        }
        return result;
    }
}
